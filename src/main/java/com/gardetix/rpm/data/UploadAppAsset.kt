/*
 * Uploads image bytes as an asset of the given application and returns the id from the response.
 * The image is sent inline as a base64 PNG data URI in a JSON body.
 */
package com.gardetix.rpm.data

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sobe a imagem como asset da aplicação (POST /assets). Retorna o asset id. */
suspend fun DiscordApi.uploadAppAsset(bytes: ByteArray, appId: String, token: String): String = withContext(Dispatchers.IO) {
    // NO_WRAP keeps line breaks out of the base64 text inside the data URI.
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    val payload = JSONObject()
        .put("name", "rpm_${System.currentTimeMillis()}")
        .put("type", 1)
        .put("image", "data:image/png;base64,$b64")
    val req = Request.Builder()
        .url("https://discord.com/api/v9/oauth2/applications/$appId/assets")
        .header("Authorization", token)
        .header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        .header("X-Super-Properties", superProperties())
        .post(payload.toString().toRequestBody(JSON))
        .build()
    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // A failed status throws IllegalArgumentException with at most 90 characters of the
        // response body.
        require(resp.isSuccessful) { "asset HTTP ${resp.code}: ${text.take(90)}" }
        JSONObject(text).getString("id")
    }
}
