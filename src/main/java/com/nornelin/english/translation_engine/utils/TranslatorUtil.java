/*
 * Maps SpeechRecognizer error codes to short English messages suitable for showing to the user.
 */
package com.nornelin.english.translation_engine.utils;

import android.speech.SpeechRecognizer;

public class TranslatorUtil {

    // A readable text for a SpeechRecognizer error code.
    public static String getErrorText(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK:
            // A network failure and a network timeout produce the same text.
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network error";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "Recognition service busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Error from server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            // Any code not listed above, including ones added in later platform levels, falls
            // through to this generic retry prompt.
            default:
                return "Didn't understand, please try again.";
        }
    }
}
