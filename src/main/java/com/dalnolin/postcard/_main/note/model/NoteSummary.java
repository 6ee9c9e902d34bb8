/*
 * Holds a title, text and string list ex, initialised empty.
 */
package com.dalnolin.postcard._main.note.model;

import java.util.ArrayList;

public class NoteSummary {
    public String title;
    public String text;
    public ArrayList<String> ex = new ArrayList<>();
}
