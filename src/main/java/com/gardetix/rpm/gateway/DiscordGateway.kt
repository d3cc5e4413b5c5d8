package com.gardetix.rpm.gateway

import android.os.Build
import com.gardetix.rpm.data.DiscordApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Conexão com o gateway do Discord usando o token da conta. Conecta ao ser criada, mantém o
 * heartbeat, manda a presença (op 3) e reconecta sozinha até close(). Cada mudança de estado
 * vira um texto em [onStatus].
 */
class DiscordGateway(private val token: String, private val onStatus: (String) -> Unit) {

    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var ws: WebSocket? = null
    private var heartbeat: Job? = null
    private var seq: Int? = null
    // True depois do IDENTIFY desta conexão: só então o op 3 pode sair.
    private var identificado = false
    private var tentativas = 0
    private var fechado = false

    // A presença atual; um IDENTIFY de reconexão leva ela junto.
    private var atividade: RpcActivity? = null

    init { conectar() }

    /** Troca a presença; null limpa (lista de atividades vazia). */
    @Synchronized
    fun setPresence(activity: RpcActivity?) {
        atividade = activity
        if (identificado) enviar(3, presencePayload(activity))
    }

    /** Encerra de vez: sem reconexão e sem mais status. */
    @Synchronized
    fun close() {
        fechado = true
        escopo.cancel()
        ws?.close(1000, null)
        ws = null
    }

    @Synchronized
    private fun conectar() {
        if (fechado) return
        onStatus(if (tentativas == 0) "Conectando…" else "Reconectando…")
        seq = null
        identificado = false
        ws = DiscordApi.client.newWebSocket(Request.Builder().url(URL).build(), Ouvinte())
    }

    private fun enviar(op: Int, d: Any?) {
        ws?.send(JSONObject().put("op", op).put("d", d ?: JSONObject.NULL).toString())
    }

    /** Derruba a conexão atual e agenda outra; [espera] em segundos (0 = na hora). */
    @Synchronized
    private fun reconectar(espera: Int) {
        if (fechado) return
        heartbeat?.cancel()
        ws?.cancel()
        ws = null
        identificado = false
        tentativas++
        escopo.launch {
            if (espera > 0) {
                onStatus("Sem conexão. Tentando de novo em ${espera}s…")
                delay(espera * 1000L)
            }
            conectar()
        }
    }

    // Espera entre tentativas: 2, 4, 8, 16, 32 e depois 60 s.
    private fun espera() = if (tentativas >= 5) 60 else 2 shl tentativas

    private inner class Ouvinte : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@DiscordGateway) {
            // Mensagens de uma conexão antiga são ignoradas.
            if (webSocket !== ws || fechado) return
            val msg = JSONObject(text)
            if (!msg.isNull("s")) seq = msg.getInt("s")
            when (msg.optInt("op", -1)) {
                10 -> {
                    val intervalo = msg.getJSONObject("d").getLong("heartbeat_interval")
                    heartbeat?.cancel()
                    heartbeat = escopo.launch {
                        while (isActive) {
                            delay(intervalo)
                            synchronized(this@DiscordGateway) { if (webSocket === ws) enviar(1, seq) }
                        }
                    }
                    enviar(2, JSONObject()
                        .put("token", token)
                        .put("properties", JSONObject()
                            .put("os", "Android")
                            .put("browser", "Discord Android")
                            .put("device", Build.MODEL ?: "Android"))
                        .put("presence", presencePayload(atividade)))
                    identificado = true
                }
                1 -> enviar(1, seq)
                // Pedido de reconexão ou sessão inválida: conecta de novo na hora, com IDENTIFY novo.
                7, 9 -> reconectar(0)
                0 -> if (msg.optString("t") == "READY") {
                    tentativas = 0
                    val user = msg.getJSONObject("d").getJSONObject("user")
                    val nome = with(DiscordApi) { user.str("global_name") ?: user.str("username") }
                    onStatus("Conectado como $nome")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String): Unit = synchronized(this@DiscordGateway) {
            if (webSocket !== ws || fechado) return
            if (code == 4004) {
                // Autenticação falhou: o token não serve mais, então para de tentar.
                onStatus("Token inválido. Faça login de novo.")
                fechado = true
                heartbeat?.cancel()
                webSocket.close(1000, null)
                ws = null
            } else reconectar(espera())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = synchronized(this@DiscordGateway) {
            if (webSocket === ws && !fechado) reconectar(espera())
        }
    }

    private companion object {
        const val URL = "wss://gateway.discord.gg/?v=10&encoding=json"
    }
}
