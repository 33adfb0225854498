package com.sollelor.launcher

import org.json.JSONObject

data class CheckInReply(
    val claimed: Boolean,
    val code: String?,
    val seconds: Int,
    val layoutVersion: String,
    val layoutJson: String?, // the reply's "layout" object as JSON text, or null
    /** Seconds until sign-out, as the reply asks (30 to 3600). */
    val signOutSeconds: Int = DEFAULT_SIGN_OUT_SECONDS,
) {
    companion object {
        /** Throws on a malformed body; the caller decides policy. */
        fun parse(json: String): CheckInReply {
            // A body that is not a JSON object throws here.
            val o = JSONObject(json)
            // Missing fields fall back: checkinSeconds is 60 and clamped to 15 to 3600, so 5
            // becomes 15; signOutSeconds is clamped to 30 to 3600; a missing or null "code" gives
            // null.
            return CheckInReply(
                claimed = o.optBoolean("claimed"),
                code = if (o.isNull("code")) null else o.getString("code"),
                seconds = o.optInt("checkinSeconds", 60).coerceIn(15, 3600),
                layoutVersion = o.optString("layoutVersion"),
                layoutJson = o.optJSONObject("layout")?.toString(),
                signOutSeconds = o.optInt("signOutSeconds", DEFAULT_SIGN_OUT_SECONDS)
                    .coerceIn(30, 3600),
            )
        }
    }
}
