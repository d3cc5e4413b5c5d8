/*
 * Sends the second-factor code with the ticket from a NeedsMfa result to the mfa/<tipo> auth
 * endpoint and parses the reply into a LoginResult. Unlike login, it never calls prepararSessao.
 */
package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Conclui o 2FA. O código vai sem espaços nem hífens; códigos de backup vão em
 * letras minúsculas.
 */
suspend fun DiscordApi.loginMfa(
    code: String,
    mfa: LoginResult.NeedsMfa,
    tipo: String,
    captcha: CaptchaResposta?,
): LoginResult = withContext(Dispatchers.IO) {
    // For example, "123 456" becomes "123456", and with tipo "backup", "AB12-CD34" becomes
    // "ab12cd34".
    val codigo = code.replace(" ", "").replace("-", "").trim().let {
        if (tipo == "backup") it.lowercase() else it
    }
    val body = JSONObject()
        .put("ticket", mfa.ticket)
        .put("code", codigo)
        .put("login_source", JSONObject.NULL)
        .put("gift_code_sha256", JSONObject.NULL)
    mfa.instanceId?.let { body.put("login_instance_id", it) }
    try {
        authClient.newCall(authRequest("mfa/$tipo", body, captcha)).execute().use { resp ->
            medirRelogio(resp)
            parseLogin(resp.code, resp.body?.string().orEmpty())
        }
    } catch (e: Throwable) {
        LoginResult.Error("Sem conexão. Confira sua internet.")
    }
}
