/*
 * Callback for speech conversion: start of speech, recognized text, error text, or completion.
 */
package com.nornelin.english.translation_engine.utils;

public interface ConversionCallaback {
    public void onBeginningOfSpeech();

    public void onSuccess(String data);

    public void onErrorOccured(String error);

    public void onCompletion();
}
