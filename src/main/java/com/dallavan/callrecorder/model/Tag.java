/*
 * Holds a label with a numeric id, plus a public count the constructor leaves at zero.
 */
package com.dallavan.callrecorder.model;

public class Tag {
    public int id;
    public String label;
    public int count;

    public Tag(int id, String label) {
        this.id=id;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
