/*
 * Callback that reports an opened FileInputStream on success, or an error with no details.
 */
package com.nornelin.english.interfaces;

import java.io.FileInputStream;

public interface OnCacheCallback {
    void onSuccess(FileInputStream cachedFile);
    void onError();
}
