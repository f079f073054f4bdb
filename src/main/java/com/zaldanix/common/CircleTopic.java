/*
 * Holds one circle topic as received; its eight-argument constructor fixes every field and getters
 * read them back.
 */
package com.zaldanix.common;

/**
 * A topic in a circle: good and reply are its like and reply counts, pic the author's head URL.
 */
public class CircleTopic {
    private String id;
    private String title;
    private String nickname;
    private String time;
    /**
     * The like and reply counts stay strings, so they are shown as given and must be parsed before
     * any counting.
     */
    private String good;
    private String reply;
    private String content;
    private String pic;

    /**
     * Every argument is a string, so a swapped pair still compiles; the order must match the
     * fields exactly.
     */
    public CircleTopic(String id, String title, String nickname, String time, String good, String reply, String content, String pic) {
        this.id = id;
        this.title = title;
        this.nickname = nickname;
        this.time = time;
        this.good = good;
        this.reply = reply;
        this.content = content;
        this.pic = pic;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTime() {
        return time;
    }

    public String getGood() {
        return good;
    }

    public String getReply() {
        return reply;
    }

    public String getContent() {
        return content;
    }

    public String getPic() {
        return pic;
    }
}
