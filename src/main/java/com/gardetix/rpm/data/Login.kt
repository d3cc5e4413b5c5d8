/*
 * Signs in with login and password through the auth client, then turns the HTTP status and body
 * into a LoginResult using parseLogin.
 */
package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun DiscordApi.login(login: String, password: String, captcha: CaptchaResposta?): LoginResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("login", login)
        .put("password", password)
        .put("undelete", false)
        .put("login_source", JSONObject.NULL)
        .put("gift_code_sha256", JSONObject.NULL)
    try {
        // Sessão nova só no login sem captcha; com captcha reaproveita a sessão atual.
        if (captcha == null) prepararSessao()
        authClient.newCall(authRequest("login", body, captcha)).execute().use { resp ->
            medirRelogio(resp)
            parseLogin(resp.code, resp.body?.string().orEmpty())
        }
    } catch (e: Throwable) {
        LoginResult.Error("Sem conexão. Confira sua internet.")
    }
}
