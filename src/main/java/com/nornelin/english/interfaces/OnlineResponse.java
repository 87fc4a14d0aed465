/*
 * Callback that receives a list of Section objects through processFinishOnline.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Section;

import java.util.ArrayList;

public interface OnlineResponse {
    void processFinishOnline(ArrayList<Section> output);
}
