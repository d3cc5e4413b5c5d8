package com.gardetix.rpm.service

import android.app.Notification
import android.graphics.Bitmap
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.ConcurrentHashMap

/**
 * Ouve as notificações do aparelho (o MediaReader precisa dele para ler as sessões de mídia) e
 * guarda, por pacote, a imagem grande e os textos da notificação mais nova.
 */
class RpmNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val n = sbn.notification ?: return
        val ex = n.extras
        @Suppress("DEPRECATION")
        val imagem = ex.get(Notification.EXTRA_PICTURE) as? Bitmap
            ?: ex.get(Notification.EXTRA_LARGE_ICON) as? Bitmap
            ?: runCatching { n.getLargeIcon()?.loadDrawable(this)?.toBitmap() }.getOrNull()
        // A mais nova manda: sem imagem, a antiga sai.
        if (imagem != null) imagens[sbn.packageName] = imagem else imagens.remove(sbn.packageName)
        textos[sbn.packageName] = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT)
            .mapNotNull { ex.getCharSequence(it)?.toString()?.trim()?.takeIf { t -> t.isNotBlank() } }
    }

    companion object {
        private val imagens = ConcurrentHashMap<String, Bitmap>()
        private val textos = ConcurrentHashMap<String, List<String>>()

        fun imagem(pkg: String): Bitmap? = imagens[pkg]
        fun textos(pkg: String): List<String> = textos[pkg].orEmpty()
    }
}
