package com.nornelin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.nornelin.english.interfaces.TTSInterface;

import java.util.Locale;

/**
 * Speaks English text through the device's TextToSpeech engine. The caller learns through
 * TTSInterface.processFinish, once, that the engine has started or failed to start; text queued
 * before that or after a failure is not spoken.
 */
public class TTSManager {

    private static final String TAG = "TTSManager";
    private TextToSpeech textToSpeech;

    public void init(Context context, final TTSInterface ttsInterface) {
        // The engine may report a failure from inside the constructor, so processFinish is posted
        // to come after init returns in every case.
        final Handler handler = new Handler(Looper.getMainLooper());
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.US);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e(TAG, "English is not supported: " + result);
                    }
                } else {
                    Log.e(TAG, "TextToSpeech did not start: " + status);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ttsInterface.processFinish();
                    }
                });
            }
        });
    }

    public void addQueue(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public void stop() {
        textToSpeech.stop();
    }

    public void shutDown() {
        textToSpeech.shutdown();
    }
}
