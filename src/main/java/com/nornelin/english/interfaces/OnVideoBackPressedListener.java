/*
 * Listener with a single argument-less doBack method that returns nothing.
 */
package com.nornelin.english.interfaces;

public interface OnVideoBackPressedListener {
    void doBack();
}
