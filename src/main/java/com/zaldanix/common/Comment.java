/*
 * Holds one comment as received; the constructor fixes every field and getters read them back.
 */
package com.zaldanix.common;

/**
 * A comment or reply: profile is the author's head image URL.
 */
public class Comment {
    private String profile;
    private String nickname;
    private String content;
    private String time;
    private String id;

    /**
     * The id comes last here, whereas Active, CircleTopic, Professor and Reply take it first, so
     * callers must follow this order.
     */
    public Comment(String profile, String nickname, String content, String time, String id) {
        this.profile = profile;
        this.nickname = nickname;
        this.content = content;
        this.time = time;
        this.id = id;
    }

    public String getProfile() {
        return profile;
    }

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
