// Stand-in (só testes): as APIs do Roblox que o app usa (users, presence, games, thumbnails, apis) e as imagens de tr.rbxcdn.com.
package com.gardetix.rpm.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * O Roblox falso: uma conta ([COOKIE] → [USER_ID]) cuja presença sai de [online] e [jogoAtual]; os jogos do
 * arquivo de dados (um "oculto" tem o nome escondido pela API de jogos, mas aparece na presença).
 */
class Roblox internal constructor(private val d: JSONObject) {
    /** O valor de .ROBLOSECURITY que a conta aceita. */
    val COOKIE: String = d.getString("cookie")
    val USER_ID: Long = d.getJSONObject("usuario").getLong("id")

    /** O placeId em que a conta está jogando (userPresenceType 2), ou null (1 = online, sem jogo). */
    @Volatile var jogoAtual: Long? = null

    /** false: userPresenceType 0 (offline). */
    @Volatile var online = true

    private val jogos = d.getJSONArray("jogos").objetos()

    /** O token CSRF que o presence exige (renovado a cada reset). */
    @Volatile private var csrf = ""

    internal fun reset() {
        jogoAtual = if (d.isNull("jogoAtual")) null else d.getLong("jogoAtual")
        online = true
        csrf = hash(UUID.randomUUID().toString(), 12)
    }

    private fun semSessao() = json(JSONObject().put("errors", JSONArray().put(JSONObject().put("code", 0).put("message", "Unauthorized"))), 401)

    private fun ids(lista: String?) = lista.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }

    internal fun atender(r: Req): MockResponse? {
        val logado = r.h("Cookie").orEmpty().split(';').any { it.trim() == ".ROBLOSECURITY=$COOKIE" }
        val p = r.caminho
        return when {
            r.host == "users.roblox.com" && p == "/v1/users/authenticated" ->
                if (logado) json(d.getJSONObject("usuario")) else semSessao()
            r.host == "presence.roblox.com" && p == "/v1/presence/users" && r.metodo == "POST" -> presenca(r, logado)
            r.host == "games.roblox.com" && p == "/v1/games" -> json(JSONObject().put("data", JSONArray(
                ids(r.q("universeIds")).mapNotNull { u -> jogos.firstOrNull { it.getLong("universeId") == u } }.map { j ->
                    val nome = if (j.optBoolean("oculto")) "[ Content Deleted ]" else j.getString("nome")
                    val criador = if (j.optBoolean("oculto")) "[ Content Deleted ]" else j.getString("criador")
                    JSONObject().put("id", j.getLong("universeId")).put("rootPlaceId", j.getLong("placeId")).put("name", nome)
                        .put("creator", JSONObject().put("name", criador).put("type", "Group"))
                })))
            r.host == "thumbnails.roblox.com" && p == "/v1/games/icons" ->
                miniaturas(ids(r.q("universeIds")), jogos.map { it.getLong("universeId") }.toSet(), "Image", r.q("size"))
            r.host == "thumbnails.roblox.com" && p == "/v1/users/avatar-headshot" ->
                miniaturas(ids(r.q("userIds")), setOf(USER_ID), "AvatarHeadshot", r.q("size"))
            r.host == "apis.roblox.com" && p.matches(Regex("/universes/v1/places/\\d+/universe")) -> {
                val lugar = p.split('/')[4].toLong()
                json(JSONObject().put("universeId", jogos.firstOrNull { it.getLong("placeId") == lugar }?.getLong("universeId") ?: JSONObject.NULL))
            }
            else -> null
        }
    }

    /** Pede o CSRF (403 + x-csrf-token) até o pedido trazê-lo; depois a presença de cada userId pedido. */
    private fun presenca(r: Req, logado: Boolean): MockResponse {
        if (r.h("X-CSRF-TOKEN") != csrf) return json(JSONObject().put("errors", JSONArray().put(JSONObject().put("code", 0)
            .put("message", "Token Validation Failed"))), 403).setHeader("x-csrf-token", csrf)
        if (!logado) return semSessao()
        val lista = (0 until (r.json.optJSONArray("userIds")?.length() ?: 0)).map { r.json.getJSONArray("userIds").getLong(it) }
        return json(JSONObject().put("userPresences", JSONArray(lista.map { id ->
            val lugar = jogoAtual.takeIf { id == USER_ID && online }
            val jogo = jogos.firstOrNull { it.getLong("placeId") == lugar }
            val tipo = when { id != USER_ID || !online -> 0; lugar != null -> 2; else -> 1 }
            JSONObject().put("userPresenceType", tipo).put("userId", id)
                .put("lastLocation", if (tipo == 2) jogo?.getString("nome").orEmpty() else if (tipo == 1) "Website" else "")
                .put("placeId", lugar ?: JSONObject.NULL).put("rootPlaceId", lugar ?: JSONObject.NULL)
                .put("universeId", jogo?.getLong("universeId") ?: JSONObject.NULL)
                .put("gameId", lugar?.let { UUID.nameUUIDFromBytes("servidor-$it".toByteArray()).toString() } ?: JSONObject.NULL)
        })))
    }

    private fun imagemUrl(tipo: String, id: Long, tamanho: String) =
        "https://tr.rbxcdn.com/180DAY-${hash("$tipo$id")}/${tamanho.replace('x', '/')}/$tipo/Png/noFilter"

    private fun miniaturas(pedidos: List<Long>, conhecidos: Set<Long>, tipo: String, tamanho: String?) =
        json(JSONObject().put("data", JSONArray(pedidos.map { id ->
            if (id in conhecidos) JSONObject().put("targetId", id).put("state", "Completed").put("imageUrl", imagemUrl(tipo, id, tamanho ?: "150x150"))
            else JSONObject().put("targetId", id).put("state", "Error").put("imageUrl", JSONObject.NULL)
        })))

    /** Uma URL de tr.rbxcdn.com que este stand-in entregou (ícone de jogo ou avatar da conta). */
    internal fun imagem(u: String): Boolean {
        val h = Regex("https://tr\\.rbxcdn\\.com/180DAY-([0-9a-f]+)/.*").matchEntire(u)?.groupValues?.get(1) ?: return false
        return h == hash("AvatarHeadshot$USER_ID") || jogos.any { h == hash("Image${it.getLong("universeId")}") }
    }
}
