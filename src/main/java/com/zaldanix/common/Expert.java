package com.zaldanix.common;

/**
 * A recommended expert on the find page: profile is the head image URL, expert the name.
 */
public class Expert {
    private String profile;
    private String id;
    private String expert;

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpert() {
        return expert;
    }

    public void setExpert(String expert) {
        this.expert = expert;
    }
}
