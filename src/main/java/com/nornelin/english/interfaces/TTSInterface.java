/*
 * Callback whose one processFinish has no arguments, so it signals completion without any result.
 */
package com.nornelin.english.interfaces;

public interface TTSInterface {
    void processFinish();
}
