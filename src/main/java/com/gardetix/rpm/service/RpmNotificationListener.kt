package com.gardetix.rpm.service

import android.graphics.Bitmap
import android.service.notification.NotificationListenerService

class RpmNotificationListener : NotificationListenerService() {
    companion object {
        fun imagem(pkg: String): Bitmap? = null
        fun textos(pkg: String): List<String> = emptyList()
    }
}
