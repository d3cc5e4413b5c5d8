package com.gardetix.rpm.gateway

import org.json.JSONArray
import org.json.JSONObject

/**
 * Build a presence payload. activity=null sends an empty activity list.
 */
fun presencePayload(activity: RpcActivity?, status: String = "online"): JSONObject =
    JSONObject()
        .put("since", 0)
        .put("activities", JSONArray().apply { if (activity != null) put(activity.toJson()) })
        .put("status", status)
        .put("afk", false)
