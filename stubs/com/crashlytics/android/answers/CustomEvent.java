package com.crashlytics.android.answers;

/**
 * Stand-in for an Answers custom event: a name and its attributes.
 */
public class CustomEvent {

    private final StringBuilder description;

    public CustomEvent(String name) {
        description = new StringBuilder(name);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        description.append(' ').append(key).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
