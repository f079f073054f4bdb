package com.zaldanix.common;

/**
 * A circle (group): topic and number are its topic and member counts.
 */
public class Circle {
    private String id;
    private String image;
    private String title;
    private String topic;
    private String number;

    public Circle(String id, String image, String title, String topic, String number) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.topic = topic;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
