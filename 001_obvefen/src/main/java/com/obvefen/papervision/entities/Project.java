package com.obvefen.papervision.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A PaperVision project: its numeric id, its name and its index fields.
 */
public class Project {
    private final long id;
    private final String name;
    private final List<Field> fields = new ArrayList<Field>();

    public Project(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Answers the live list, not a copy; loadSystemAccess adds each project's fields through it.
     */
    public List<Field> getFields() {
        return fields;
    }
}
