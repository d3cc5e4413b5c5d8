package com.gardetix.rpm.service

import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.DiscordCatalog
import com.gardetix.rpm.data.GameArt
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.gateway.DiscordGateway
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * Um passo de presença para o app em primeiro plano: garante o Application ID, resolve o
 * ícone (catálogo curado → ícone Google Play → ícone do sistema) e atualiza a presença se
 * o app ainda estiver à frente.
 */
internal suspend fun PresenceService.presenceStep(
    appId: AtomicReference<String?>,
    token: String,
    prefs: Prefs,
    app: AppDetector.Foreground,
    detector: AppDetector,
    icones: MutableMap<String, String?>,
    last: AtomicReference<String?>,
    gw: DiscordGateway,
    inicio: Long,
) {
    var logo: String? = null
    var erro: String? = null
    // CancellationException is rethrown below so coroutine cancellation still propagates; any
    // other error only becomes the image error shown below.
    try {
        // 1) garante a Application dona
        if (appId.get() == null) {
            // The ID is saved to prefs and to the shared ref, so later steps and runs reuse it
            // instead of creating another.
            val id = DiscordApi.ensureAppId(token, prefs.appId); prefs.appId = id; appId.set(id)
        }
        // 2) resolve o ícone: catálogo curado → ícone Google Play → ícone do sistema
        val url = DiscordCatalog.icone(this, listOf(app.label), 1024) ?: GameArt.playIcon(app.packageName)?.let { "$it=s512" }
        // A failed upload gives null instead of throwing, so the system icon is tried next.
        logo = url?.let { runCatching { DiscordApi.externalAsset(token, appId.get()!!, it) }.getOrNull() }
        if (logo == null) detector.iconPng(app.packageName)?.let {
            logo = runCatching { DiscordApi.imageRef(token, appId.get()!!, it) }.getOrNull()
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { erro = e.message?.take(120) }
    // A null result is cached too, recording that this package has no icon.
    icones[app.packageName] = logo
    PresenceService._imageError.value = if (logo == null) erro ?: "sem ícone para ${app.label}" else null
    // 3) se resolveu e o app ainda está à frente, atualiza a presença
    if (logo != null && last.get() == app.packageName) gw.setPresence(presenca(app, inicio, appId, logo))
}
