/*
 * Holds one consultation as received, fixed by the nine-argument constructor and read through
 * getters.
 */
package com.zaldanix.common;

/**
 * One of my consultations: retime and recontent are the expert's reply, isReply whether there is one.
 */
public class Reply {
    private String id;
    private String title;
    private String time;
    private String content;
    private String pfName;
    private String retime;
    private String recontent;
    private String headUrl;
    /**
     * A boxed Boolean, so it can be null; ReplyAdapter unboxes it, so it must be true or false
     * before the row is drawn.
     */
    private Boolean isReply;

    /**
     * Eight string arguments come in a row, so a swapped pair still compiles; the call must follow
     * this order exactly.
     */
    public Reply(String id, String title, String time, String content, String pfName, String retime, String recontent, String headUrl, Boolean isReply) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.content = content;
        this.pfName = pfName;
        this.retime = retime;
        this.recontent = recontent;
        this.headUrl = headUrl;
        this.isReply = isReply;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public Boolean getIsReply() {
        return isReply;
    }
}
