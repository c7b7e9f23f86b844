/*
 * Robolectric tests launch MainActivity, take the WebView from its bridge and the shadow of the
 * newest TextToSpeech, then call the page's "AndroidTTS" JavaScript interface by reflection. Each
 * test covers one behaviour: the bundled page and readiness, ignoring speech until Spanish is
 * available, flushing and rate limits, stopping, and callbacks reaching the page through the main
 * looper.
 */
package com.weldenix.audioguialastablas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WebView webView;
    private ShadowTextToSpeech engine;

    @Before
    public void launch() {
        webView = Robolectric.setupActivity(MainActivity.class).getBridge().getWebView();
        // Read right after launch, so the last TextToSpeech instance is the one the activity
        // created.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Invokes the first declared method on the registered interface whose name matches, so
     * overloads are not told apart; returns null when no name matches or the method is void.
     */
    private Object page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidTTS");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        return null;
    }

    /**
     * Spanish must be registered before the success callback fires, or the activity stays not
     * ready.
     */
    private void initSpanish() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void launchShowsWebAppWithBridge() throws Exception {
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        webView.getContext().getAssets().open("public/index.html").close();
        assertEquals(false, page("isReady"));
        ((MainActivity) webView.getContext()).onDestroy();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void ignoresSpeakBeforeInitAndWithoutSpanish() throws Exception {
        page("speak", "Hola", 1f);
        // Success without Spanish available still leaves the bridge not ready, so the second speak
        // is dropped too.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(false, page("isReady"));
        page("speak", "Hola", 1f);
        assertNull(engine.getLastSpokenText());
    }

    @Test
    public void speakFlushesAndClampsRate() throws Exception {
        // The engine's parameter bundle is read after each speak: 10f stores 400 and 0f stores 10,
        // showing the rate is clamped at both ends.
        Bundle rates = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        initSpanish();
        assertEquals(true, page("isReady"));
        page("speak", "Hola", 10f);
        assertEquals("Hola", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals(400, rates.getInt("rate"));
        page("speak", "Adios", 0f);
        assertEquals(10, rates.getInt("rate"));
    }

    @Test
    public void stopStopsSpeech() throws Exception {
        initSpanish();
        page("speak", "Hola", 1f);
        page("stop");
        assertTrue(engine.isStopped());
    }

    @Test
    public void notifiesPageOnUiThread() throws Exception {
        initSpanish();
        Thread synth = new Thread(() -> engine.getUtteranceProgressListener().onDone("tts_utt"));
        synth.start();
        synth.join();
        // A callback from a background thread only queues work, so nothing reaches the page before
        // the looper runs.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("_ttsDone()"));
        // Called on the test's own thread, the error callback reaches the page without idling the
        // looper.
        engine.getUtteranceProgressListener().onError("tts_utt");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("_ttsError()"));
    }
}
