/*
 * Wraps Roblox web endpoints with a single OkHttp client, and each suspend call runs its blocking
 * request on Dispatchers.IO. Account and presence calls send the account cookie through sessao;
 * they throw SessaoInvalida on 401 and fail through check on other error codes. The private get
 * helper turns every failure into null instead. jogo combines the game details with an icon lookup
 * and caches the result per universe. The link builders only format strings and make no request.
 */
package com.gardetix.rpm.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acesso ao Roblox com o cookie .ROBLOSECURITY da conta conectada.
 */
object RobloxApi {

    /**
     * This one client is shared by every request in the object, so connections can be reused
     * across calls.
     */
    private val client = OkHttpClient()
    private val JSON = "application/json".toMediaType()

    fun store(context: Context) = TokenStore(context, "roblox")

    /**
     * Callers can catch this to tell an expired cookie apart from other failures, which surface as
     * IllegalStateException from check.
     */
    class SessaoInvalida : Exception("Sessão do Roblox expirou. Conecte de novo.")

    data class Usuario(val id: Long, val nome: String, val apelido: String)

    data class Presenca(
        val tipo: Int,
        val placeId: Long?,
        val universeId: Long?,
        val serverId: String?,
        val local: String?,
    ) {
        // userPresenceType 2 = dentro de um jogo
        val emJogo get() = tipo == 2
    }

    data class Jogo(val nome: String, val criador: String?, val icone: String?)

    /**
     * Sends the same User-Agent that get uses for anonymous requests, so signed and unsigned calls
     * look alike apart from the cookie.
     */
    private fun Request.Builder.sessao(cookie: String) =
        header("Cookie", ".ROBLOSECURITY=$cookie").header("User-Agent", "Mozilla/5.0 RPM")

    // ---- conta ----
    suspend fun eu(cookie: String): Usuario = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(URL_EU).sessao(cookie).build()
        client.newCall(req).execute().use { r ->
            if (r.code == 401) throw SessaoInvalida()
            check(r.isSuccessful) { "Roblox HTTP ${r.code}" }
            val j = JSONObject(r.body!!.string())
            Usuario(
                j.getLong("id"),
                j.getString("name"),
                j.optString("displayName").ifBlank { j.getString("name") },
            )
        }
    }

    // ---- presença (refaz 1x com o token CSRF que vem no 403) ----
    suspend fun presenca(cookie: String, userId: Long): Presenca = withContext(Dispatchers.IO) {
        val corpo = JSONObject().put("userIds", JSONArray().put(userId)).toString()
        fun chamar(token: String?): Response {
            val b = Request.Builder().url(URL_PRESENCA).sessao(cookie)
            if (token != null) b.header("X-CSRF-TOKEN", token)
            return client.newCall(b.post(corpo.toRequestBody(JSON)).build()).execute()
        }
        var r = chamar(null)
        // The first POST can be refused with 403 plus an x-csrf-token header. The call is retried
        // once with that token, and a second failure falls through to the checks below.
        if (r.code == 403 && r.header("x-csrf-token") != null) {
            val token = r.header("x-csrf-token")
            // The first response is closed before r is reassigned, because only the final response
            // is released by use.
            r.close()
            r = chamar(token)
        }
        r.use {
            if (it.code == 401) throw SessaoInvalida()
            check(it.isSuccessful) { "presença HTTP ${it.code}" }
            // The request asks about one userId, so only index 0 is read. An empty array throws
            // JSONException.
            val p = JSONObject(it.body!!.string()).getJSONArray("userPresences").getJSONObject(0)
            Presenca(
                p.optInt("userPresenceType"),
                p.longOrNull("rootPlaceId") ?: p.longOrNull("placeId"),
                p.longOrNull("universeId"),
                p.stringOrNull("gameId"),
                p.stringOrNull("lastLocation"),
            )
        }
    }

    /**
     * A missing key, JSON null, 0 or a negative number all give null. For example, placeId 0
     * becomes null, so the rootPlaceId ?: placeId chain moves on.
     */
    private fun JSONObject.longOrNull(k: String): Long? = if (isNull(k)) null else optLong(k).takeIf { it > 0 }
    private fun JSONObject.stringOrNull(k: String): String? =
        if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

    // ---- jogo (cache só quando o nome é real) ----
    private val cacheJogo = mutableMapOf<Long, Jogo>()

    /**
     * Marks placeholder text as hidden: blank, containing UNAVAILABLE or UNKNOWN in any case, or
     * starting with "[".
     */
    private fun escondido(v: String?) =
        v.isNullOrBlank() || v.contains("UNAVAILABLE", true) || v.contains("UNKNOWN", true) || v.startsWith("[")

    /**
     * A failed request or a universeId of 0 returns null.
     */
    suspend fun universoDoLugar(placeId: Long): Long? = withContext(Dispatchers.IO) {
        get("https://apis.roblox.com/universes/v1/places/$placeId/universe")
            ?.optLong("universeId")?.takeIf { it > 0 }
    }

    suspend fun jogo(universeId: Long, cookie: String? = null, nomeDaPresenca: String? = null): Jogo? =
        withContext(Dispatchers.IO) {
            // A cache hit skips both requests and ignores cookie and nomeDaPresenca.
            cacheJogo[universeId]?.let { return@withContext it }
            val j = get("$URL_JOGOS?universeIds=$universeId", cookie)
                ?.optJSONArray("data")?.optJSONObject(0) ?: return@withContext null
            // The icon request is anonymous. If it fails, icone is null but a Jogo is still
            // returned.
            val icone = get("$URL_ICONES?universeIds=$universeId&returnPolicy=PlaceHolder&size=512x512&format=Png&isCircular=false")
                ?.optJSONArray("data")?.optJSONObject(0)?.optString("imageUrl")?.takeIf { it.isNotBlank() }
            // The name falls back in order: API name, then presence name, then "Roblox". For
            // example, API "UNKNOWN" with presence "Obby" gives "Obby".
            val nome = j.optString("name").takeIf { !escondido(it) }
                ?: nomeDaPresenca?.takeIf { !escondido(it) } ?: "Roblox"
            val criador = j.optJSONObject("creator")?.optString("name")?.takeIf { !escondido(it) }
            // The "Roblox" fallback is never cached, so a later call can still find the real name.
            Jogo(nome, criador, icone).also { if (nome != "Roblox") cacheJogo[universeId] = it }
        }

    /** Avatar headshot (público, GET simples). */
    suspend fun avatar(userId: Long): String? = withContext(Dispatchers.IO) {
        get("$URL_AVATAR?userIds=$userId&size=150x150&format=Png&isCircular=false")
            ?.optJSONArray("data")?.optJSONObject(0)?.optString("imageUrl")?.takeIf { it.isNotBlank() }
    }

    /** GET que devolve o JSON da resposta, ou null em qualquer falha. cookie vira .ROBLOSECURITY. */
    private fun get(url: String, cookie: String? = null): JSONObject? = runCatching {
        val b = Request.Builder().url(url)
        if (cookie != null) b.sessao(cookie) else b.header("User-Agent", "Mozilla/5.0 RPM")
        // Non-2xx statuses yield null, and runCatching also turns network and JSON parse errors
        // into null.
        client.newCall(b.build()).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }
    }.getOrNull()

    /** Link que abre o jogo; com serverId entra no mesmo servidor. */
    fun linkEntrar(placeId: Long, serverId: String?) =
        "https://www.roblox.com/games/start?placeId=$placeId" + (serverId?.let { "&gameInstanceId=$it" } ?: "")
    /**
     * Unlike linkEntrar, this page link never carries a server id.
     */
    fun linkPagina(placeId: Long) = "https://www.roblox.com/games/$placeId"

    /**
     * Base endpoints; query strings are added at each call site.
     */
    private const val URL_EU = "https://users.roblox.com/v1/users/authenticated"
    private const val URL_PRESENCA = "https://presence.roblox.com/v1/presence/users"
    private const val URL_JOGOS = "https://games.roblox.com/v1/games"
    private const val URL_ICONES = "https://thumbnails.roblox.com/v1/games/icons"
    private const val URL_AVATAR = "https://thumbnails.roblox.com/v1/users/avatar-headshot"
}
