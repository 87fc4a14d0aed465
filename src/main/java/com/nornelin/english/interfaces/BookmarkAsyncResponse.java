/*
 * Callback that receives a list of Item objects through processFinishBookmark.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Item;

import java.util.ArrayList;

public interface BookmarkAsyncResponse {
    void processFinishBookmark(ArrayList<Item> output);
}
