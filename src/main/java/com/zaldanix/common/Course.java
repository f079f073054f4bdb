/*
 * Holds one course for the course lists. The full constructor sets everything except type, which
 * only setType fills; the empty constructor leaves all fields unset, for building through setters.
 */
package com.zaldanix.common;

/**
 * A course in the lists. imageId is the placeholder shown while image loads.
 */
public class Course {
    private String title;
    private String professor;
    private String id;
    /**
     * A drawable resource id, unlike image, which holds a URL string; it stays 0 after the empty
     * constructor.
     */
    private int imageId;
    private String number;
    private String score;
    private String image;
    private String time;
    private String type;

    /**
     * Leaves every string null and imageId 0; afterwards only title, id, image, time and type can
     * be set.
     */
    public Course() {
    }

    /**
     * Argument order puts id third and imageId fourth; type stays null until setType is called.
     */
    public Course(String title, String professor, String id, int imageId, String number, String score, String image, String time) {
        this.title = title;
        this.professor = professor;
        this.id = id;
        this.imageId = imageId;
        this.number = number;
        this.score = score;
        this.image = image;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProfessor() {
        return professor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getImageId() {
        return imageId;
    }

    public String getNumber() {
        return number;
    }

    public String getScore() {
        return score;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
