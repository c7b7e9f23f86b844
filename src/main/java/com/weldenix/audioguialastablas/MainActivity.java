/*
 * Lets the page in the Capacitor WebView speak text through the Android system text-to-speech
 * engine, exposed to JavaScript as window.AndroidTTS. The engine starts asynchronously, and its
 * callback selects Spanish (Spain) and sets ttsReady, so speak requests made before then do
 * nothing. When an utterance finishes or fails, the page is told by calling window._ttsDone or
 * window._ttsError, if those functions exist.
 */
package com.weldenix.audioguialastablas;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private TextToSpeech tts;
    /**
     * Stays false when engine initialisation fails or the Spanish voice is unusable.
     */
    private boolean ttsReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exponer el motor TTS nativo al WebView como "window.AndroidTTS"
        getBridge().getWebView().addJavascriptInterface(new NativeTTSBridge(), "AndroidTTS");

        // Inicializar TTS nativo (voz real del sistema)
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(new Locale("es", "ES"));
                // Any result other than missing data or unsupported language counts as usable.
                ttsReady = result != TextToSpeech.LANG_MISSING_DATA &&
                           result != TextToSpeech.LANG_NOT_SUPPORTED;

                // Escuchar cuándo termina de hablar
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) {
                        // Progress callbacks arrive off the main thread, but the WebView must be
                        // called on the UI thread.
                        runOnUiThread(() ->
                            getBridge().getWebView().evaluateJavascript(
                                "if(typeof window._ttsDone==='function'){window._ttsDone();}", null));
                    }
                    @Override public void onError(String id) {
                        runOnUiThread(() ->
                            getBridge().getWebView().evaluateJavascript(
                                "if(typeof window._ttsError==='function'){window._ttsError();}", null));
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    // Puente JS ↔ TTS nativo
    private class NativeTTSBridge {
        @JavascriptInterface
        public boolean isReady() {
            return ttsReady;
        }

        @JavascriptInterface
        public void speak(String text, float rate) {
            if (tts != null && ttsReady) {
                // Clamps the rate to 0.1–4.0, so 6.0 becomes 4.0 and 0 becomes 0.1.
                tts.setSpeechRate(Math.max(0.1f, Math.min(rate, 4.0f)));
                // QUEUE_FLUSH cuts off any speech in progress, so only the latest text is heard.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "tts_utt");
            }
        }

        @JavascriptInterface
        public void stop() {
            if (tts != null) tts.stop();
        }
    }
}
