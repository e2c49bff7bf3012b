// For the start command and the tests: records every script the app hands its WebView.
package com.gartatix.gauge

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageRecorder : ShadowWebView() {
    companion object { val scripts = java.util.concurrent.CopyOnWriteArrayList<String>() }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
