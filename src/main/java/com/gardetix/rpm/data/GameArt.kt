package com.gardetix.rpm.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Busca a arte de um jogo sem depender só do catálogo do Discord. Prioridade de fontes:
 *  1. ícone oficial do Discord;
 *  2. ícone da Play Store — og:image da ficha (jogos mobile);
 *  3. capa da Steam — via busca da loja, pelo nome do jogo;
 *  4. capa/imagem da Wikipedia, como último recurso.
 * As capas da Steam, da Wikipedia e as imagens fixas passam pelo wsrv.nl para virar
 * quadradas (1000px pro Discord, 160px pra lista). As buscas são cacheadas em memória.
 */
object GameArt {

    val client = OkHttpClient()

    /** User-Agent que identifica o app (Wikipedia e checagem das capas). */
    const val UA = "RPM/1.0 (Rich Presence Mobile; https://rpm.example)"

    private val steamCache = mutableMapOf<String, String?>()
    private val wikiCache = mutableMapOf<String, String?>()
    private val playCache = mutableMapOf<String, String?>()

    /** O `og:image` da ficha de app na Play Store é o ícone. */
    private val OG_IMAGE =
        Regex("""<meta[^>]+property="og:image"[^>]+content="(https://play-lh\.googleusercontent\.com/[^"=]+)""")

    /** Minúsculas, sem pontuação e com espaços colapsados — pra comparar títulos. */
    private fun normaliza(s: String) =
        s.lowercase().replace(Regex("[^a-z0-9 ]"), "").replace(Regex(" +"), " ").trim()

    /**
     * Descobre o appId na Steam pelo nome do jogo, via a busca da loja — devolve o
     * id que bate com o título exatamente (normalizado) e, não havendo, o primeiro que
     * COMEÇA com ele. Tolerante a falha: sem rede, sem casamento, vira `null`.
     */
    suspend fun steamAppId(nome: String): String? {
        // Null results are cached too, so `in` separates "looked up, nothing found" from "never
        // looked up". A network failure also stores null, and that name is not searched again
        // while the object lives.
        if (nome in steamCache) return steamCache[nome]
        val id = withContext(Dispatchers.IO) {
            runCatching {
                val q = URLEncoder.encode(nome, "UTF-8")
                val req = Request.Builder()
                    .url("https://steamcommunity.com/actions/SearchApps/$q")
                    .header("User-Agent", "Mozilla/5.0")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching null
                    // An empty or missing body makes JSONArray throw. runCatching turns that into
                    // a null result.
                    val arr = JSONArray(resp.body?.string() ?: "")
                    val alvo = normaliza(nome)
                    var stem: String? = null
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val nameN = normaliza(o.optString("name"))
                        // An exact normalized title wins at once, even if an earlier entry matched
                        // only by prefix.
                        if (nameN == alvo) return@runCatching o.getString("appid")
                        // Only the first prefix match is kept. For example, "portal" takes "portal
                        // 2" only when no entry normalizes to exactly "portal".
                        if (stem == null && nameN.startsWith(alvo)) stem = o.getString("appid")
                    }
                    stem
                }
            }.getOrNull()
        }
        steamCache[nome] = id
        return id
    }

    /**
     * URL da capa/imagem do jogo na Wikipedia — pega a imagem de destaque
     * (thumbnail) do artigo que melhor casa com o nome. Tolerante a falha: sem
     * artigo ou imagem, vira `null`.
     * `busca` (preset curado) substitui o nome cru como primeiro termo e como chave do cache.
     */
    suspend fun wikipedia(nome: String, busca: String? = null): String? {
        val key = busca ?: nome
        // The key is the curated term when one is given, so two names that share a `busca` share
        // one cached result, null included.
        if (key in wikiCache) return wikiCache[key]
        // tenta o termo curado, depois o nome com sufixos de jogo e, por último, o nome cru
        var url: String? = null
        // distinct() drops repeated terms. With no `busca`, "Hades" tries "Hades video game", then
        // "Hades game", then "Hades", and stops at the first hit.
        for (termo in listOfNotNull(busca, "$nome video game", "$nome game", nome).distinct()) {
            url = wikiBusca(termo)
            if (url != null) break
        }
        wikiCache[key] = url
        return url
    }

    /** Uma busca na Wikipedia, pega a miniatura do melhor resultado. */
    private suspend fun wikiBusca(termo: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val q = URLEncoder.encode(termo, "UTF-8")
            val req = Request.Builder()
                .url(
                    "https://en.wikipedia.org/w/api.php?action=query&format=json&formatversion=2" +
                        "&generator=search&gsrsearch=$q&gsrlimit=1" +
                        "&prop=pageimages&piprop=thumbnail&pithumbsize=600&pilicense=any"
                )
                .header("User-Agent", UA)
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                // A blank or malformed body throws inside runCatching and yields null.
                val pages = JSONObject(resp.body?.string() ?: "").optJSONObject("query")?.optJSONArray("pages")
                // gsrlimit=1 means only the top search hit is checked. If it has no thumbnail,
                // this term gives null.
                val page = pages?.optJSONObject(0) ?: return@runCatching null
                page.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /**
     * Vira a imagem quadrada (1000px, contain sobre fundo escuro) pelo wsrv.nl.
     * Com `crop` (cx, cy, cw, ch), o wsrv.nl recorta essa área antes de redimensionar.
     */
    fun quadrado(url: String, crop: IntArray? = null): String {
        // The scheme is stripped and the rest is percent-encoded, so the source URL travels as a
        // single `url` query value.
        val limpa = url.removePrefix("https://").removePrefix("http://")
        // When given, crop must have at least four entries: x, y, width, height.
        val recorte = crop?.let { "&cx=${it[0]}&cy=${it[1]}&cw=${it[2]}&ch=${it[3]}" } ?: ""
        return "https://wsrv.nl/?url=${URLEncoder.encode(limpa, "UTF-8")}$recorte" +
            "&w=1000&h=1000&fit=contain&cbg=0B0A0C&output=png"
    }

    /**
     * Devolve uma CÓPIA da imagem já reduzida (320×180, webp) pras miniaturas da
     * biblioteca — fit=cover descarta as bordas pelo próprio wsrv.nl, então
     * o celular não baixa a original.
     */
    @Throws(UnsupportedEncodingException::class)
    fun miniatura(url: String): String {
        val limpa = url.removePrefix("https://").removePrefix("http://")
        return "https://wsrv.nl/?url=${URLEncoder.encode(limpa, "UTF-8")}" +
            "&w=320&h=180&fit=cover&output=webp"
    }

    /** Capa 600×900 da Steam (vertical). Pode não existir pra todo jogo. */
    fun steamBox(appId: String) =
        "https://cdn.cloudflare.steamstatic.com/steam/apps/$appId/library_600x900.jpg"

    /** Banner horizontal da Steam: serve de fallback. */
    fun steamHeader(appId: String) =
        "https://cdn.cloudflare.steamstatic.com/steam/apps/$appId/header.jpg"

    /** Confere se a URL responde (a capa vertical da Steam nem sempre existe). */
    suspend fun existe(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).head().header("User-Agent", UA).build()
            // HEAD fetches only the status. Any non-2xx status or exception counts as missing.
            client.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** Monta a URL do wsrv.nl pra um quadrado de `lado` px, em cover ou contain. */
    private fun wsrv(url: String, lado: Int, fit: String): String {
        val limpa = url.removePrefix("https://").removePrefix("http://")
        // Any `fit` other than "cover" falls back to contain on the dark background.
        val enquadre = if (fit == "cover") "&fit=cover&a=attention" else "&fit=contain&cbg=0B0A0C"
        return "https://wsrv.nl/?url=${URLEncoder.encode(limpa, "UTF-8")}&w=$lado&h=$lado$enquadre&output=png"
    }

    /** Gera a capa pra uma imagem RETRATO: cover centraliza e corta as bordas. */
    private fun retrato(url: String, fonte: String) =
        Capa(wsrv(url, 1000, "cover"), wsrv(url, 160, "cover"), fonte)

    /** Gera a capa pra uma PAISAGEM: contain mantém TODA a imagem + preenchimento escuro nas laterais. */
    private fun paisagem(url: String, fonte: String) =
        Capa(wsrv(url, 1000, "contain"), wsrv(url, 160, "contain"), fonte)

    /** Imagem quadrada de 1000px, preenchendo o quadrado (cover). */
    fun preencher(url: String) = wsrv(url, 1000, "cover")

    /** Capa a partir da sua própria imagem: paisagem, contain+preenche, mantém TUDO. */
    fun personalizada(url: String): Capa = paisagem(url, "sua imagem")

    /**
     * Ícone oficial de um app mobile: abre a ficha na Play Store e lê o `og:image`.
     * A URL vem sem o sufixo de tamanho, então quem usa acrescenta `=s1000`/`=s160`.
     * Cacheado em memória (null = não achou). Tolerante a falha: sem rede, null.
     */
    suspend fun playIcon(pkg: String): String? {
        if (pkg in playCache) return playCache[pkg]
        val achado = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url("https://play.google.com/store/apps/details?id=$pkg&hl=pt_BR")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching null
                    // The capture stops before '=', so any size suffix on the page is left out and
                    // callers can append their own, as in `=s1000`.
                    OG_IMAGE.find(resp.body?.string().orEmpty())?.groupValues?.get(1)
                }
            }.getOrNull()
        }
        playCache[pkg] = achado
        return achado
    }

    /** Capa resolvida em dois formatos: 1000px pro Discord e 160px pra lista. */
    data class Capa(val discord: String, val lista: String, val fonte: String)

    /**
     * Descobre a melhor arte pra um jogo: imagem fixa do preset → ícone oficial do
     * Discord → ícone da Play Store (mobile) → capa da Steam por nome → capa da
     * Wikipedia. Null = nada.
     */
    suspend fun capa(context: Context, p: Preset): Capa? {
        // A fixed preset image skips every remote lookup.
        p.imageUrl?.let { return paisagem(it, "imagem fixa") }

        // 1) Discord — usa o termo de BUSCA curado, o nome principal e o nome sem
        //    "Marvel's ", porque o catálogo casa pelo nome.
        val nomesDiscord = listOfNotNull(p.search, p.name, p.name.removePrefix("Marvel's ").takeIf { it != p.name })
            .distinct()
        // pede o ícone em 1024px pro Discord; a versão da lista usa o mesmo ícone em 160px.
        DiscordCatalog.icone(context, nomesDiscord, 1024)?.let {
            // The list size comes from rewriting "size=1024" in the URL. If that text is absent,
            // both fields hold the same URL.
            return Capa(it, it.replace("size=1024", "size=160"), "ícone oficial (Discord)")
        }
        // 2) Play — arte quadrada oficial dos apps mobile.
        p.packageName?.let { pkg ->
            playIcon(pkg)?.let { return Capa("${it}=s1000", "${it}=s160", "ícone da Play Store") }
        }
        // 3) Steam — descobre o appId pelo nome.
        if (p.steam) {
            // The lookup uses `searchName`, not `search`, so it shares cache entries with any
            // other caller using the same name.
            steamAppId(p.searchName)?.let { appId ->
                val box = steamBox(appId)
                // capa VERTICAL da Steam se existir (vira retrato); sem ela, o banner horizontal (vira paisagem)
                return if (existe(box)) retrato(box, "capa da Steam") else paisagem(steamHeader(appId), "capa da Steam")
            }
        }
        // 4) Wikipedia — último recurso; vira RETRATO (centraliza o miolo, como a Steam).
        return wikipedia(p.searchName, p.wiki)?.let { retrato(it, "capa da Wikipedia") }
    }
}
