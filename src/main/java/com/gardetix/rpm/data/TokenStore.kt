package com.gardetix.rpm.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Um token guardado no armazenamento privado do app, um arquivo por nome: o do Discord
 * ("discord") e o cookie do Roblox ("roblox"). O valor fica criptografado (AES-GCM, IV + texto
 * cifrado em base64) com uma chave do AndroidKeyStore, uma por nome.
 */
class TokenStore(context: Context, name: String = "discord") {
    private val prefs = context.getSharedPreferences("token_$name", Context.MODE_PRIVATE)
    private val alias = "rpm_token_$name"

    /** Null quando nada está guardado ou o guardado não abre com a chave deste aparelho. */
    fun get(): String? = prefs.getString("token", null)?.let { abrir(it) }?.takeIf { it.isNotBlank() }

    fun save(token: String) {
        prefs.edit().putString("token", fechar(token)).apply()
    }

    fun clear() {
        prefs.edit().remove("token").apply()
    }

    /** A chave AES do AndroidKeyStore para este nome, criada no primeiro uso. */
    private fun chave(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run { init(spec); generateKey() }
    }

    private fun fechar(texto: String): String {
        val c = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, chave()) }
        return Base64.encodeToString(c.iv + c.doFinal(texto.toByteArray()), Base64.NO_WRAP)
    }

    private fun abrir(salvo: String): String? = runCatching {
        val b = Base64.decode(salvo, Base64.NO_WRAP)
        val c = Cipher.getInstance(AES_GCM).apply { init(Cipher.DECRYPT_MODE, chave(), GCMParameterSpec(128, b, 0, IV)) }
        String(c.doFinal(b, IV, b.size - IV))
    }.getOrNull()

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val AES_GCM = "AES/GCM/NoPadding"
        const val IV = 12
    }
}
