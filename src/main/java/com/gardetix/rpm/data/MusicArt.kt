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
 * Fonte de capas de musica. Tenta o iTunes Search API; se nao achar
 * um resultado parecido, cai no Deezer.
 */
object MusicArt {

    private val client = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
    private val cache = Collections.synchronizedMap(mutableMapOf<String, String?>())

    /**
     * Timeouts, non-2xx responses and unparsable bodies all yield null, so callers only see a
     * missing result.
     */
    private fun get(url: String): JSONObject? = runCatching {
        client.newCall(
            Request.Builder().url(url)
                .header("User-Agent", "RPM/1.0 (Rich Presence Mobile; https://rpm.example)").build()
        ).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }
    }.getOrNull()

    /** URL de capa em boa resolucao pra essa musica, ou null. Cacheado (inclusive falha). */
    suspend fun capa(titulo: String, artista: String?): String? = withContext(Dispatchers.IO) {
        // A null artist becomes the text "null" in the key, e.g. "Song|null".
        val chave = "$titulo|$artista"
        // containsKey is needed because a cached null marks an earlier miss and stops it from
        // being searched again.
        if (cache.containsKey(chave)) return@withContext cache[chave]

        // So o artista principal na busca.
        val artistaPrincipal = artista?.split(",", "&", " feat", " ft.")?.firstOrNull()?.trim()
        // Example: artist "A feat B" and title "Song" give the query "A Song", sent as "A+Song".
        val consulta = URLEncoder.encode(listOfNotNull(artistaPrincipal, titulo).joinToString(" "), "UTF-8")

        // 1. iTunes: pega o primeiro resultado cujo nome bate com o titulo.
        val itunes = get("https://itunes.apple.com/search?term=$consulta&entity=song&limit=5&country=BR")
        // Only the first of up to five results whose trackName resembles the title is used.
        val daItunes = itunes?.optJSONArray("results")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { AniList.parecido(it.optString("trackName"), titulo) }
                ?.optString("artworkUrl100")?.takeIf { it.isNotBlank() }
                ?.replace("100x100bb", "1000x1000bb") // artwork maior
        }

        // 2. Deezer so como fallback se o iTunes nao achou.
        val url = daItunes ?: get("https://api.deezer.com/search?q=$consulta&limit=5")
            ?.optJSONArray("data")?.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .firstOrNull { AniList.parecido(it.optString("title"), titulo) }
                    ?.optJSONObject("album")?.optString("cover_xl")?.takeIf { it.isNotBlank() }
            }

        cache[chave] = url
        url
    }
}
