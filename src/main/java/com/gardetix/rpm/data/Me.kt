/*
 * Loads the account behind a token from users/@me and maps it to a DiscordUser.
 */
package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun DiscordApi.me(token: String): DiscordUser = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://discord.com/api/v10/users/@me")
        .header("Authorization", token)
        .build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) throw DiscordApi.InvalidToken()
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        val o = JSONObject(resp.body!!.string())
        DiscordUser(
            id = o.getString("id"),
            username = o.getString("username"),
            globalName = o.str("global_name"),
            avatar = o.str("avatar"),
        )
    }
}
