/*
 * Wraps on-device translation from one chosen source language into English, plus static helpers
 * that identify a text's language and that pre-download the model for the device locale. The
 * constructor maps a language tag to a translation language code and rejects unsupported tags.
 * translate always runs downloadModel first and starts translating only once that succeeds.
 * Results reach TranslatorCallback instances, which may be null. close releases the client and
 * clears the reference, after which downloadModel, and so also translate, reports an
 * IllegalStateException.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.mobile.bizo.common.Logger;

import java.util.Locale;

public class TextTranslator {
    protected Translator translator;
    /**
     * All translation goes to English, using the "en" constant from TranslationTask.LanguageCodes.
     */
    protected static final String DEFAULT_TARGET_LANGUAGE = TranslationTask.LanguageCodes.ENGLISH;

    private void init() {
    }

    public TextTranslator(String sourceLanguage) throws IllegalArgumentException {
        // TextUtils.isEmpty covers both null and an empty code, so any tag the library cannot map
        // is rejected here.
        String mlLanguageCode = TranslateLanguage.fromLanguageTag(sourceLanguage);
        if (TextUtils.isEmpty(mlLanguageCode)) {
            throw new IllegalArgumentException("Language " + sourceLanguage + " is not supported!");
        }
        TranslatorOptions options = new TranslatorOptions.Builder().setSourceLanguage(mlLanguageCode).setTargetLanguage(DEFAULT_TARGET_LANGUAGE).build();
        // Create translator
        translator = Translation.getClient(options);
    }

    /**
     * Creates a new identifier for each call and closes it in both listeners. The callback
     * receives either a language code with no exception, or null with an exception.
     */
    public static void identifyLanguage(String text, final TranslatorCallback<String> callback) {
        final LanguageIdentifier identifier = LanguageIdentification.getClient();
        identifier.identifyLanguage(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(final String languageCode) {
                        identifier.close();
                        // "und" is the code for an undetermined language. It is reported as a
                        // failure, not as a result.
                        if (languageCode.equals("und")) {
                            // We were unable to identify the language. Return NULL.
                            if (callback != null)
                                callback.onResult(null, new RuntimeException("Failed to identify language"));
                        } else {
                            // The language was identified, return the language code.
                            if (callback != null)
                                callback.onResult(languageCode, null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        identifier.close();
                        if (callback != null)
                            callback.onResult(null, e);
                    }
                });
    }

    /**
     * Makes sure the model for the device's language is downloaded, working on a new thread. The
     * callback always receives that language code, and the exception argument tells success from
     * failure.
     */
    public static void initForDeviceLanguage(final TranslatorCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String language = Locale.getDefault().getLanguage();
                try {
                    // Throws IllegalArgumentException when the device language is unsupported. The
                    // catch below passes that exception on with the language.
                    final TextTranslator trans = new TextTranslator(language);
                    trans.downloadModel(new TranslatorCallback<Void>() {
                        @Override
                        public void onResult(Void result, Exception exception) {
                            if (callback != null)
                                callback.onResult(language, exception);
                            // The translator is needed only to trigger the download, so it is
                            // closed once the download has finished, whether it succeeded or
                            // failed.
                            trans.close();
                        }
                    });
                } catch (Exception e) {
                    if (callback != null)
                        callback.onResult(language, e);
                }
            }
        }).start();
    }

    public void close() {
        translator.close();
        translator = null;
    }

    /**
     * Calls the callback with (null, null) once the model is present, or with the error if it is
     * not.
     */
    public void downloadModel(final TranslatorCallback<Void> callback) {
        if (translator == null) {
            if (callback != null)
                callback.onResult(null, new IllegalStateException("Translator closed"));
            return;
        }
        // Default conditions add no requirements such as Wi-Fi or charging before the download may
        // start.
        DownloadConditions conditions = new DownloadConditions.Builder()
                .build();
        translator.downloadModelIfNeeded(conditions)
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                // Model downloaded successfully. Ok to start translating.
                                Logger.debug("test", "model downloaded");
                                if (callback != null)
                                    callback.onResult(null, null);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Model couldn't be downloaded or other internal error.
                                Logger.error("test", "model failed to download", e);
                                if (callback != null)
                                    callback.onResult(null, e);
                            }
                        });
    }

    /**
     * The first call may wait for a model download. A download error goes to the callback
     * unchanged, and no translation is attempted.
     */
    public void translate(final String text, final TranslatorCallback<String> callback) {
        downloadModel(new TranslatorCallback<Void>() {
            @Override
            public void onResult(Void unused, Exception exception) {
                if (exception != null) {
                    if (callback != null)
                        callback.onResult(null, exception);
                    return;
                }
                translator.translate(text)
                        .addOnSuccessListener(
                                new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String translatedText) {
                                        // Translation successful.
                                        if (callback != null)
                                            callback.onResult(translatedText, null);
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Error.
                                        if (callback != null)
                                            callback.onResult(null, e);
                                    }
                                });
            }
        });

    }

    /**
     * Exactly one of the two arguments is meant to carry the outcome: a result with a null
     * exception, or an exception with a null or partial result.
     */
    public interface TranslatorCallback<T> {
        void onResult(T translation, Exception e);
    }
}
