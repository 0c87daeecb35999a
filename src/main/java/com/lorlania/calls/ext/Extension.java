/*
 * A saved extension: the number to call and an optional name shown in its place.
 */
package com.lorlania.calls.ext;

/** Immutable saved extension. */
public final class Extension {
    public final String name;
    public final String number;

    public Extension(String name, String number) {
        this.name = name == null ? "" : name;
        this.number = number == null ? "" : number;
    }

    /** The name when not blank, else the number. */
    public String displayName() {
        return name.trim().isEmpty() ? number : name;
    }
}
