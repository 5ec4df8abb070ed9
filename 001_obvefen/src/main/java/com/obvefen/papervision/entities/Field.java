package com.obvefen.papervision.entities;

/**
 * An index field of a PaperVision project, with its name and its type (for example "text" or
 * "date").
 */
public class Field {
    private final String name;
    private final String type;

    /**
     * Neither value is checked; a null type fails the date test in PaperVisionUtil.formatField, so
     * the value goes unchanged.
     */
    public Field(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
