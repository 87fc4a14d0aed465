/*
 * Converter contract: initialize with a prompt and activity, returning itself; release frees it.
 */
package com.nornelin.english.translation_engine.translators;

import android.app.Activity;

public interface IConvertor {
    public IConvertor initialize(String prompt, Activity context);

    public void release();
}
