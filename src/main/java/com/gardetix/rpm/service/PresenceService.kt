package com.gardetix.rpm.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.gateway.RpcActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.internal.Ref

class PresenceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    internal fun presenca(app: AppDetector.Foreground, inicio: Long, appId: Ref.ObjectRef<String>, logo: String?): RpcActivity =
        RpcActivity(app.label)

    companion object {
        val running: StateFlow<Boolean> = MutableStateFlow(false)
        val status: StateFlow<String> = MutableStateFlow("")
        val _detected = MutableStateFlow<String?>(null)
        val detected: StateFlow<String?> = _detected
        val _imageError = MutableStateFlow<String?>(null)
        val imageError: StateFlow<String?> = _imageError
        val auto: StateFlow<Boolean> = MutableStateFlow(false)
        val autoDiag: StateFlow<List<String>> = MutableStateFlow(emptyList())
        val media: StateFlow<Boolean> = MutableStateFlow(false)
        val _mediaDiag = MutableStateFlow<String?>(null)
        val mediaDiag: StateFlow<String?> = _mediaDiag
        val roblox: StateFlow<Boolean> = MutableStateFlow(false)
        fun start(context: Context, activity: RpcActivity) {}
        fun startAuto(context: Context) {}
        fun startMedia(context: Context, listening: Boolean) {}
        fun startRoblox(context: Context) {}
        fun stop(context: Context) {}
    }
}
