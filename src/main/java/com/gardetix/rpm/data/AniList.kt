package com.gardetix.rpm.data

import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Busca no banco público da AniList (GraphQL) a obra cujo nome casa com o
 * texto procurado e devolve o título, a capa (OPCIONAL) e os demais dados.
 *
 * CONTRATO (o título vem de **[`Obra.titulo`]**):
 *  - `obra != null` → use `titulo` no Discord.
 *  - `obra == null` → nenhuma obra casou com a busca.
 */
object AniList {

    data class Obra(
        val titulo: String,   // primeiro nome conhecido, ou "Anime"
        val capa: String?,    // URL da capa (extraLarge/large) ou null
        val total: Int?,      // nº de episódios/capítulos, SÓ se a API confirmou
        val url: String?,     // página na AniList
        val nomes: List<String>,  // TODOS os nomes conhecidos para casar melhor
    )

    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val JSON = "application/json".toMediaType()

    // resultado por busca normalizada (guarda também quando nada casou)
    private val cacheAnime = Collections.synchronizedMap(mutableMapOf<String, Obra?>())

    /** Campos pedidos para cada mídia. */
    private const val CAMPOS = "title{english romaji userPreferred native} " +
        "synonyms coverImage{extraLarge large} siteUrl"

    private suspend fun consultar(query: String, vars: JSONObject): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                val corpo = JSONObject().put("query", query).put("variables", vars).toString()
                val req = Request.Builder().url("https://graphql.anilist.co")
                    .header("Accept", "application/json")
                    .post(corpo.toRequestBody(JSON)).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    JSONObject(resp.body!!.string()).optJSONObject("data")
                }
            }.getOrNull()
        }

    private fun obra(m: JSONObject): Obra {
        val t = m.optJSONObject("title")
        val nomes = mutableListOf<String>()
        fun add(s: String?) { if (!s.isNullOrBlank() && s != "null") nomes.add(s) }
        for (k in listOf("english", "romaji", "userPreferred", "native")) add(t?.optString(k))
        m.optJSONArray("synonyms")?.let { a ->
            for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let { nomes.add(it) }
        }
        val nomesDist = nomes.distinct()
        val ci = m.optJSONObject("coverImage")
        val capa = ci?.optString("extraLarge").orEmpty()
            .ifBlank { ci?.optString("large").orEmpty() }.ifBlank { null }
        // total de episódios/capítulos, só se a API informar um valor positivo
        var total: Int? = null
        for (k in listOf("episodes", "chapters")) {
            if (m.has(k) && !m.isNull(k) && m.optInt(k) > 0) { total = m.optInt(k); break }
        }
        return Obra(
            nomesDist.firstOrNull() ?: "Anime",  // título oficial (não o de entrada)
            capa,
            total,
            m.optString("siteUrl").ifBlank { null },
            nomesDist,
        )
    }

    /** Só o ANIME cujo nome casa com a busca (título + capa); null se nenhum casar. */
    suspend fun anime(busca: String): Obra? {
        val chave = busca.lowercase().trim()
        if (chave.length < 2) return null
        if (cacheAnime.containsKey(chave)) return cacheAnime[chave]

        val vars = JSONObject().put("s", busca)
        val q = "query(\$s:String){Page(perPage:5){media(search:\$s,type:ANIME){$CAMPOS episodes}}}"
        val d = consultar(q, vars)
        val arr = d?.optJSONObject("Page")?.optJSONArray("media")
        var r: Obra? = null
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = obra(arr.getJSONObject(i))
                if (o.nomes.any { parecido(it, busca) }) { r = o; break }
            }
        }
        cacheAnime[chave] = r
        return r
    }

    /** Mesma normalização usada pelo DiscordCatalog. */
    private fun norm(s: String) = DiscordCatalog.normaliza(s)

    fun parecido(a: String, b: String): Boolean {
        val na = norm(a); val nb = norm(b)
        if (na.isEmpty() || nb.isEmpty()) return false
        if (na == nb) return true
        if (na.length >= 4 && nb.contains(na)) return true
        if (nb.length >= 4 && na.contains(nb)) return true
        val ta = na.split(" ").filter { it.length > 1 }.toSet()
        val tb = nb.split(" ").filter { it.length > 1 }.toSet()
        if (ta.isEmpty() || tb.isEmpty()) return false
        return ta.intersect(tb).size.toDouble() / minOf(ta.size, tb.size) >= 0.7
    }
}
