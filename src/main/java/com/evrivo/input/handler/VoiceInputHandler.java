/*
 * Voice input built on Android's speech recognizer. The static initialize must run first. It
 * records whether any activity handles ACTION_RECOGNIZE_SPEECH and, if one does, asks the
 * recognizer for its supported languages by ordered broadcast. The answer reaches a Handler that
 * rebuilds a static map from two-letter codes to recognizer locales and notifies a static
 * listener. Instances use that map to decide availability for the active dictionary and to pick
 * the locale passed to the recognizer. Without a recognizer, execute shows a dialog that leads to
 * a store page instead.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.PublisherCatalog;
import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceInputHandler implements InputHandler {

    /**
     * Set only by initialize and false until then, so before initialization execute shows the
     * fallback dialog.
     */
    private static boolean voiceRecognitionAvailable;
    /**
     * Maps two-letter language codes to recognizer locales. Until the broadcast answer arrives it
     * holds at most the en-to-en-AU seed, so size() > 1 serves elsewhere as the sign that the real
     * list has loaded; a real list with only one code looks the same as no list.
     */
    private static HashMap<String, String> languageMap = new HashMap<>();
    /**
     * A single static listener, replaced by each setResultListener call and notified after the map
     * has been rebuilt.
     */
    private static LanguagesListener resultListener;

    public interface LanguagesListener {
        void onLanguagesLoaded();
    }

    private final Activity           activity;
    private final DictionaryManager2 source;

    /**
     * @param activity activity from which call come. Used for UI purposes
     */
    public VoiceInputHandler(Activity activity, DictionaryManager2 source) {

        this.activity = activity;
        this.source = source;
    }

    public static void initialize(Context context) {
        voiceRecognitionAvailable = !context.getPackageManager().
                queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();

        if (voiceRecognitionAvailable) {
            languageMap.put("en", "en-AU");
            // new Handler() binds to the calling thread's Looper, so initialize must run on a
            // thread that has one, and messages are handled on that thread.
            final Handler handler = new Handler() {
                /*
                 * handle message with answer from broadcast receiver (supported languages by the
                 * system)
                 */
                @Override
                public void handleMessage(Message m) {
                    super.handleMessage(m);

                    Bundle b = m.getData();
                    // bundle must contain list of supported languages
                    if (b != null && b.getStringArrayList("lang") != null) {
                        // A fresh map replaces the old one and drops the en-to-en-AU seed.
                        languageMap = new HashMap<String, String>();

                        ArrayList<String> languages = b.getStringArrayList("lang");

                        // parse codes list

                        for (String langCode : languages) {
                            // Keeps the part before the first hyphen, and the first locale listed
                            // for a code wins. For example, [en-GB, en-US, fr-FR] yields en to
                            // en-GB and fr to fr-FR.
                            String code = langCode.split("-")[0];
                            if ((code != null) && !languageMap.containsKey(code)) {
                                if (code.length() == 2) {
                                    languageMap.put(code, langCode);
                                } else if (code.equals("cmn") || code.equals("yue")) {
                                    if (!languageMap.containsKey("zh")) {
                                        languageMap.put("zh", langCode);
                                    }
                                }
                            }
                        }

                        if (resultListener != null) {
                            resultListener.onLanguagesLoaded();
                        }
                    }
                }
            };

            Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            context.sendOrderedBroadcast(detailsIntent, null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent i) {
                            // getResultExtras(false) returns null when no receiver added extras.
                            // In that case nothing is posted and the map keeps its seed; a null
                            // language list is likewise ignored by the handler.
                            Bundle b = getResultExtras(false);
                            if (b != null) {
                                ArrayList<String> langs = b.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

                                Message tosend = handler.obtainMessage();

                                tosend.getData().clear();
                                tosend.getData().putStringArrayList("lang", langs);
                                handler.sendMessage(tosend);
                            }
                        }
                    }, null, Activity.RESULT_OK, null, null);
        }
    }

    public static void setResultListener(LanguagesListener listener) {
        resultListener = listener;
    }

    public static LanguagesListener getResultListener() {
        return resultListener;
    }

    private Runnable createFallbackRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                openGoogleSearch();
            }
        };
    }

    private void launchVoiceRecognition() {
        // Intent to invoke RecognizerIntent
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Given an hint to the recognizer about what the user is going to say
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Specify number of results to retrieve
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        String language = BrandSpecs.getInstance().getLanguageCode(source);
        // Once the list has loaded, the language is looked up in the map and is null if absent;
        // before that, the raw code is passed. For example, with {en: en-GB, fr: fr-FR}, the
        // language fr gives fr-FR, while en always gives en-US on the next line.
        String recognizerLanguage = languageMap.size() > 1 ? languageMap.get(language) : language;

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.equals("en") ? "en-US" : recognizerLanguage);

        try {
            // Request code 1 identifies the speech result in the activity's onActivityResult.
            // Tracking records the plain language code and runs only if the launch did not throw.
            activity.startActivityForResult(intent, 1);
            LaunchApplication.getInstance().getDictionaryEngine().trackAction("INPUT_METHOD_VOICE", language);
        } catch (ActivityNotFoundException ae) {
            ae.printStackTrace();
        }
    }

    private void openGoogleSearch() {
        DeviceUtils.openStorePage(activity, "com.google.android.googlequicksearchbox");
    }

    @Override
    public void execute(InputSession session) {
        if (voiceRecognitionAvailable) {
            launchVoiceRecognition();
        } else {
            // The dialog's button opens the store page for the package in openGoogleSearch.
            DialogFactory.showOkDialog((FragmentActivity) activity,
                    activity.getString(R.string.input_hint_voice), createFallbackRunnable());
        }
    }

    @Override
    public boolean isAvailable() {
        // With a recognizer and a loaded list, voice input is available only if the active
        // dictionary's first language code is a key in the map; before the list loads, any active
        // dictionary qualifies. Without a recognizer, availability depends only on a Google store
        // build, where execute offers the store page.
        if (voiceRecognitionAvailable) {
            final Dictionary dictionary = DictionaryUtils.getActiveDictionary(source);
            if (dictionary != null) {
                if (languageMap.size() > 1) {
                    String key = dictionary.getCurrentLangPair().getFirst().isoCode;
                    return languageMap.containsKey(key);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return PublisherCatalog.Store.isOneOf(PublisherCatalog.Store.GOOGLE);
        }
    }

    @Override
    public InputType getInputType() {
        return InputType.VOICE;
    }
}
