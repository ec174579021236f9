/*
 * Stores a text zoom percentage and applies it to a container's WebView settings when invoked.
 */
package com.dralanix.uniwebview

internal class SetTextZoomAction(private val textZoom: Int): (UniWebViewContainer) -> Unit {
    override fun invoke(it: UniWebViewContainer) { it.webView.settings.textZoom = textZoom }
}
