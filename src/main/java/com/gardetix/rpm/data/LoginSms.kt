package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pede ao Discord que mande por SMS o código do 2FA desse ticket. Devolve o telefone (como o Discord
 * o mostra) para onde foi; uma recusa ou falta de rede vira exceção com o motivo.
 */
suspend fun DiscordApi.enviarSms(ticket: String): String = withContext(Dispatchers.IO) {
    authClient.newCall(authRequest("mfa/sms/send", JSONObject().put("ticket", ticket), null)).execute().use { resp ->
        medirRelogio(resp)
        val o = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrElse { JSONObject() }
        check(resp.isSuccessful) { o.str("message") ?: "HTTP ${resp.code}" }
        o.str("phone") ?: error("HTTP ${resp.code}")
    }
}
