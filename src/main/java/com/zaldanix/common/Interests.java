/*
 * Holds one interest tag and its mutable checked flag, which InterestsAdapter reads each time it
 * draws the cell.
 */
package com.zaldanix.common;

/**
 * An interest (hobby) tag and whether the user has it checked.
 */
public class Interests {
    private String name;
    private String id;
    private boolean isCheck;

    /**
     * Leaves name and id null and isCheck false until they are set.
     */
    public Interests() {
    }

    public Interests(String name, String id, boolean isCheck) {
        this.name = name;
        this.id = id;
        this.isCheck = isCheck;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
