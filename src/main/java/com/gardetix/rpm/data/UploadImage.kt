package com.gardetix.rpm.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sobe a imagem para um host externo e devolve a URL. Tenta os provedores nesta
 * ordem, usando o primeiro que der certo:
 *  1) freeimage.host
 *  2) Catbox
 *  3) 0x0.st
 * Se todos falharem, lança erro com as mensagens juntadas.
 */
suspend fun DiscordApi.uploadImage(bytes: ByteArray, fileName: String): String = withContext(Dispatchers.IO) {
    val erros = mutableListOf<String>()
    // A provider is tried only after all earlier ones failed. The first success returns at once.
    uploadFreeimage(bytes).onSuccess { return@withContext it }.onFailure { erros += it.message.orEmpty() }
    uploadCatbox(bytes, fileName).onSuccess { return@withContext it }.onFailure { erros += it.message.orEmpty() }
    upload0x0(bytes, fileName).onSuccess { return@withContext it }.onFailure { erros += it.message.orEmpty() }
    // Messages are joined with " | " and cut to 140 characters, so text from later providers can
    // be dropped.
    error(erros.joinToString(" | ").take(140))
}
