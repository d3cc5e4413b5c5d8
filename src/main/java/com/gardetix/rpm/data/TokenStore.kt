package com.gardetix.rpm.data

import android.content.Context

/**
 * Um token guardado no armazenamento privado do app, um arquivo por nome: o do Discord
 * ("discord") e o cookie do Roblox ("roblox").
 */
class TokenStore(context: Context, name: String = "discord") {
    private val prefs = context.getSharedPreferences("token_$name", Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString("token", null)?.takeIf { it.isNotBlank() }

    fun save(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    fun clear() {
        prefs.edit().remove("token").apply()
    }
}
