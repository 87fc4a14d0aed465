/*
 * Callback that receives a list of Section objects through processFinishCache.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Section;

import java.util.ArrayList;

public interface CacheResponse {
    void processFinishCache(ArrayList<Section> output);
}
