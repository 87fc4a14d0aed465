/*
 * A single shared instance returns a new converter bound to the given callback on every call.
 */
package com.nornelin.english.translation_engine;

import com.nornelin.english.translation_engine.translators.IConvertor;
import com.nornelin.english.translation_engine.translators.SpeechToTextConvertor;
import com.nornelin.english.translation_engine.utils.ConversionCallaback;

/**
 * Hands out a new converter of the asked type for each call.
 */
public class TranslatorFactory {

    public enum TRANSLATOR_TYPE {SPEECH_TO_TEXT}

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final TranslatorFactory instance = new TranslatorFactory();

    public static TranslatorFactory getInstance() {
        return instance;
    }

    /**
     * The type is not consulted, since SPEECH_TO_TEXT is the enum's only value.
     */
    public IConvertor getTranslator(TRANSLATOR_TYPE type, ConversionCallaback callback) {
        return new SpeechToTextConvertor(callback);
    }
}
