// Stand-in for the Telratix modules library's InstantMessage: a networking message to show to the user at once.
package com.telratix.loopdmodules.model;

public class InstantMessage {
    private final String text;

    public InstantMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
