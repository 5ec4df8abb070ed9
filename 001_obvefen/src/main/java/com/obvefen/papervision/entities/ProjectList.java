/*
 * A list of projects whose lookups return the first match, or null when nothing matches or the key
 * is null or empty.
 */
package com.obvefen.papervision.entities;

import java.util.ArrayList;

public class ProjectList extends ArrayList<Project> {
    public Project findByName(String name) {
        if(name == null || name.length() == 0) {
            return null;
        }
        for(Project p: this) {
            if(name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public Project findById(String id) {
        if(id == null || id.length() == 0) {
            return null;
        }
        // For example, "42" matches the project whose id is 42, and a non-numeric id throws
        // NumberFormatException.
        long pid = Long.parseLong(id);
        for(Project p: this) {
            if(pid == p.getId()) {
                return p;
            }
        }
        return null;
    }
}
