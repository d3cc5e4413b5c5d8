/*
 * Maps application names to Discord application icon URLs using Discord's list of detectable
 * applications. icone normalizes each candidate name and looks it up in a map that carregar builds
 * lazily under a mutex. carregar downloads the list again when the cache file in app storage is
 * missing or older than seven days, then parses that file into memory once. baixar streams the
 * JSON array and writes one line per name or alias, each holding an app id and icon hash, into a
 * temporary file. It then renames that file over the cache.
 */
package com.gardetix.rpm.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DiscordCatalog {
    private const val URL = "https://discord.com/api/v9/applications/detectable"
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private const val VALIDADE = 7L * 24 * 3600 * 1000

    // Arquivo compacto: uma linha por "nome_normalizado\tappId\ticonHash"
    private val client = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Serializes carregar so that concurrent first calls download and parse only once; later
     * callers wait, then take the fast path.
     */
    private val trava = Mutex()
    /**
     * Normalized name to the pair (app id, icon hash); it stays null until a load succeeds and is
     * not reloaded after that.
     */
    private var mapa: Map<String, Pair<String, String>>? = null

    /**
     * Example: "Café-Bar!!" becomes "cafe bar". NFD splits é into e plus a combining mark, the
     * marks are removed, other symbols turn into spaces and runs of spaces collapse. Keys in the
     * file are built with this same function, so lookups match.
     */
    fun normaliza(s: String): String {
        val decomposto = Normalizer.normalize(s, Normalizer.Form.NFD)
        val semAcento = decomposto.replace("\\p{M}".toRegex(), "")
        val soAlnum = semAcento.lowercase().replace("[^a-z0-9 ]".toRegex(), " ")
        return soAlnum.replace(" +".toRegex(), " ").trim()
    }

    // Devolve a URL do ícone ou null se nada encontrado no catálogo.
    suspend fun icone(context: Context, nomes: List<String>, tamanho: Int = 1024): String? {
        val catalogo = carregar(context) ?: return null
        // Names are tried in order and the first hit wins.
        for (nome in nomes) {
            val achado = catalogo[normaliza(nome)]
            if (achado != null) {
                return "https://cdn.discordapp.com/app-icons/${achado.first}/${achado.second}.png?size=$tamanho"
            }
        }
        return null
    }

    private suspend fun carregar(context: Context): Map<String, Pair<String, String>>? = trava.withLock {
        mapa?.let { return@withLock it }

        withContext(Dispatchers.IO) {
            val destino = File(context.filesDir, "detectable.tsv")
            val velho = !destino.exists() ||
                (System.currentTimeMillis() - destino.lastModified()) > VALIDADE
            if (velho) {
                // Download errors are swallowed, so an older file is still used if one exists.
                runCatching { baixar(destino) }
            }

            // A null result is not stored in mapa, so a later call tries the download again.
            if (!destino.exists()) return@withContext null

            val m = HashMap<String, Pair<String, String>>()
            destino.forEachLine { linha ->
                val partes = linha.split('\t')
                // The first line for a key wins, so a later app with the same name or alias is
                // ignored; malformed lines are skipped.
                if (partes.size == 3 && !m.containsKey(partes[0])) {
                    m[partes[0]] = partes[1] to partes[2]
                }
            }
            mapa = m
            m
        }
    }

    private fun baixar(destino: File) {
        // Writing to a temporary file keeps a failed or partial download from overwriting the
        // existing cache.
        val tmp = File(destino.path + ".tmp")
        val req = Request.Builder()
            .url(URL)
            .header("User-Agent", "Mozilla/5.0 RPM")
            .build()

        // A non-2xx response throws, and runCatching in carregar catches it.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            tmp.bufferedWriter().use { out ->
                JsonReader(resp.body!!.charStream()).use { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        var id: String? = null
                        var nome: String? = null
                        var iconHash: String? = null
                        val aliases = mutableListOf<String>()

                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "id" -> id = reader.nextString()
                                "name" -> nome = reader.nextString()
                                "icon_hash" -> if (reader.peek() == JsonToken.NULL) {
                                    // icon_hash can be JSON null, which must be consumed with
                                    // nextNull rather than nextString.
                                    reader.nextNull()
                                } else {
                                    iconHash = reader.nextString()
                                }
                                "aliases" -> if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        // Non-string alias entries are skipped so the reader stays
                                        // in step.
                                        if (reader.peek() == JsonToken.STRING) {
                                            aliases.add(reader.nextString())
                                        } else {
                                            reader.skipValue()
                                        }
                                    }
                                    reader.endArray()
                                } else {
                                    reader.skipValue()
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()

                        // Entries without an id, name or icon hash are dropped, since the icon URL
                        // needs both the id and the hash.
                        if (id != null && nome != null && iconHash != null) {
                            val nomes = buildList {
                                add(nome)
                                addAll(aliases)
                            }
                            for (variante in nomes) {
                                val chave = normaliza(variante)
                                // Names that normalize to nothing, such as pure symbols, produce
                                // no line.
                                if (chave.isNotEmpty()) {
                                    out.write("$chave\t$id\t$iconHash\n")
                                }
                            }
                        }
                    }
                    reader.endArray()
                }
            }
        }
        tmp.renameTo(destino)
    }
}
