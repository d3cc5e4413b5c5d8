package com.gardetix.rpm.data

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Process
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.drawable.toBitmap
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Detecta o app em primeiro plano via UsageStatsManager.
 *
 * Estratégia: lê a janela de eventos desde a última leitura e mantém o último
 * ACTIVITY_RESUMED que não seja de sistema/teclado. Se nenhum evento novo
 * chegar, o último app observado continua valendo. Quando esse app é um
 * launcher/tela inicial ou o próprio app, retornamos null.
 */
class AppDetector(private val context: Context) {

    data class Foreground(val packageName: String, val label: String)

    data class InstalledApp(val packageName: String, val label: String)

    private val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val pm = context.packageManager

    // Estado mantido entre leituras.
    private var desde: Long = 0L
    private var atual: String? = null

    /** Último pacote em primeiro plano observado, mesmo launcher/overlay. */
    var bruto: String? = null
        private set

    /** Eventos lidos na última chamada a current(). */
    var eventosLidos: Int = 0
        private set

    /** Pacotes que não contam como "app" (overlays, telas de sistema, teclados). */
    private val ignorados by lazy {
        // If the keyboard list cannot be read, only the fixed set below is ignored.
        val teclados = runCatching {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.enabledInputMethodList.map { it.packageName }
        }.getOrDefault(emptyList())
        setOf(
            "android",
            "com.android.systemui",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.intentresolver",
            "com.miui.securitycenter",
            "com.samsung.android.app.aodservice",
        ) + teclados
    }

    /** Conjunto de pacotes de launcher/tela inicial (cache). */
    private val telasIniciais by lazy {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        pm.queryIntentActivities(home, 0).map { it.activityInfo.packageName }.toSet()
    }

    fun current(): Foreground? {
        val agora = System.currentTimeMillis()
        // Janela = desde a última leitura (com folga) ou, na primeira, o intervalo máximo.
        val inicio = if (desde == 0L) agora - MAX_INTERVALO_MS else desde - 2_000

        // The window starts 2 s before the previous read, so events that are logged late are not
        // missed. Events read twice are harmless, because only the last resume is kept.
        val eventos = usm.queryEvents(inicio, agora)
        val evento = UsageEvents.Event()
        var lidos = 0
        while (eventos.hasNextEvent()) {
            eventos.getNextEvent(evento)
            lidos++
            if (evento.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                val pkg = evento.packageName
                bruto = pkg
                // Ignored packages update bruto but not atual. A keyboard or system overlay
                // therefore never replaces the app underneath it.
                if (pkg !in ignorados) atual = pkg
            }
        }
        eventosLidos = lidos
        desde = agora

        // atual persists across calls. This is null only until the first resume of a non-ignored
        // package is seen.
        val candidato = atual ?: return null
        if (candidato == context.packageName || isLauncher(candidato)) return null
        val rotulo = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(candidato, 0)).toString() }
            .getOrElse { candidato.substringAfterLast('.') }
        return Foreground(candidato, rotulo)
    }

    fun installedApps(): List<InstalledApp> {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        return pm.queryIntentActivities(main, 0)
            .asSequence()
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName }
            .map { pkg ->
                val label = runCatching {
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.getOrDefault(pkg)
                InstalledApp(pkg, label)
            }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
            .toList()
    }

    /**
     * Any failure, such as an unknown package, yields null instead of throwing. The default gives
     * a 256x256 PNG.
     */
    fun iconPng(pkg: String, size: Int = 256): ByteArray? = runCatching {
        val drawable = pm.getApplicationIcon(pkg)
        val bitmap = drawable.toBitmap(width = size, height = size, config = Bitmap.Config.ARGB_8888)
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            output.toByteArray()
        }
    }.getOrNull()

    /**
     * The substring check also catches launchers that did not answer the HOME query.
     */
    private fun isLauncher(pkg: String): Boolean = pkg in telasIniciais || pkg.contains("launcher") || pkg == "com.miui.home"

    companion object {
        // Seis horas.
        private const val MAX_INTERVALO_MS = 21_600_000L

        fun hasPermission(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val modo = appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName,
            )
            // Only MODE_ALLOWED counts. MODE_DEFAULT and every other mode are reported as no
            // permission.
            return modo == AppOpsManager.MODE_ALLOWED
        }

        fun permissionIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }
}
