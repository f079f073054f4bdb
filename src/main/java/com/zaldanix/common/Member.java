package com.zaldanix.common;

/**
 * A member of a circle or an applicant of an activity: head is the head image URL.
 */
public class Member {
    private String nickname;
    private String head;
    private String uid;

    public Member(String nickname, String head, String uid) {
        this.nickname = nickname;
        this.head = head;
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }
}
