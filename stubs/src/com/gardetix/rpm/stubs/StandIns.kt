// Stand-in (só testes): o proxy https local que faz as vezes de TODOS os servidores que o app chama.
package com.gardetix.rpm.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.text.Normalizer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Os stand-ins: um MockWebServer em 127.0.0.1:`https.proxyPort` (padrão 18443) que atende o CONNECT do proxy
 * https da JVM, abre TLS com o certificado `standin.leaf` e encaminha cada pedido pelo cabeçalho Host. O código do
 * app não muda: as URLs fixas dele chegam aqui pelas flags de proxy do surefire. Os dados vêm de
 * `stubs/standins.json` (no class path); o estado fica em memória e volta ao do arquivo com [reset].
 * Funciona dentro e fora do sandbox do Robolectric.
 *
 * Superfície para testes e o launcher:
 * - [start]: idempotente. Também instala o provedor "AndroidKeyStore" em memória ([ChaveiroAndroid]). Se a porta está com os stand-ins de outro class loader (outro sandbox do Robolectric),
 *   pede que eles parem e assume a porta, para que o estado lido/escrito pelo teste seja o que responde; se a
 *   porta segue ocupada (outro processo), só avisa e usa o que já está nela.
 * - [reset]: todo o estado volta ao do arquivo de dados (também limpa [falhar], [uploads] e [requests]).
 * - [TOKEN], [USER_ID], [USERNAME]: a conta principal do Discord (a 1ª de `discord.contas`).
 * - [falhar]: hosts (ex.: "freeimage.host", "graphql.anilist.co", "i.ytimg.com") que respondem HTTP 500 a tudo.
 * - [uploads]: o que freeimage.host, catbox.moe e 0x0.st receberam ([Upload]: host, fileName, bytes, url);
 *   o GET da url devolve os bytes.
 * - [requests]: "MÉTODO host caminho?query" de cada pedido que passou pelo túnel, em ordem (pode limpar).
 * - [discord] ([Discord]): `contas` (token → [Discord.Conta]), `presenca(userIdOuToken)` (a última presença
 *   recebida no gateway: {since, activities, status, afk}), `exigirCaptcha`, `apps(token)`, `assets`
 *   (imagens subidas como asset de aplicação), `novoId()`, `derrubar()` (queda das conexões do gateway).
 * - [roblox] ([Roblox]): `COOKIE` (sessão conhecida), `USER_ID`, `jogoAtual` (placeId ou null), `online`.
 * - [midia] ([Midia]): `chaveYouTube` (a chave válida da Data API v3).
 * - [updates] ([Updates]): `codigo` e `versao` que o versao.json publica (o app instalado é 1 / "1.0").
 *
 * Dados (standins.json): contas do Discord gardetix@example.com / senha-certa-123 (principal, sem 2FA),
 * bia@example.com / senha-da-bia-456 (2FA: totp 123456, backup abcd1234, sms 654321 depois do envio ao
 * +55*******4321) e caio@example.com / senha-do-caio-789
 * (pede captcha); catálogo detectable (Minecraft, Genshin Impact, Roblox, "Jogo Sem Ícone"); anime (Attack on Titan
 * em todas as fontes, Frieren só Jikan/Kitsu, "Boku no Kokoro no Yabai Yatsu" só Kitsu); músicas (Queen - Bohemian
 * Rhapsody em todas, Tom Jobim - Garota de Ipanema só Deezer); jogos (Hollow Knight e Silksong na Steam com capa
 * vertical, Stardew Valley na Steam só com header, Tetris só na Wikipedia, Pokémon GO e Subway Surfers na Play);
 * vídeos ("Lofi para estudar"/Canal Calmo em todas as fontes, com maxres; "Receita de pão de queijo"/Cozinha da Vó
 * a partir do m.youtube.com; "Speedrun Celeste 100%"/RunBR só no Piped); Roblox (gardetix_rbx jogando Adopt Me!;
 * também Jailbreak e "Torre Secreta", cujo nome a API de jogos esconde).
 */
object StandIns {
    private const val PORTA_PADRAO = 18443
    private const val PARAR = "standin.parar"

    private val dados = JSONObject(arquivo("standins.json"))

    val discord = Discord(dados.getJSONObject("discord"))
    val roblox = Roblox(dados.getJSONObject("roblox"))
    val midia = Midia(dados)
    val updates = Updates(dados.getJSONObject("updates"))

    private val principal = dados.getJSONObject("discord").getJSONArray("contas").getJSONObject(0)
    val TOKEN: String = principal.getString("token")
    val USER_ID: String = principal.getString("id")
    val USERNAME: String = principal.getString("username")

    /** Hosts que respondem HTTP 500 a qualquer pedido. */
    val falhar: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Um arquivo recebido por um host de imagens. */
    class Upload(val host: String, val fileName: String, val bytes: ByteArray, val url: String)

    val uploads: MutableList<Upload> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile private var servidor: MockWebServer? = null

    init { reset() }

    fun reset() {
        falhar.clear(); uploads.clear(); requests.clear()
        discord.reset(); roblox.reset(); updates.reset()
    }

    @Synchronized
    fun start() {
        ChaveiroAndroid.instalar()
        if (servidor != null) return
        val porta = System.getProperty("https.proxyPort")?.toIntOrNull() ?: PORTA_PADRAO
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.leaf") ?: "target/certs/leaf.p12").use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        for (tentativa in 0..30) {
            val s = MockWebServer().apply {
                useHttps(ctx.socketFactory, true)
                protocols = listOf(Protocol.HTTP_1_1) // cada pedido do túnel traz o Host
                dispatcher = Roteador
            }
            try {
                s.start(InetAddress.getByName("127.0.0.1"), porta)
                servidor = s
                return
            } catch (e: IOException) {
                // a porta está com os stand-ins de outro class loader: pede que parem e tenta de novo
                if (tentativa == 0) pedirParada(porta)
                Thread.sleep(100)
            }
        }
        println("StandIns: porta $porta ocupada por outro processo; usando o servidor que já está nela")
    }

    private fun pedirParada(porta: Int) = runCatching {
        Socket("127.0.0.1", porta).use { s ->
            s.soTimeout = 3000
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: $PARAR\r\n\r\n".toByteArray())
            s.getInputStream().read()
        }
    }

    private object Roteador : Dispatcher() {
        // o MockWebServer decide abrir TLS no túnel pelo peek(), antes de despachar o CONNECT
        override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders()
            val r = Req(request)
            if (r.host == PARAR) {
                val s = servidor
                servidor = null
                Thread { runCatching { s?.shutdown() } }.start()
                return MockResponse()
            }
            requests += "${r.metodo} ${r.host} ${request.path}"
            val resp = if (r.host in falhar) json(JSONObject().put("message", "500: falha simulada"), 500) else runCatching {
                discord.atender(r) ?: roblox.atender(r) ?: midia.atender(r) ?: receberUpload(r) ?: updates.atender(r)
                    ?: servirImagem(r)
            }.getOrElse { json(JSONObject().put("message", "400: ${it.message}"), 400) }
            // resposta a HEAD sem corpo (senão a conexão reaproveitada lê lixo), com o tamanho que o GET teria
            if (r.metodo == "HEAD") resp.getBody()?.size.let { n -> resp.setBody(Buffer()).setHeader("Content-Length", n ?: 0) }
            return resp.setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        }
    }

    // ---------------- hosts de imagem ----------------

    /** Os bytes da imagem nessa URL (sem query), se algum stand-in a conhece; um PNG gerado para as do catálogo. */
    fun imagemDe(url: String): ByteArray? {
        val u = url.substringBefore('?').let { if (it.startsWith("https://play-lh.")) it.substringBefore('=') else it }
        synchronized(uploads) { uploads.firstOrNull { it.url == u } }?.let { return it.bytes }
        discord.assetDe(u)?.let { return it }
        return if (discord.imagem(u) || roblox.imagem(u) || midia.imagem(u)) png(u) else null
    }

    /** GET/HEAD em cdn.discordapp.com, i.ytimg.com, tr.rbxcdn.com, play-lh, steamstatic, wsrv.nl e nos uploads. */
    private fun servirImagem(r: Req): MockResponse {
        if (r.metodo != "GET" && r.metodo != "HEAD") return naoAchado()
        val alvo = if (r.host == "wsrv.nl") r.q("url")?.let { "https://" + it.removePrefix("https://") } else "https://${r.host}${r.url.encodedPath}"
        val bytes = alvo?.let { imagemDe(it) } ?: return naoAchado()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }

    /** Um PNG 2×2 de uma cor tirada da semente. */
    fun png(semente: String): ByteArray {
        val cor = hash(semente, 6).toInt(16)
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        fun chunk(tipo: String, d: ByteArray) {
            val td = tipo.toByteArray() + d
            out.writeInt(d.size); out.write(td); out.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put(8).put(2).put(0).put(0).put(0).array())
        val px = byteArrayOf((cor shr 16).toByte(), (cor shr 8).toByte(), cor.toByte())
        val linha = byteArrayOf(0) + px + px
        val z = Deflater().run { setInput(linha + linha); finish(); val b = ByteArray(128); val n = deflate(b); end(); b.copyOf(n) }
        chunk("IDAT", z)
        chunk("IEND", ByteArray(0))
        return bos.toByteArray()
    }

    // ---------------- freeimage.host, catbox.moe, 0x0.st ----------------

    private fun receberUpload(r: Req): MockResponse? {
        if (r.metodo != "POST") return null
        val campo = when ("${r.host}${r.caminho}") {
            "freeimage.host/api/1/upload" -> "source"
            "catbox.moe/user/api.php" -> "fileToUpload"
            "0x0.st/" -> "file"
            else -> return null
        }
        val partes = multipart(r)
        if (r.host == "catbox.moe" && partes["reqtype"]?.second?.let { String(it) } != "fileupload") return texto("Invalid reqtype", 412)
        val (nome, bytes) = partes[campo]?.takeIf { it.second.isNotEmpty() } ?: return texto("No file", 400)
        val id = hash("${r.host}${uploads.size}${bytes.contentHashCode()}", 8)
        val ext = nome?.substringAfterLast('.', "png") ?: "png"
        val url = when (r.host) {
            "freeimage.host" -> "https://freeimage.host/i/$id.$ext"
            else -> "https://${r.host}/$id.$ext"
        }
        uploads += Upload(r.host, nome.orEmpty(), bytes, url)
        return if (r.host != "freeimage.host") texto("$url\n") else json(JSONObject().put("status_code", 200).put("status_txt", "OK")
            .put("image", JSONObject().put("name", id).put("filename", "$id.$ext").put("size", bytes.size).put("url", url)))
    }

    /** Campo → (nome do arquivo, bytes) de um corpo multipart/form-data. */
    private fun multipart(r: Req): Map<String, Pair<String?, ByteArray>> {
        val limite = Regex("boundary=\"?([^\";]+)").find(r.h("Content-Type").orEmpty())?.groupValues?.get(1) ?: return emptyMap()
        val out = mutableMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(Buffer().write(r.corpo), limite).use { mr ->
            while (true) {
                val p = mr.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val nome = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                out[nome] = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) to p.body.readByteArray()
            }
        }
        return out
    }

    // ---------------- app-updates.example ----------------

    /**
     * O site de atualizações: versao.json (com [codigo]/[versao] daqui, que partem das propriedades
     * standin.updates.codigo/versao, se dadas) e novidades.json.
     */
    class Updates internal constructor(private val d: JSONObject) {
        @Volatile var codigo: Long = 0
        @Volatile var versao: String = ""

        internal fun reset() {
            codigo = System.getProperty("standin.updates.codigo")?.toLongOrNull() ?: d.getJSONObject("versao").getLong("codigo")
            versao = System.getProperty("standin.updates.versao") ?: d.getJSONObject("versao").getString("versao")
        }

        internal fun atender(r: Req): MockResponse? = if (r.host != "app-updates.example") null else when {
            r.metodo != "GET" -> naoAchado()
            r.caminho == "/versao.json" -> json(JSONObject(d.getJSONObject("versao").toString()).put("codigo", codigo).put("versao", versao))
            r.caminho == "/novidades.json" -> json(d.getJSONArray("novidades"))
            else -> naoAchado()
        }
    }

    private fun arquivo(nome: String) = javaClass.classLoader!!.getResource("stubs/$nome")!!.readText()
}

// ---------------- peças comuns dos stand-ins ----------------

/** Um pedido que passou pelo túnel. */
internal class Req(private val r: RecordedRequest) {
    val host = r.getHeader("Host").orEmpty().substringBefore(':')
    val metodo = r.method.orEmpty()
    val url: HttpUrl = "https://${host.ifEmpty { "localhost" }}${r.path ?: "/"}".toHttpUrl()
    val caminho: String = url.encodedPath
    val corpo: ByteArray = r.body.readByteArray()
    val json: JSONObject by lazy { JSONObject(String(corpo)) }
    fun q(nome: String): String? = url.queryParameter(nome)
    fun h(nome: String): String? = r.getHeader(nome)
}

internal fun json(v: Any, codigo: Int = 200): MockResponse = MockResponse().setResponseCode(codigo)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(v.toString())

internal fun texto(s: String, codigo: Int = 200, tipo: String = "text/plain; charset=utf-8"): MockResponse =
    MockResponse().setResponseCode(codigo).setHeader("Content-Type", tipo).setBody(s)

internal fun naoAchado() = json(JSONObject().put("message", "404: Not Found").put("code", 0), 404)

internal fun JSONArray?.objetos(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

internal fun JSONArray?.textos(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** O valor de texto da chave, ou null se ausente ou JSON null. */
internal fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k)

/** Hex estável (SHA-256) de um texto, com n dígitos. */
internal fun hash(s: String, n: Int = 32) =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(n)

/** As palavras (2+ letras, sem acento, minúsculas) de um texto. */
internal fun termos(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "").lowercase()
    .split(Regex("[^a-z0-9]+")).filter { it.length > 1 }.toSet()

/** A busca casa com a entrada se todas as palavras da busca estão nos nomes, ou um nome inteiro está na busca. */
internal fun casa(busca: String, nomes: List<String>): Boolean {
    val q = termos(busca)
    if (q.isEmpty()) return false
    return nomes.flatMap { termos(it) }.containsAll(q) || nomes.any { n -> termos(n).let { it.isNotEmpty() && q.containsAll(it) } }
}
