/*
 * Holds a contact for display, sorted case-insensitively by displayName, which falls back to name
 * when none is given. Both constructors set colorIndex from AppUtils.hashToBucket(name, 15).
 */
package com.dallavan.callrecorder.model;

import com.dallavan.callrecorder.core.AppUtils;

public class ContactEntry implements Comparable<ContactEntry> {
    public int colorIndex;
    public String name;
    public String displayName;
    public String photoUri;
    public boolean pinned = false;

    @Override
    public int compareTo(ContactEntry contactEntry) {
        // Lower-casing both sides makes "bob" and "Bob" compare equal.
        return this.displayName.toLowerCase().compareTo(contactEntry.displayName.toLowerCase());
    }

    public ContactEntry(String name, String displayName) {
        this.name = name;
        if (displayName == null) {
            this.displayName = name;
        } else {
            this.displayName = displayName;
        }
        this.colorIndex = AppUtils.hashToBucket(this.name, 15);
    }

    public ContactEntry(String name, String displayName, String photoUri) {
        this.name = name;
        if (displayName == null) {
            this.displayName = name;
        } else {
            this.displayName = displayName;
        }
        this.photoUri = photoUri;
        this.colorIndex = AppUtils.hashToBucket(this.name, 15);
    }
}
