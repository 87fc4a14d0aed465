/*
 * Callback with two overloads: one for a string array such as the {url, body} pair from the login
 * tasks, one for a Section list.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Section;

import java.util.ArrayList;

public interface AsyncResponse {
    void processFinish(String[] output);

    void processFinish(ArrayList<Section> output);
}
