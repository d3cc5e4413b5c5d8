package com.gardetix.rpm.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.gardetix.rpm.MainActivity
import com.gardetix.rpm.R
import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.MediaReader
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.RobloxApi
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.gateway.DiscordGateway
import com.gardetix.rpm.gateway.RpcActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

/**
 * Serviço em primeiro plano que mantém a presença no Discord. Cada Intent traz o modo na action
 * (manual, automático, mídia ou Roblox); o modo novo substitui o anterior e o gateway é o mesmo
 * enquanto o serviço vive.
 */
class PresenceService : Service() {

    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var gw: DiscordGateway? = null
    private var laco: Job? = null
    /** O status que fica depois que o serviço para (o aviso de uma sessão do Roblox expirada). */
    @Volatile private var statusAoParar = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CANAL, "Presença", NotificationManager.IMPORTANCE_LOW))
        // A notificação acompanha o status.
        escopo.launch { _status.collect { nm.notify(NOTIFICACAO, notificacao(it)) } }
    }

    private fun notificacao(texto: String): Notification {
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_rpm)
            .setContentTitle("RPM")
            .setContentText(texto)
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICACAO, notificacao(_status.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val acao = intent?.action
        _running.value = true
        _auto.value = acao == ACAO_AUTO
        _media.value = acao == ACAO_MIDIA
        _roblox.value = acao == ACAO_ROBLOX
        _detected.value = null
        _imageError.value = null
        _mediaDiag.value = null
        _autoDiag.value = emptyList()
        laco?.cancel()
        laco = null

        val token = TokenStore(this).get()
        if (token == null) {
            // Sem token não há o que conectar.
            _status.value = "Sem token. Entre de novo."
            return START_NOT_STICKY
        }
        val g = gw ?: DiscordGateway(token) { _status.value = it }.also { gw = it }
        // Um modo com laço começa limpo; o laço mostra o que achar.
        if (acao in listOf(ACAO_AUTO, ACAO_MIDIA, ACAO_ROBLOX)) g.setPresence(null)
        laco = when (acao) {
            ACAO_AUTO -> escopo.launch { lacoAuto(g, token) }
            ACAO_MIDIA -> {
                val ouvindo = intent?.getBooleanExtra(EXTRA_OUVINDO, true) ?: true
                val tipo = if (ouvindo) MediaReader.Kind.MUSIC else MediaReader.Kind.VIDEO
                escopo.launch {
                    presenceServiceMediaLoop(MediaReader(this@PresenceService), tipo, g, Prefs(this@PresenceService), token, ouvindo)
                }
            }
            ACAO_ROBLOX -> escopo.launch { lacoRoblox(g, token) }
            else -> { g.setPresence(manual); null }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        escopo.cancel()
        // A presença sai antes do socket fechar.
        gw?.run { setPresence(null); close() }
        gw = null
        _running.value = false
        _auto.value = false
        _media.value = false
        _roblox.value = false
        _detected.value = null
        _imageError.value = null
        _mediaDiag.value = null
        _autoDiag.value = emptyList()
        _status.value = statusAoParar
        super.onDestroy()
    }

    /** A presença de um app detectado: nome, início e, com logo, o Application ID dono dela. */
    internal fun presenca(app: AppDetector.Foreground, inicio: Long, appId: AtomicReference<String?>, logo: String?): RpcActivity =
        RpcActivity(
            name = app.label,
            type = 0,
            startTimestamp = inicio,
            largeImage = logo,
            applicationId = if (logo != null) appId.get() else null,
        )

    /** Detecção automática: a cada 3 s olha o app em primeiro plano. */
    private suspend fun CoroutineScope.lacoAuto(gw: DiscordGateway, token: String) {
        val prefs = Prefs(this@PresenceService)
        val detector = AppDetector(this@PresenceService)
        val appId = AtomicReference<String?>()
        val last = AtomicReference<String?>()   // pacote mostrado agora
        val icones = mutableMapOf<String, String?>()
        var inicio = 0L
        var saiuEm: Long? = null              // quando o app mostrado deixou a frente
        while (isActive) {
            val app = detector.current()
            val selecionados = prefs.selectedApps
            // O Discord e o próprio RPM nunca tiram o status (o detector devolve null para o RPM).
            val neutro = (app?.packageName ?: detector.bruto) in setOf("com.discord", packageName)
            val conta = app != null && !neutro && (selecionados.isEmpty() || app.packageName in selecionados)
            _autoDiag.value = listOf(
                "Pacote lido: ${detector.bruto ?: "nenhum"}",
                "Eventos lidos: ${detector.eventosLidos}",
                if (app == null) "Nenhum app à frente"
                else "${app.label} (${app.packageName}): " + if (conta) "conta" else "fora da lista",
            )
            val agora = System.currentTimeMillis()
            when {
                conta && app!!.packageName != last.get() -> {
                    last.set(app.packageName)
                    inicio = agora
                    saiuEm = null
                    _detected.value = app.label
                    // Mostra na hora com o ícone que já tiver; o ícone é resolvido uma vez por pacote.
                    gw.setPresence(presenca(app, inicio, appId, icones[app.packageName]))
                    if (app.packageName !in icones) presenceStep(appId, token, prefs, app, detector, icones, last, gw, inicio)
                }
                conta || neutro -> saiuEm = null
                last.get() != null -> {
                    val manter = prefs.autoManter
                    if (saiuEm == null) saiuEm = agora
                    // 0 limpa na hora; -1 só troca quando outro app da lista abrir.
                    if (manter == 0 || (manter > 0 && agora - saiuEm!! >= manter * 60_000L)) {
                        gw.setPresence(null)
                        last.set(null)
                        saiuEm = null
                        _detected.value = null
                    }
                }
            }
            delay(3000)
        }
    }

    /** Roblox: a cada 15 s (a primeira na hora) vê se a conta está num jogo. */
    private suspend fun CoroutineScope.lacoRoblox(gw: DiscordGateway, token: String) {
        val prefs = Prefs(this@PresenceService)
        val loja = RobloxApi.store(this@PresenceService)
        var usuario: RobloxApi.Usuario? = null
        var appId: String? = null
        val capas = mutableMapOf<String, String>()   // ícone do jogo → chave "mp:"
        var enviada: RpcActivity? = null
        while (isActive) {
            try {
                val cookie = loja.get() ?: throw RobloxApi.SessaoInvalida()
                val eu = usuario ?: RobloxApi.eu(cookie).also { usuario = it }
                val p = RobloxApi.presenca(cookie, eu.id)
                val placeId = p.placeId
                if (!p.emJogo || placeId == null) {
                    _detected.value = null
                    if (enviada != null) gw.setPresence(null)
                    enviada = null
                } else {
                    val universo = p.universeId ?: RobloxApi.universoDoLugar(placeId)
                    val jogo = universo?.let { RobloxApi.jogo(it, cookie, p.local) }
                    val nome = jogo?.nome ?: p.local ?: "Roblox"
                    _detected.value = nome
                    val atividade = if (prefs.robloxDetail) {
                        // Sem Application ID (ou sem capa) o jogo ainda aparece, só sem imagem.
                        val capa = try {
                            if (appId == null) appId = DiscordApi.ensureAppId(token, prefs.appId).also { prefs.appId = it }
                            jogo?.icone?.let { url -> capas.getOrPut(url) { DiscordApi.externalAsset(token, appId!!, url) } }
                                .also { _imageError.value = null }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            _imageError.value = e.message?.take(120); null
                        }
                        RpcActivity(
                            name = "Roblox",
                            type = 0,
                            details = nome,
                            state = jogo?.criador?.let { "por $it" },
                            largeImage = capa,
                            largeText = nome,
                            applicationId = appId,
                            buttons = listOf(
                                "Entrar no jogo" to RobloxApi.linkEntrar(placeId, p.serverId),
                                "Página do jogo" to RobloxApi.linkPagina(placeId),
                            ),
                        )
                    } else RpcActivity(name = "Roblox", type = 0, details = "Jogando Roblox")
                    // Só manda de novo quando algo mudou.
                    if (atividade != enviada) gw.setPresence(atividade)
                    enviada = atividade
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: RobloxApi.SessaoInvalida) {
                // Sessão expirada: esquece o cookie e para o serviço como o "Parar", mantendo o aviso no status.
                loja.clear()
                statusAoParar = e.message.orEmpty()
                _status.value = statusAoParar
                _imageError.value = e.message
                _detected.value = null
                _roblox.value = false
                if (enviada != null) gw.setPresence(null)
                stop(this@PresenceService)
                return
            } catch (e: Exception) {
                // Falha de rede: tenta de novo na próxima volta.
            }
            delay(15_000)
        }
    }

    companion object {
        private const val CANAL = "presenca"
        private const val NOTIFICACAO = 1
        private const val ACAO_MANUAL = "com.gardetix.rpm.PRESENCA_MANUAL"
        private const val ACAO_AUTO = "com.gardetix.rpm.PRESENCA_AUTO"
        private const val ACAO_MIDIA = "com.gardetix.rpm.PRESENCA_MIDIA"
        private const val ACAO_ROBLOX = "com.gardetix.rpm.PRESENCA_ROBLOX"
        private const val EXTRA_OUVINDO = "ouvindo"

        // A atividade do modo manual, entregue ao serviço por aqui.
        @Volatile private var manual: RpcActivity? = null

        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running
        private val _status = MutableStateFlow("")
        val status: StateFlow<String> = _status
        val _detected = MutableStateFlow<String?>(null)
        val detected: StateFlow<String?> = _detected
        val _imageError = MutableStateFlow<String?>(null)
        val imageError: StateFlow<String?> = _imageError
        private val _auto = MutableStateFlow(false)
        val auto: StateFlow<Boolean> = _auto
        private val _autoDiag = MutableStateFlow<List<String>>(emptyList())
        val autoDiag: StateFlow<List<String>> = _autoDiag
        private val _media = MutableStateFlow(false)
        val media: StateFlow<Boolean> = _media
        val _mediaDiag = MutableStateFlow<String?>(null)
        val mediaDiag: StateFlow<String?> = _mediaDiag
        private val _roblox = MutableStateFlow(false)
        val roblox: StateFlow<Boolean> = _roblox

        private fun iniciar(context: Context, acao: String, extras: Intent.() -> Unit = {}) {
            val intent = Intent(context, PresenceService::class.java).setAction(acao).apply(extras)
            ContextCompat.startForegroundService(context, intent)
        }

        fun start(context: Context, activity: RpcActivity) {
            manual = activity
            iniciar(context, ACAO_MANUAL)
        }

        fun startAuto(context: Context) = iniciar(context, ACAO_AUTO)

        fun startMedia(context: Context, listening: Boolean) =
            iniciar(context, ACAO_MIDIA) { putExtra(EXTRA_OUVINDO, listening) }

        fun startRoblox(context: Context) = iniciar(context, ACAO_ROBLOX)

        fun stop(context: Context) {
            context.stopService(Intent(context, PresenceService::class.java))
        }
    }
}
