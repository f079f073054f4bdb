package com.zaldanix.common;

/**
 * One entry of a filter drop-down: key is sent to the server, value is shown, type is the sort type.
 */
public class SpinnerClass {
    private String key;
    private String value;
    private int type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
