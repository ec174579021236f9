package com.dralanix.uniwebview

import android.webkit.WebView

/**
 * Holds the WebView that UniWebView's actions work on.
 */
class UniWebViewContainer(val webView: WebView)
