/*
 * Ignores the result map and replies to web request id with status "done" plus the bridge's full
 * permission state.
 */
package ir.ralnoro.app

import org.json.JSONObject

class RequestPermissionsCallback(private val bridge: PhoneBridge, private val id: String) : (Map<String, Boolean>) -> Unit {
    override fun invoke(it: Map<String, Boolean>) {
        bridge.act.sendToWeb(id, JSONObject().put("ok", true).put("status", "done").put("granted", bridge.allPermsJson()).toString())
    }
}
