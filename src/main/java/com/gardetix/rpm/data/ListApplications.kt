/*
 * Fetches the applications visible to the token's account, team-owned ones included. It reduces
 * each JSON entry to an (id, name) pair, running on the IO dispatcher through the shared client
 * with browser-style headers.
 */
package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/** Lista (id, nome) das aplicações do usuário. */
suspend fun DiscordApi.listApplications(token: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://discord.com/api/v9/applications?with_team_applications=true")
        .header("Authorization", token)
        .header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        .header("X-Super-Properties", superProperties())
        .build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@withContext emptyList()
        val arr = JSONArray(resp.body?.string().orEmpty())
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // Entries without an id are skipped. A missing name becomes an empty string.
            if (id.isBlank()) continue
            out.add(id to o.optString("name"))
        }
        out
    }
}
