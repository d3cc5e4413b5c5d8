// Stand-in (só testes): as fontes de capas e ids que o app consulta — AniList, Jikan, Kitsu (anime); iTunes, Deezer
// (música); Steam, Wikipedia, Play Store (jogos); YouTube, a Data API e os espelhos Invidious/Piped (vídeos) — e quais
// imagens desses catálogos existem (para i.ytimg.com, steamstatic, play-lh e wsrv.nl).
package com.gardetix.rpm.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cada fonte busca no catálogo do arquivo de dados pelas palavras do pedido ([casa]); uma entrada com "fontes"
 * só é conhecida pelos hosts listados, para que um teste veja a ordem de queda entre as fontes.
 */
class Midia internal constructor(d: JSONObject) {
    private val animes = d.getJSONArray("anime").objetos()
    private val musicas = d.getJSONArray("musicas").objetos()
    private val jogos = d.getJSONArray("jogos").objetos()
    private val videos = d.getJSONArray("videos").objetos()

    /** A chave válida da YouTube Data API v3. */
    val chaveYouTube: String = d.getString("chaveYouTube")

    private fun JSONObject.conhecidaPor(host: String) = optJSONArray("fontes")?.textos()?.contains(host) ?: true

    private fun List<JSONObject>.buscar(host: String, busca: String?, limite: Int?, nomes: (JSONObject) -> List<String>) =
        filter { it.conhecidaPor(host) && casa(busca.orEmpty(), nomes(it)) }.take(limite ?: 10)

    private fun nomesAnime(a: JSONObject) =
        listOfNotNull(a.s("english"), a.s("romaji"), a.s("native")) + a.optJSONArray("synonyms").textos()

    private fun nomesMusica(m: JSONObject) = listOf(m.getString("titulo"), "${m.getString("artista")} ${m.getString("titulo")}")
    private fun nomesVideo(v: JSONObject) = listOf(v.getString("titulo"), "${v.getString("titulo")} ${v.getString("canal")}")

    internal fun atender(r: Req): MockResponse? = when (r.host) {
        "graphql.anilist.co" -> if (r.metodo == "POST") anilist(r) else null
        "api.jikan.moe" -> if (r.caminho == "/v4/anime") jikan(r) else null
        "kitsu.io" -> if (r.caminho == "/api/edge/anime") kitsu(r) else null
        "itunes.apple.com" -> if (r.caminho == "/search") itunes(r) else null
        "api.deezer.com" -> if (r.caminho == "/search") deezer(r) else null
        "steamcommunity.com" -> if (r.caminho.startsWith("/actions/SearchApps/")) steam(r) else null
        "en.wikipedia.org" -> if (r.caminho == "/w/api.php") wikipedia(r) else null
        "play.google.com" -> if (r.caminho == "/store/apps/details") play(r) else null
        "www.googleapis.com" -> if (r.caminho == "/youtube/v3/search") dataApi(r) else null
        "www.youtube.com", "m.youtube.com" -> youtube(r)
        "inv.nadeko.net" -> if (r.caminho == "/api/v1/search") invidious(r) else null
        "pipedapi.kavin.rocks" -> if (r.caminho == "/search") piped(r) else null
        else -> null
    }

    // ---------------- anime ----------------

    private fun capaAnilist(a: JSONObject, tam: String) = "https://s4.anilist.co/file/anilistcdn/media/anime/cover/$tam/bx${a.getInt("id")}.png"
    private fun capaMal(a: JSONObject, sufixo: String) = "https://cdn.myanimelist.net/images/anime/${a.getInt("id") % 100}/${a.getInt("id")}$sufixo.jpg"
    private fun capaKitsu(a: JSONObject, tam: String) = "https://media.kitsu.app/anime/poster_images/${a.getInt("id")}/$tam.jpg"

    private fun anilist(r: Req): MockResponse {
        val s = r.json.optJSONObject("variables")?.optString("s")
        val porPagina = Regex("perPage:\\s*(\\d+)").find(r.json.optString("query"))?.groupValues?.get(1)?.toInt()
        // The same object shape comes back whatever fields the GraphQL query asks for, and only
        // perPage is read from the query text. AniList returns just the requested fields.
        val media = animes.buscar(r.host, s, porPagina, ::nomesAnime).map { a ->
            JSONObject().put("id", a.getInt("id"))
                .put("title", JSONObject().put("english", a.opt("english")).put("romaji", a.opt("romaji"))
                    .put("userPreferred", a.opt("romaji")).put("native", a.opt("native")))
                .put("synonyms", a.optJSONArray("synonyms") ?: JSONArray())
                .put("coverImage", JSONObject().put("extraLarge", capaAnilist(a, "large")).put("large", capaAnilist(a, "medium")))
                .put("siteUrl", "https://anilist.co/anime/${a.getInt("id")}")
                .put("episodes", a.opt("episodes"))
        }
        return json(JSONObject().put("data", JSONObject().put("Page", JSONObject().put("media", JSONArray(media)))))
    }

    private fun jikan(r: Req): MockResponse {
        val data = animes.buscar(r.host, r.q("q"), r.q("limit")?.toIntOrNull(), ::nomesAnime).map { a ->
            val titulos = JSONArray().put(JSONObject().put("type", "Default").put("title", a.getString("romaji")))
            a.s("english")?.let { titulos.put(JSONObject().put("type", "English").put("title", it)) }
            a.optJSONArray("synonyms").textos().forEach { titulos.put(JSONObject().put("type", "Synonym").put("title", it)) }
            JSONObject().put("mal_id", a.getInt("id")).put("url", "https://myanimelist.net/anime/${a.getInt("id")}")
                .put("images", JSONObject().put("jpg", JSONObject().put("image_url", capaMal(a, "")).put("large_image_url", capaMal(a, "l"))))
                .put("title", a.getString("romaji")).put("title_english", a.opt("english")).put("title_japanese", a.opt("native"))
                .put("titles", titulos).put("episodes", a.opt("episodes"))
        }
        // Pagination always claims a single page with no next page, where Jikan reports the real
        // page count for the search.
        return json(JSONObject().put("data", JSONArray(data))
            .put("pagination", JSONObject().put("last_visible_page", 1).put("has_next_page", false)))
    }

    private fun kitsu(r: Req): MockResponse {
        val data = animes.buscar(r.host, r.q("filter[text]"), r.q("page[limit]")?.toIntOrNull(), ::nomesAnime).map { a ->
            val titulos = JSONObject().put("en_jp", a.getString("romaji"))
            a.s("english")?.let { titulos.put("en", it) }
            a.s("native")?.let { titulos.put("ja_jp", it) }
            JSONObject().put("id", a.getInt("id").toString()).put("type", "anime").put("attributes", JSONObject()
                .put("canonicalTitle", a.s("english") ?: a.getString("romaji")).put("titles", titulos)
                .put("abbreviatedTitles", a.optJSONArray("synonyms") ?: JSONArray())
                .put("posterImage", JSONObject().put("large", capaKitsu(a, "large")).put("original", capaKitsu(a, "original")))
                .put("episodeCount", a.opt("episodes")))
        }
        // meta.count is the number of items returned, not the total number of matches Kitsu
        // reports.
        return json(JSONObject().put("data", JSONArray(data)).put("meta", JSONObject().put("count", data.size)))
    }

    // ---------------- música ----------------

    private fun capaItunes(m: JSONObject, tam: Int) =
        "https://is1-ssl.mzstatic.com/image/thumb/Music/v4/${hash(m.getString("id"), 8)}/cover.jpg/${tam}x${tam}bb.jpg"
    private fun capaDeezer(m: JSONObject) = "https://e-cdns-images.dzcdn.net/images/cover/${hash(m.getString("id"))}/1000x1000-000000-80-0-0.jpg"

    private fun itunes(r: Req): MockResponse {
        val achadas = musicas.buscar(r.host, r.q("term"), r.q("limit")?.toIntOrNull(), ::nomesMusica).map { m ->
            JSONObject().put("wrapperType", "track").put("kind", "song").put("trackId", m.getLong("id"))
                .put("artistName", m.getString("artista")).put("collectionName", m.getString("album"))
                .put("trackName", m.getString("titulo")).put("artworkUrl100", capaItunes(m, 100)).put("country", r.q("country") ?: "USA")
        }
        return json(JSONObject().put("resultCount", achadas.size).put("results", JSONArray(achadas)))
    }

    private fun deezer(r: Req): MockResponse {
        val achadas = musicas.buscar(r.host, r.q("q"), r.q("limit")?.toIntOrNull(), ::nomesMusica).map { m ->
            JSONObject().put("id", m.getLong("id")).put("type", "track").put("title", m.getString("titulo"))
                .put("artist", JSONObject().put("name", m.getString("artista")))
                .put("album", JSONObject().put("title", m.getString("album")).put("cover_xl", capaDeezer(m)))
        }
        // total equals the number of returned items rather than Deezer's count of all matches.
        return json(JSONObject().put("data", JSONArray(achadas)).put("total", achadas.size))
    }

    // ---------------- jogos ----------------

    private fun steamstatic(j: JSONObject, arquivo: String) = "https://cdn.cloudflare.steamstatic.com/steam/apps/${j.getLong("steam")}/$arquivo"
    private fun capaWiki(j: JSONObject) = "https://upload.wikimedia.org/wikipedia/en/${j.getString("wiki").replace(' ', '_')}.png"
    private fun iconePlay(j: JSONObject) = "https://play-lh.googleusercontent.com/${hash(j.getString("pacote"), 40)}"

    private fun steam(r: Req): MockResponse {
        // o app põe a busca no caminho com URLEncoder (espaço vira '+')
        val busca = r.url.pathSegments.last().replace('+', ' ')
        val achados = jogos.filter { it.has("steam") }.buscar(r.host, busca, 10) { listOf(it.getString("nome")) }.map { j ->
            JSONObject().put("appid", j.getLong("steam").toString()).put("name", j.getString("nome"))
                .put("icon", steamstatic(j, "capsule_sm_120.jpg")).put("logo", steamstatic(j, "capsule_231x87.jpg"))
        }
        return json(JSONArray(achados))
    }

    private fun wikipedia(r: Req): MockResponse {
        // A request without generator=search gets only batchcomplete, whatever else it asks for.
        if (r.q("generator") != "search") return json(JSONObject().put("batchcomplete", true))
        val lado = r.q("pithumbsize")?.toIntOrNull() ?: 50
        val paginas = jogos.filter { it.has("wiki") }.buscar(r.host, r.q("gsrsearch"), r.q("gsrlimit")?.toIntOrNull()) { listOf(it.getString("wiki")) }
            .mapIndexed { i, j ->
                JSONObject().put("pageid", hash(j.getString("wiki"), 6).toInt(16)).put("ns", 0).put("title", j.getString("wiki"))
                    .put("index", i + 1).put("thumbnail", JSONObject().put("source", capaWiki(j)).put("width", lado).put("height", lado * 4 / 3))
            }
        val o = JSONObject().put("batchcomplete", true)
        return json(if (paginas.isEmpty()) o else o.put("query", JSONObject().put("pages", JSONArray(paginas))))
    }

    private fun play(r: Req): MockResponse {
        val j = jogos.firstOrNull { it.s("pacote") != null && it.getString("pacote") == r.q("id") }
            ?: return texto("<!doctype html><title>Não encontrado</title>", 404, "text/html; charset=utf-8")
        return texto("<!doctype html><html><head><title>${j.getString("nome")} – Apps no Google Play</title>" +
            "<meta property=\"og:title\" content=\"${j.getString("nome")}\">" +
            "<meta property=\"og:image\" content=\"${iconePlay(j)}=w526-h296\"></head><body></body></html>", 200, "text/html; charset=utf-8")
    }

    // ---------------- vídeos ----------------

    private fun dataApi(r: Req): MockResponse {
        if (r.q("key") != chaveYouTube) return json(JSONObject().put("error", JSONObject().put("code", 400)
            .put("message", "API key not valid. Please pass a valid API key.")
            .put("errors", JSONArray().put(JSONObject().put("reason", "badRequest")))), 400)
        // Each item has only kind and id, with no snippet even when the request asks for
        // part=snippet, unlike the Data API.
        val itens = videos.buscar(r.host, r.q("q"), r.q("maxResults")?.toIntOrNull() ?: 5, ::nomesVideo).map { v ->
            JSONObject().put("kind", "youtube#searchResult").put("id", JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))
        }
        return json(JSONObject().put("kind", "youtube#searchListResponse").put("items", JSONArray(itens)))
    }

    /** O JSON de resultados do site (ytInitialData / resposta do youtubei): um videoRenderer por vídeo achado. */
    private fun resultados(host: String, busca: String?): JSONObject {
        val itens = videos.buscar(host, busca, 20, ::nomesVideo).map { v ->
            JSONObject().put("videoRenderer", JSONObject().put("videoId", v.getString("id"))
                .put("title", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", v.getString("titulo")))))
                .put("ownerText", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", v.getString("canal"))))))
        }
        return JSONObject().put("estimatedResults", itens.size.toString()).put("contents", JSONObject().put("sectionListRenderer",
            JSONObject().put("contents", JSONArray().put(JSONObject().put("itemSectionRenderer", JSONObject().put("contents", JSONArray(itens)))))))
    }

    private fun youtube(r: Req): MockResponse? = when {
        r.host == "www.youtube.com" && r.metodo == "POST" && r.caminho == "/youtubei/v1/search" ->
            json(resultados(r.host, r.json.optString("query")))
        r.metodo == "GET" && r.caminho == "/results" -> {
            val dados = resultados(r.host, r.q("search_query")).toString()
            // o site móvel traz o JSON numa string JS, com as aspas escapadas como \x22
            val script = if (r.host == "m.youtube.com") "var ytInitialData = '${dados.replace("\"", "\\x22")}';" else "var ytInitialData = $dados;"
            texto("<!DOCTYPE html><html><head><title>YouTube</title></head><body><script>$script</script></body></html>", 200, "text/html; charset=utf-8")
        }
        else -> null
    }

    private fun invidious(r: Req) = json(JSONArray(videos.buscar(r.host, r.q("q"), 20, ::nomesVideo).map { v ->
        if (r.q("fields") == "videoId") JSONObject().put("videoId", v.getString("id"))
        else JSONObject().put("type", "video").put("videoId", v.getString("id")).put("title", v.getString("titulo")).put("author", v.getString("canal"))
    }))

    private fun piped(r: Req) = json(JSONObject().put("items", JSONArray(videos.buscar(r.host, r.q("q"), 20, ::nomesVideo).map { v ->
        JSONObject().put("url", "/watch?v=${v.getString("id")}").put("type", "stream").put("title", v.getString("titulo"))
            .put("uploaderName", v.getString("canal")).put("thumbnail", "https://i.ytimg.com/vi/${v.getString("id")}/hqdefault.jpg")
    })).put("nextpage", JSONObject.NULL))

    // ---------------- imagens ----------------

    private val imagens: Set<String> = buildSet {
        for (a in animes) addAll(listOf(capaAnilist(a, "large"), capaAnilist(a, "medium"), capaMal(a, ""), capaMal(a, "l"),
            capaKitsu(a, "large"), capaKitsu(a, "original")))
        for (m in musicas) addAll(listOf(capaItunes(m, 100), capaItunes(m, 1000), capaDeezer(m)))
        for (j in jogos) {
            if (j.has("steam")) {
                add(steamstatic(j, "header.jpg"))
                if (j.optBoolean("capaVertical")) add(steamstatic(j, "library_600x900.jpg"))
            }
            if (j.has("wiki")) add(capaWiki(j))
            if (j.has("pacote")) add(iconePlay(j))
        }
        for (v in videos) {
            add("https://i.ytimg.com/vi/${v.getString("id")}/hqdefault.jpg")
            if (v.optBoolean("maxres")) add("https://i.ytimg.com/vi/${v.getString("id")}/maxresdefault.jpg")
        }
    }

    /** Essa URL (sem query) é uma imagem de algum catálogo? */
    internal fun imagem(u: String) = u in imagens
}
