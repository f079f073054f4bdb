/*
 * Holds one event as received; the constructor sets every field once and getters read them back,
 * with no setters.
 */
package com.zaldanix.common;

/**
 * An activity (event): thumb is its banner URL.
 */
public class Active {
    private String id;
    private String thumb;
    /**
     * Price and number are kept as strings, so any arithmetic on them needs parsing first.
     */
    private String price;
    private String title;
    private String area;
    private String time;
    private String number;

    public Active(String id, String thumb, String price, String title, String area, String time, String number) {
        this.id = id;
        this.thumb = thumb;
        this.price = price;
        this.title = title;
        this.area = area;
        this.time = time;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getArea() {
        return area;
    }

    public String getTime() {
        return time;
    }

    public String getNumber() {
        return number;
    }
}
