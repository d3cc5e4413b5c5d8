/*
 * Holds one presence activity and turns it into a JSONObject, writing each optional field only
 * when it is non-null. Timestamps and image fields go into nested "timestamps" and "assets"
 * objects, which appear only when they get at least one entry.
 */
package com.gardetix.rpm.gateway

import org.json.JSONArray
import org.json.JSONObject

/**
 * An activity for a presence payload. Buttons: pairs of (label, url).
 */
data class RpcActivity(
    val name: String,
    val type: Int = 0,
    val details: String? = null,
    val state: String? = null,
    val startTimestamp: Long? = null,
    val endTimestamp: Long? = null,
    val largeImage: String? = null,
    val largeText: String? = null,
    val smallImage: String? = null,
    val smallText: String? = null,
    val applicationId: String? = null,
    val platform: String? = null,
    val buttons: List<Pair<String, String>> = emptyList(),
) {
    /**
     * Null fields are left out entirely instead of being written as JSON null.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("name", name)
        o.put("type", type)
        details?.let { o.put("details", it) }
        state?.let { o.put("state", it) }
        // Either timestamp alone still yields the object, e.g. start=1000 with no end gives
        // {"start":1000}.
        if (startTimestamp != null || endTimestamp != null) {
            val ts = JSONObject()
            startTimestamp?.let { ts.put("start", it) }
            endTimestamp?.let { ts.put("end", it) }
            o.put("timestamps", ts)
        }
        applicationId?.let { o.put("application_id", it) }
        platform?.let { o.put("platform", it) }

        // At most two valid buttons, sent only with an application id;
        // labels go in "buttons", their URLs in metadata.button_urls.
        val btns = buttons
            .filter { it.first.isNotBlank() && it.second.startsWith("http") }
            .take(2)
        if (btns.isNotEmpty() && applicationId != null) {
            // Labels are cut to 32 characters while URLs pass unchanged; both arrays keep the same
            // order, so index i pairs a label with its URL.
            o.put("buttons", JSONArray().apply { btns.forEach { put(it.first.take(32)) } })
            o.put("metadata", JSONObject().put(
                "button_urls", JSONArray().apply { btns.forEach { put(it.second) } }))
        }

        val assets = JSONObject()
        largeImage?.let { assets.put("large_image", it) }
        largeText?.let { assets.put("large_text", it) }
        smallImage?.let { assets.put("small_image", it) }
        smallText?.let { assets.put("small_text", it) }
        // An empty assets object is left out rather than sent as {}.
        if (assets.length() > 0) o.put("assets", assets)
        return o
    }
}
