/*
 * Passes a status string and request id to the page's handleNativeAuth, if it is defined, by
 * posting JSON-quoted script to the WebView.
 */
package ir.ralnoro.app

import org.json.JSONObject

class AuthenticateCallback(private val rid: String, private val bridge: PhoneBridge) : (String) -> Unit {
    override fun invoke(st: String) {
        val js = "window.handleNativeAuth&&window.handleNativeAuth(${JSONObject.quote(rid)},${JSONObject.quote(st)})"
        bridge.act.webView.post { bridge.act.webView.evaluateJavascript(js, null) }
    }
}
