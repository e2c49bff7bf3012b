package com.gartatix.gauge

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

// Tells the loaded page that it runs inside the native app.
class NativeFlagWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        view?.evaluateJavascript("window.NATIVE=true", null)
        Log.i("", "pageFinished NATIVE=true url=" + url)
    }
}
