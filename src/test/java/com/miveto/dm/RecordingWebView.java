/*
 * Shadow WebView that records every script passed to evaluateJavascript in order, where the stock
 * shadow keeps only the last, so tests can inspect everything the host sent to the page.
 */
package com.miveto.dm;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView, keeping every script it was given (the stock shadow keeps the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Appends happen under the list's own monitor, so readers should lock the same list while
     * copying or iterating it.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before delegating, so the stock shadow still tracks it as the
        // last one.
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }
}
