package com.gardetix.rpm.data

import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acha o videoId do YouTube a partir do que a sessão expõe (id/link, ou título + canal).
 * Tenta nesta ordem:
 *  1. o id ou link que a sessão já expõe;
 *  2. o cache (por título|canal);
 *  3. a Data API v3, se houver chave;
 *  4. o endpoint interno search?prettyPrint=false (sem chave, POST JSON);
 *  5. a página /results do site (desktop e mobile);
 *  6. espelhos públicos (Invidious/Piped).
 * O id achado por busca fica em cache.
 */
object YouTubeThumb {

    data class Resultado(val id: String?, val diag: String)

    private const val UA_CEL =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

    private const val UA_PC =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * callTimeout bounds each whole call, body read included, at 12 s. A full miss runs up to six
     * calls (API, internal, two pages, two mirrors), so achar can take about 72 s.
     */
    private val client = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build()

    /** videoId achado por busca, por "titulo|canal". */
    private val cache = Collections.synchronizedMap(mutableMapOf<String, String>())

    /** videoId puro (11 chars). */
    private val ID = Regex("""^[A-Za-z0-9_-]{11}$""")

    /** videoId dentro de um link do YouTube (v=, youtu.be/, /shorts/). */
    private val ID_NO_LINK = Regex("""(?:v=|youtu\.be/|/shorts/)([A-Za-z0-9_-]{11})""")

    /** videoId no HTML de /results (puro) ou no JSON escapado do mobile (\x22videoId\x22:\x22...). */
    private val ID_NA_PAGINA = Regex("""(?:"|\\"|\\x22)videoId(?:"|\\"|\\x22):(?:"|\\"|\\x22)([A-Za-z0-9_-]{11})""")

    fun ehYouTube(pkg: String): Boolean = pkg.contains("youtube") && !pkg.contains("music")

    /**
     * @param titulo   nome da mídia exposto pela sessão (pode ser null).
     * @param canal    artista/canal exposto pela sessão (pode ser null).
     * @param mediaId  id que a sessão expõe: videoId puro OU link.
     * @param apiKey   chave da Data API v3; em branco, esse passo é pulado.
     * @param mediaUri URI da mídia exposto pela sessão (pode ser null).
     */
    suspend fun achar(
        titulo: String?,
        canal: String?,
        mediaId: String?,
        apiKey: String,
        mediaUri: String? = null,
    ): Resultado {
        // Id ou link que a sessão já expõe, sem busca.
        for (link in listOfNotNull(mediaId, mediaUri)) {
            // ID is anchored and has no '/' or ':', so only a bare 11-char id passes here. Links
            // fall through to ID_NO_LINK.
            if (link.matches(ID)) return Resultado(link, "id pela sessão")
            val daLink = ID_NO_LINK.find(link)?.groupValues?.get(1)
            if (daLink != null) return Resultado(daLink, "id pelo link da sessão")
        }
        // Null parts become the text "null", so ("Song", null) gives the key "Song|null". Only
        // hits are stored, so a miss repeats every step next time.
        val chaveCache = "$titulo|$canal"
        cache[chaveCache]?.let { return Resultado(it, "id (cache)") }

        // Null parts are dropped, and both null gives an empty query that is still sent to every
        // step.
        val consulta = listOfNotNull(titulo, canal).joinToString(" ")
        val falhas = mutableListOf<String>()

        if (apiKey.isNotBlank()) {
            val r = runCatching { api(consulta, apiKey) }
            r.getOrNull()?.let { cache[chaveCache] = it; return Resultado(it, "id pela API") }
            // A step that returned null without throwing gets the fixed text. Exception messages
            // are cut to 40 chars to keep the diagnostic short.
            falhas += "api(${r.exceptionOrNull()?.message?.take(40) ?: "vazio"})"
        }

        val innertube = runCatching { innertube(consulta) }
        innertube.getOrNull()?.let { cache[chaveCache] = it; return Resultado(it, "id pela busca interna") }
        falhas += "interna(${innertube.exceptionOrNull()?.message?.take(40) ?: "sem vídeo"})"

        // Desktop is tried first, then mobile. The mobile page carries the id in \x22-escaped
        // JSON, which ID_NA_PAGINA also accepts.
        for ((nome, host, ua) in listOf(
            Triple("site", "www.youtube.com", UA_PC),
            Triple("m.site", "m.youtube.com", UA_CEL),
        )) {
            val r = runCatching { pagina(host, ua, consulta) }
            r.getOrNull()?.let { cache[chaveCache] = it; return Resultado(it, "id pela busca ($nome)") }
            falhas += "$nome(${r.exceptionOrNull()?.message?.take(40) ?: "sem vídeo"})"
        }

        // Espelhos públicos do YouTube (Invidious/Piped).
        val espelho = runCatching { espelhos(consulta) }
        espelho.getOrNull()?.let { cache[chaveCache] = it; return Resultado(it, "id por espelho") }
        // espelhos catches each mirror's failure itself, so this text is normally "sem vídeo"
        // rather than an error message.
        falhas += "espelhos(${espelho.exceptionOrNull()?.message?.take(30) ?: "sem vídeo"})"

        // Sem id: diagnóstico com a falha de cada passo.
        return Resultado(null, "id não achado: " + falhas.joinToString(" "))
    }

    /**
     * REST de espelhos públicos: Invidious e depois Piped. Devolve o 1º videoId não-vazio;
     * a falha de um espelho vira null.
     */
    private suspend fun espelhos(q: String): String? = withContext(Dispatchers.IO) {
        // Form encoding turns spaces into '+', e.g. "a b" becomes "a+b".
        val g = URLEncoder.encode(q, "UTF-8")
        // Invidious (nadeko): devolve [{videoId,...}] e já filtra type=video server-side.
        runCatching {
            client.newCall(Request.Builder().url("https://inv.nadeko.net/api/v1/search?q=$g&type=video&fields=videoId")
                .header("User-Agent", UA_PC).build()).execute().use {
                // A non-2xx reply gives null instead of throwing, so Piped is still tried.
                if (!it.isSuccessful) null
                else JSONArray(it.body!!.string()).optJSONObject(0)?.optString("videoId")?.takeIf { s -> s.isNotBlank() }
            }
        }.getOrNull()?.let { return@withContext it }
        // Piped: {items:[{url:"/watch?v=…"}]}.
        runCatching {
            client.newCall(Request.Builder().url("https://pipedapi.kavin.rocks/search?q=$g&filter=videos")
                .header("User-Agent", UA_PC).build()).execute().use {
                if (!it.isSuccessful) return@use null
                val items = JSONObject(it.body!!.string()).optJSONArray("items") ?: return@use null
                // optString returns "" for a missing key, and "" fails ID_NO_LINK below, so that
                // case also ends as null.
                val url = items.optJSONObject(0)?.optString("url") ?: return@use null
                ID_NO_LINK.find(url)?.groupValues?.get(1)
            }
        }.getOrNull()
    }

    /**
     * Busca via endpoint interno do YouTube com UA de Chrome — POST JSON, sem chave de API.
     */
    private suspend fun innertube(q: String): String? = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("context", JSONObject().put("client",
                JSONObject().put("clientName", "WEB").put("clientVersion", "2.20241120.01.00")
                    .put("hl", "pt").put("gl", "BR")))
            .put("query", q)
            .put("params", "EgIQAQ==")
        val req = Request.Builder()
            .url("https://www.youtube.com/youtubei/v1/search?prettyPrint=false")
            .header("User-Agent", UA_PC)
            .header("Origin", "https://www.youtube.com")
            .header("X-YouTube-Client-Name", "1")
            .header("X-YouTube-Client-Version", "2.20241120.01.00")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            // The first videoId anywhere in the body wins, in document order. Non-2xx throws, so
            // the HTTP code shows in the diagnostic.
            ID_NA_PAGINA.find(r.body?.string().orEmpty())?.groupValues?.get(1)
        }
    }

    private suspend fun api(q: String, key: String): String? = withContext(Dispatchers.IO) {
        val url = "https://www.googleapis.com/youtube/v3/search" +
            "?part=id&type=video&maxResults=1" +
            "&q=${URLEncoder.encode(q, "UTF-8")}" +
            "&key=${URLEncoder.encode(key, "UTF-8")}"
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // A missing "videoId" comes back as "" from optString. takeIf turns it into null,
            // which achar reports as "vazio".
            resp.body!!.string()
                .let { JSONObject(it).optJSONArray("items") }
                ?.optJSONObject(0)?.optJSONObject("id")?.optString("videoId")
                ?.takeIf { it.isNotBlank() }
        }
    }

    /** /results entrega o videoId no HTML. */
    private suspend fun pagina(host: String, ua: String, q: String): String? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://$host/results?search_query=${URLEncoder.encode(q, "UTF-8")}&hl=pt-BR&gl=BR")
            .header("User-Agent", ua)
            .header("Accept-Language", "pt-BR,pt;q=0.9")
            // Cookies de consentimento.
            .header("Cookie", "CONSENT=YES+1; SOCS=CAI")
            .build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            // The same pattern as the internal search covers both the plain HTML and the escaped
            // mobile JSON.
            ID_NA_PAGINA.find(r.body?.string().orEmpty())?.groupValues?.get(1)
        }
    }

    /**
     * Capa quadrada derivada da thumb do vídeo: usa a maxres se ela existir; senão recorta
     * a hq na faixa (0, 45, 480, 270).
     */
    suspend fun thumbQuadrada(id: String): String {
        val maxres = "https://i.ytimg.com/vi/$id/maxresdefault.jpg"
        // The maxres URL is checked first. hqdefault is used only when that check fails, together
        // with the crop rectangle given.
        return if (GameArt.existe(maxres)) GameArt.quadrado(maxres)
        else GameArt.quadrado("https://i.ytimg.com/vi/$id/hqdefault.jpg", intArrayOf(0, 45, 480, 270))
    }

    fun watch(id: String) = "https://www.youtube.com/watch?v=$id"
}
