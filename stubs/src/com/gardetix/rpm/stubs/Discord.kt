// Stand-in (só testes): discord.com (a API v9/v10 que o app usa), o gateway v10 (gateway.discord.gg) e o cdn.discordapp.com.
package com.gardetix.rpm.stubs

import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * O Discord falso. [contas] (token → conta), as aplicações de cada conta ([apps]), os assets subidos ([assets]),
 * os tickets de 2FA e a presença de cada conta recebida pelo gateway ([presenca]).
 */
class Discord internal constructor(private val d: JSONObject) {

    /**
     * mfa: tipo ("totp", "sms", "backup") → o código certo; telefone: para onde vai o SMS; captcha: o login dela
     * sempre pede captcha.
     */
    data class Conta(
        val id: String, val username: String, val globalName: String?, val avatar: String?,
        val email: String, val senha: String, val token: String,
        val mfa: Map<String, String> = emptyMap(), val captcha: Boolean = false, val telefone: String? = null,
    )

    data class App(val id: String, val name: String)

    /** Uma imagem subida como asset da aplicação (POST oauth2/applications/<id>/assets). */
    class Asset(val appId: String, val id: String, val name: String, val bytes: ByteArray)

    val contas: MutableMap<String, Conta> = ConcurrentHashMap()
    val assets: MutableList<Asset> = Collections.synchronizedList(mutableListOf())

    /** Todo login sem o cabeçalho X-Captcha-Key recebe o pedido de captcha. */
    @Volatile var exigirCaptcha = false

    private val appsDoUsuario = ConcurrentHashMap<String, MutableList<App>>()
    private val presencas = ConcurrentHashMap<String, JSONObject>()
    private val tickets = ConcurrentHashMap<String, Conta>()
    private val smsEnviados = ConcurrentHashMap.newKeySet<String>()
    private val seq = AtomicLong()
    private val abertas = Collections.synchronizedSet(mutableSetOf<WebSocket>())

    /** Derruba as conexões do gateway (close 4000, como uma queda) e esquece as presenças que elas mostravam. */
    fun derrubar() {
        synchronized(abertas) { abertas.forEach { it.close(4000, "Unknown error") }; abertas.clear() }
        presencas.clear()
    }

    /** Um snowflake novo. */
    fun novoId() = (1_300_000_000_000_000_000L + seq.incrementAndGet()).toString()

    /** As aplicações da conta desse token (lista viva; vazia para um token desconhecido). */
    fun apps(token: String): MutableList<App> =
        contas[token]?.let { c -> appsDoUsuario.getOrPut(c.id) { Collections.synchronizedList(mutableListOf()) } } ?: mutableListOf()

    /** A última presença {since, activities, status, afk} que a conta (id ou token) mandou no gateway. */
    fun presenca(userIdOuToken: String): JSONObject? =
        presencas[contas[userIdOuToken]?.id ?: userIdOuToken]?.let { JSONObject(it.toString()) }

    internal fun reset() {
        contas.clear(); assets.clear(); appsDoUsuario.clear(); presencas.clear(); tickets.clear(); smsEnviados.clear()
        exigirCaptcha = false
        for (o in d.getJSONArray("contas").objetos()) {
            val mfa = o.optJSONObject("mfa")
            val c = Conta(
                o.getString("id"), o.getString("username"), o.s("global_name"), o.s("avatar"),
                o.getString("email"), o.getString("senha"), o.getString("token"),
                mfa?.keys()?.asSequence()?.associateWith { mfa.getString(it) }.orEmpty(), o.optBoolean("captcha"), o.s("telefone"),
            )
            contas[c.token] = c
            apps(c.token).addAll(o.optJSONArray("apps").objetos().map { App(it.getString("id"), it.getString("name")) })
        }
    }

    internal fun atender(r: Req): MockResponse? = when (r.host) {
        "discord.com" -> api(r)
        "gateway.discord.gg" ->
            if (r.h("Upgrade").equals("websocket", true)) MockResponse().withWebSocketUpgrade(Sessao()) else naoAchado()
        else -> null
    }

    /**
     * The user object has only id, username, discriminator, global_name and avatar, fewer fields
     * than Discord returns.
     */
    private fun usuario(c: Conta) = JSONObject().put("id", c.id).put("username", c.username).put("discriminator", "0")
        .put("global_name", c.globalName ?: JSONObject.NULL).put("avatar", c.avatar ?: JSONObject.NULL)

    private fun erro(mensagem: String, codigo: Int, http: Int) = json(JSONObject().put("message", mensagem).put("code", codigo), http)

    private fun formInvalido(campo: String, codigo: String, mensagem: String) = json(JSONObject().put("code", 50035)
        .put("message", "Invalid Form Body").put("errors", JSONObject().put(campo, JSONObject().put("_errors",
            JSONArray().put(JSONObject().put("code", codigo).put("message", mensagem))))), 400)

    private fun api(r: Req): MockResponse {
        val p = r.caminho
        val conta = r.h("Authorization")?.let { contas[it] }
        return when {
            r.metodo == "GET" && (p == "/api/v10/users/@me" || p == "/api/v9/users/@me") ->
                conta?.let { json(usuario(it)) } ?: erro("401: Unauthorized", 0, 401)
            r.metodo == "GET" && p == "/api/v9/experiments" -> experiments()
            r.metodo == "POST" && p == "/api/v9/auth/login" -> login(r)
            r.metodo == "POST" && p == "/api/v9/auth/mfa/sms/send" -> enviarSms(r)
            r.metodo == "POST" && p.startsWith("/api/v9/auth/mfa/") -> mfa(r, p.substringAfterLast('/'))
            r.metodo == "GET" && p == "/api/v9/applications/detectable" -> json(d.getJSONArray("detectable"))
            p.startsWith("/api/v9/applications") || p.startsWith("/api/v9/oauth2/applications/") ->
                conta?.let { aplicacoes(r, it) } ?: erro("401: Unauthorized", 0, 401)
            else -> naoAchado()
        }
    }

    // ---------------- login ----------------

    private fun experiments(): MockResponse {
        val fp = "${novoId()}.${hash(UUID.randomUUID().toString(), 27)}"
        return json(JSONObject().put("fingerprint", fp).put("assignments", JSONArray()))
            .addHeader("Set-Cookie", "__dcfduid=${hash(fp)}; Path=/; Secure; HttpOnly")
            .addHeader("Set-Cookie", "__sdcfduid=${hash(fp, 64)}; Path=/; Secure; HttpOnly")
    }

    private fun login(r: Req): MockResponse {
        val b = r.json
        val conta = contas.values.firstOrNull { it.email.equals(b.optString("login").trim(), true) }
        if ((exigirCaptcha || conta?.captcha == true) && r.h("X-Captcha-Key").isNullOrBlank()) {
            return json(JSONObject().put("captcha_key", JSONArray().put("captcha-required"))
                .put("captcha_sitekey", "10000000-ffff-ffff-ffff-000000000001").put("captcha_service", "hcaptcha")
                .put("captcha_rqdata", hash("rqdata" + novoId(), 40)).put("captcha_rqtoken", hash("rqtoken" + novoId(), 48)), 400)
        }
        if (conta == null || conta.senha != b.optString("password")) {
            return formInvalido("login", "INVALID_LOGIN", "Login ou senha inválidos.")
        }
        // A successful login always returns the account's one fixed token, whereas Discord issues
        // a new token for each login.
        if (conta.mfa.isEmpty()) return json(JSONObject().put("token", conta.token).put("user_id", conta.id))
        val ticket = "${Base64.getEncoder().encodeToString(conta.id.toByteArray())}.${hash(novoId(), 40)}"
        tickets[ticket] = conta
        return json(JSONObject().put("user_id", conta.id).put("ticket", ticket).put("login_instance_id", UUID.randomUUID().toString())
            .put("mfa", true).put("totp", "totp" in conta.mfa).put("sms", "sms" in conta.mfa).put("backup", "backup" in conta.mfa))
    }

    private fun mfa(r: Req, tipo: String): MockResponse {
        val b = r.json
        val ticket = b.optString("ticket")
        val conta = tickets[ticket] ?: return erro("Ticket de login inválido.", 60006, 400)
        if (tipo == "sms" && ticket !in smsEnviados) return erro("Código inválido.", 60008, 400)
        if (conta.mfa[tipo] == null || conta.mfa[tipo] != b.optString("code")) return erro("Código inválido.", 60008, 400)
        tickets.remove(ticket)
        return json(JSONObject().put("token", conta.token).put("user_id", conta.id))
    }

    /** O SMS do ticket: anota que foi mandado (o código sms da conta vale depois disso) e responde o telefone. */
    private fun enviarSms(r: Req): MockResponse {
        val ticket = r.json.optString("ticket")
        val conta = tickets[ticket] ?: return erro("Ticket de login inválido.", 60006, 400)
        val telefone = conta.telefone?.takeIf { "sms" in conta.mfa } ?: return erro("Esta conta não tem SMS.", 60003, 400)
        smsEnviados += ticket
        return json(JSONObject().put("phone", telefone))
    }

    // ---------------- aplicações e assets ----------------

    private fun App.json() = JSONObject().put("id", id).put("name", name)

    private fun aplicacoes(r: Req, conta: Conta): MockResponse {
        val minhas = apps(conta.token)
        if (r.caminho == "/api/v9/applications") return when (r.metodo) {
            "GET" -> json(JSONArray(synchronized(minhas) { minhas.map { it.json() } }))
            "POST" -> r.json.optString("name").trim().let { nome ->
                if (nome.length < 2) formInvalido("name", "BASE_TYPE_BAD_LENGTH", "O nome precisa ter entre 2 e 32 caracteres.")
                else json(App(novoId(), nome).also { minhas += it }.json(), 201)
            }
            else -> erro("405: Method Not Allowed", 0, 405)
        }
        val m = Regex("/api/v9/(oauth2/)?applications/(\\d+)/(external-assets|assets)").matchEntire(r.caminho)
        if (m == null || r.metodo != "POST") return naoAchado()
        val app = m.groupValues[2]
        if (synchronized(minhas) { minhas.none { it.id == app } }) return erro("Unknown Application", 10002, 404)
        return if (m.groupValues[3] == "external-assets") externos(r) else novoAsset(r, app)
    }

    /** urls https → [{url, external_asset_path: "external/<hash da url>/<host><caminho>"}]. */
    private fun externos(r: Req): MockResponse {
        val urls = r.json.optJSONArray("urls").textos()
        val validas = urls.map { it.toHttpUrlOrNull()?.takeIf { u -> u.isHttps } }
        if (urls.isEmpty() || validas.any { it == null }) return formInvalido("urls", "URL_TYPE_INVALID_URL", "Não é uma URL https válida.")
        return json(JSONArray(urls.zip(validas) { u, h ->
            JSONObject().put("url", u).put("external_asset_path", "external/${hash(u, 43)}/${h!!.host}${h.encodedPath}")
        }))
    }

    private fun novoAsset(r: Req, app: String): MockResponse {
        val b = r.json
        val prefixo = "data:image/png;base64,"
        val img = b.optString("image")
        val bytes = if (img.startsWith(prefixo)) runCatching { Base64.getDecoder().decode(img.substring(prefixo.length)) }.getOrNull() else null
        if (bytes == null || bytes.isEmpty()) return formInvalido("image", "IMAGE_INVALID", "Imagem inválida.")
        val nome = b.optString("name")
        if (nome.isBlank()) return formInvalido("name", "BASE_TYPE_REQUIRED", "Este campo é obrigatório.")
        val a = Asset(app, novoId(), nome, bytes)
        assets += a
        return json(JSONObject().put("id", a.id).put("name", a.name).put("type", b.optInt("type", 1)), 201)
    }

    // ---------------- cdn.discordapp.com ----------------

    /** Os bytes de um asset subido: https://cdn.discordapp.com/app-assets/<app>/<asset>.png */
    internal fun assetDe(u: String): ByteArray? {
        val m = Regex("https://cdn\\.discordapp\\.com/app-assets/(\\d+)/(\\d+)\\.(png|webp|jpg)").matchEntire(u) ?: return null
        return synchronized(assets) { assets.firstOrNull { it.appId == m.groupValues[1] && it.id == m.groupValues[2] }?.bytes }
    }

    /** Avatares das contas, avatares padrão (0-5) e ícones do catálogo detectable. */
    internal fun imagem(u: String): Boolean {
        val cdn = "https://cdn.discordapp.com"
        if (Regex("$cdn/embed/avatars/[0-5]\\.png").matches(u)) return true
        if (contas.values.any { c -> c.avatar != null && u.startsWith("$cdn/avatars/${c.id}/${c.avatar}.") }) return true
        return d.getJSONArray("detectable").objetos().any { o -> o.s("icon_hash")?.let { u == "$cdn/app-icons/${o.getString("id")}/$it.png" } == true }
    }

    // ---------------- gateway ----------------

    /** Uma conexão do gateway v10 (JSON): HELLO, heartbeat → ACK, IDENTIFY → READY (ou 4004), presença (op 3). */
    private inner class Sessao : WebSocketListener() {
        @Volatile private var conta: Conta? = null
        private val s = AtomicLong()

        private fun enviar(ws: WebSocket, op: Int, dados: Any?, t: String? = null) {
            ws.send(JSONObject().put("op", op).put("d", dados ?: JSONObject.NULL).put("s", if (t != null) s.incrementAndGet() else JSONObject.NULL)
                .put("t", t ?: JSONObject.NULL).toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            abertas += webSocket
            // The stub never checks that heartbeats keep arriving, so a silent client stays
            // connected, while Discord closes a connection that misses its heartbeats.
            enviar(webSocket, 10, JSONObject().put("heartbeat_interval", 41250))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return run { webSocket.close(4002, "Decode error") }
            val dados = o.opt("d")
            when (o.optInt("op", -1)) {
                1 -> enviar(webSocket, 11, null)
                2 -> {
                    if (conta != null) return run { webSocket.close(4005, "Already authenticated") }
                    val c = contas[(dados as? JSONObject)?.optString("token")] ?: return run { webSocket.close(4004, "Authentication failed") }
                    conta = c
                    (dados as JSONObject).optJSONObject("presence")?.let { presencas[c.id] = it }
                    // READY holds only v, user, session_id and resume_gateway_url, without the
                    // guilds, channels and other data Discord sends in it.
                    enviar(webSocket, 0, JSONObject().put("v", 10).put("user", usuario(c)).put("session_id", hash(novoId()))
                        .put("resume_gateway_url", "wss://gateway.discord.gg"), "READY")
                }
                3 -> {
                    val c = conta ?: return run { webSocket.close(4003, "Not authenticated") }
                    (dados as? JSONObject)?.let { presencas[c.id] = it } ?: webSocket.close(4002, "Decode error")
                }
                // Resume is refused even when this connection is still open and identified,
                // whereas Discord resumes a valid session and replays the events it missed.
                6 -> enviar(webSocket, 9, false) // sessão não retomável: o cliente identifica de novo
                else -> webSocket.close(4001, "Unknown opcode")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            abertas -= webSocket
            webSocket.close(1000, null)
        }
    }
}
