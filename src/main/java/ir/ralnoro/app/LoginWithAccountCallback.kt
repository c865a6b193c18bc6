/*
 * After a lock check, replies with the stored account value: "ok" or "nolock" loads it for email
 * and answers "ok", or "none" when it is null or empty; any other status passes through with empty
 * data.
 */
package ir.ralnoro.app

class LoginWithAccountCallback(private val bridge: PhoneBridge, private val email: String, private val rid: String) : (String) -> Unit {
    override fun invoke(st: String) {
        if (st == "ok" || st == "nolock") {
            val p = AccountVault.load(bridge.ctx, email)
            if (!p.isNullOrEmpty()) PhoneBridge.loginWithAccountReply(rid, bridge, "ok", p)
            else PhoneBridge.loginWithAccountReply(rid, bridge, "none", "")
        } else {
            PhoneBridge.loginWithAccountReply(rid, bridge, st, "")
        }
    }
}
