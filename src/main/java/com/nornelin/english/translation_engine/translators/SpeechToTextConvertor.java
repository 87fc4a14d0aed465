/*
 * Runs one round of Android speech recognition and reports the outcome through a
 * ConversionCallaback. initialize builds a recognizer intent for free-form US English speech that
 * asks for a single result. It then creates a SpeechRecognizer from the activity, attaches the
 * inner listener and starts listening. The listener passes on the start of speech. On a result or
 * an error it first releases the recognizer, then hands the callback either the top transcription
 * or the error text from TranslatorUtil.getErrorText.
 */
package com.nornelin.english.translation_engine.translators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.nornelin.english.translation_engine.utils.ConversionCallaback;
import com.nornelin.english.translation_engine.utils.TranslatorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechToTextConvertor implements IConvertor {

    /**
     * Both fields are null until initialize sets them, and release does nothing while sr is still
     * null.
     */
    SpeechRecognizer sr;
    CustomRecognitionListener listener;
    private ConversionCallaback conversionCallaback;
    /**
     * Holds the result list from the latest onResults call.
     */
    private ArrayList data;

    public SpeechToTextConvertor(ConversionCallaback conversionCallaback) {
        this.conversionCallaback = conversionCallaback;
    }

    @Override
    public SpeechToTextConvertor initialize(String prompt, Activity context) {
        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Given an hint to the recognizer about what the user is going to say
        //There are two form of language model available
        //1.LANGUAGE_MODEL_WEB_SEARCH : For short phrases
        //2.LANGUAGE_MODEL_FREE_FORM  : If not sure about the words or phrases and its domain.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The two language extras name US English, as the string "en_US", and the recognizer is
        // held to that language.
        speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Locale.US.toString());
        speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                Locale.US.toString());
        speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                true);

        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        // Specify how many results you want to receive. The results will be sorted where the first result is the one with higher confidence.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        listener = new CustomRecognitionListener();
        // The listener is attached before startListening, so every recognition event reaches
        // CustomRecognitionListener.
        sr = SpeechRecognizer.createSpeechRecognizer(context);
        sr.setRecognitionListener(listener);
        sr.startListening(speechRecognizerIntent);
        // Returns the same instance so the caller can keep it and release it later.
        return this;
    }

    @Override
    public void release() {
        if (sr != null) {
            try {
                // cancel stops any recognition in progress before destroy frees the recognizer. An
                // exception from either call is printed and ignored, and sr keeps its reference,
                // so a repeated release calls both again.
                sr.cancel();
                sr.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class CustomRecognitionListener implements RecognitionListener {
        private static final String TAG = "RecognitionListener";

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
            SpeechToTextConvertor.this.conversionCallaback.onBeginningOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // The recognizer is released before the callback runs. The integer error code reaches
            // the callback only as text from TranslatorUtil.getErrorText.
            SpeechToTextConvertor.this.release();
            SpeechToTextConvertor.this.conversionCallaback.onErrorOccured(TranslatorUtil.getErrorText(error));
        }

        @Override
        public void onResults(Bundle results) {
            String str = new String();
            Log.d(TAG, "onResults " + results);
            // Results come sorted by confidence, and EXTRA_MAX_RESULTS asked for one, so a list
            // such as ["hello"] leads to onSuccess("hello").
            data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++) {
                Log.d(TAG, "result " + data.get(i));
                str += data.get(i) + "\n";
            }
            // The recognizer is released before onSuccess, as in onError, so the callback never
            // runs while the recognizer is still live.
            SpeechToTextConvertor.this.release();
            SpeechToTextConvertor.this.conversionCallaback.onSuccess(data.get(0).toString());
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
