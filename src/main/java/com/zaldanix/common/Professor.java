/*
 * Holds one expert as received; the constructor fixes every field and getters read them back.
 */
package com.zaldanix.common;

import java.util.ArrayList;

/**
 * An expert: field is the speciality text, head the head image URL, service the service ids 1-4.
 */
public class Professor {
    private String id;
    private String name;
    private String field;
    private String head;
    private String area;
    /**
     * The list passed in is kept by reference, and getService returns that same list, so a change
     * made through either is seen by ProfessorAdapter on its next draw.
     */
    private ArrayList<Integer> service;

    public Professor(String id, String name, String field, String head, String area, ArrayList<Integer> service) {
        this.id = id;
        this.name = name;
        this.field = field;
        this.head = head;
        this.area = area;
        this.service = service;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public String getHead() {
        return head;
    }

    public String getArea() {
        return area;
    }

    public ArrayList<Integer> getService() {
        return service;
    }
}
