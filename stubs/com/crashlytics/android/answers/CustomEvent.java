package com.crashlytics.android.answers;

/**
 * Stand-in for an Answers custom event: a name.
 */
public class CustomEvent {

    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
