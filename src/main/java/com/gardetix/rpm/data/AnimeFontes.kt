/*
 * Looks up anime metadata for a raw media title, trying Jikan first and Kitsu only when Jikan
 * gives nothing. Both sources share one HTTP helper and turn their JSON into an AniList.Obra. The
 * first search result with any title that AniList.parecido matches is used. anime is the only
 * public entry point: it normalizes the search into a cache key, runs the chain on the IO
 * dispatcher and caches the outcome, including null.
 */
package com.gardetix.rpm.data

import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Detecção de anime por fontes alternativas.
 * Cadeia: Jikan (MyAnimeList) -> Kitsu.
 */
object AnimeFontes {
    /**
     * One client serves both sources; callTimeout bounds the whole call, connect through body
     * read, at 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Cache por busca normalizada; guarda null para "não achei" e evita repetir buscas sem resultado. */
    private val cache = Collections.synchronizedMap(mutableMapOf<String, AniList.Obra?>())

    /**
     * Yields null on a non-2xx status and on any exception, such as a timeout, a missing body or
     * invalid JSON, because runCatching absorbs it.
     */
    private fun get(url: String): JSONObject? = runCatching {
        client.newCall(
            Request.Builder().url(url)
                .header("User-Agent", "RPM/1.0 (Rich Presence Mobile; https://dev.example/rpm)")
                .build()
        ).execute().use { r ->
            if (!r.isSuccessful) return null
            JSONObject(r.body!!.string())
        }
    }.getOrNull()

    /**
     * Pesquisa um anime pelo nome crú (titulo da mídia), testando as fontes em ordem.
     */
    suspend fun anime(busca: String): AniList.Obra? = withContext(Dispatchers.IO) {
        // The key is only lowercased and trimmed, so "Naruto " and "naruto" share an entry, while
        // the query below still sends the raw text.
        val chave = busca.lowercase().trim()
        // Searches under two characters return null without a request and are never cached.
        if (chave.length < 2) return@withContext null
        // containsKey is needed because a stored null means an earlier miss; cache[chave] alone
        // would look the same for an unknown key.
        if (cache.containsKey(chave)) return@withContext cache[chave]
        val q = URLEncoder.encode(busca, "UTF-8")
        val r = jikan(q, busca) ?: kitsu(q, busca)
        // A null from a failed request is stored too, so that search is not sent again while this
        // object lives.
        cache[chave] = r
        r
    }

    // ---------------- Jikan (MyAnimeList) ----------------

    private fun jikan(q: String, busca: String): AniList.Obra? {
        // Only the first five results, in the API's order, are considered.
        val j = get("https://api.jikan.moe/v4/anime?q=$q&limit=5") ?: return null
        val data = j.optJSONArray("data") ?: return null
        for (i in 0 until data.length()) {
            val o = data.getJSONObject(i)
            val titulos = buildList {
                for (key in listOf("title_english", "title", "title_japanese")) {
                    val t = o.optString(key)
                    // The "null" check drops JSON null values that optString renders as that text.
                    if (t.isNotBlank() && t != "null") add(t)
                }
                o.optJSONArray("titles")?.let { arr ->
                    for (j in 0 until arr.length()) {
                        val t = arr.optJSONObject(j)?.optString("title")
                        if (!t.isNullOrBlank()) add(t)
                    }
                }
            }.distinct()
            if (titulos.none { AniList.parecido(it, busca) }) continue
            val img = o.optJSONObject("images")?.optJSONObject("jpg")
            return AniList.Obra(
                titulo = titulos.first(),
                capa = img?.optString("large_image_url")?.takeIf { it.isNotBlank() }
                    ?: img?.optString("image_url")?.takeIf { it.isNotBlank() },
                total = o.optInt("episodes").takeIf { it > 0 },
                url = o.optString("url").takeIf { it.isNotBlank() },
                nomes = titulos
            )
        }
        return null
    }

    // ---------------- Kitsu ----------------

    private fun kitsu(q: String, busca: String): AniList.Obra? {
        val url = "https://kitsu.io/api/edge/anime?filter%5Btext%5D=$q&page%5Blimit%5D=5"
        val j = get(url) ?: return null
        val data = j.optJSONArray("data") ?: return null
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            // Items without attributes are skipped rather than ending the search.
            val a = item.optJSONObject("attributes") ?: continue
            val titulos = buildList {
                val canon = a.optString("canonicalTitle")
                // The canonical title goes first, so it becomes the display title; the titles map
                // follows in its key-iteration order.
                if (canon.isNotBlank()) add(canon)
                val titulosObj = a.optJSONObject("titles")
                if (titulosObj != null) {
                    val it = titulosObj.keys()
                    while (it.hasNext()) {
                        val t = titulosObj.optString(it.next())
                        if (t.isNotBlank()) add(t)
                    }
                }
                a.optJSONArray("abbreviatedTitles")?.let { arr ->
                    for (j in 0 until arr.length()) {
                        val t = arr.optString(j)
                        if (t.isNotBlank()) add(t)
                    }
                }
            }.distinct()
            if (titulos.none { AniList.parecido(it, busca) }) continue
            val img = a.optJSONObject("posterImage")
            return AniList.Obra(
                titulo = titulos.first(),
                capa = img?.optString("large")?.takeIf { it.isNotBlank() }
                    ?: img?.optString("original")?.takeIf { it.isNotBlank() },
                total = a.optInt("episodeCount").takeIf { it > 0 },
                url = "https://kitsu.io/anime/${item.optString("id")}",
                nomes = titulos
            )
        }
        return null
    }

}
