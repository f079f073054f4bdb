package com.zaldanix.common;

/**
 * A course category on the find page: image is its icon resource.
 */
public class Tags {
    private String tagname;
    private String tag_id;
    private int image;

    public Tags(String tagname, String tag_id, int image) {
        this.tagname = tagname;
        this.tag_id = tag_id;
        this.image = image;
    }

    public String getTagname() {
        return tagname;
    }

    public String getTag_id() {
        return tag_id;
    }

    public int getImage() {
        return image;
    }
}
