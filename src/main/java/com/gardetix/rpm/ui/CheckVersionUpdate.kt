/*
 * Asks Atualizacao for a newer version and writes a user-facing message into Compose state the
 * caller observes.
 */
package com.gardetix.rpm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gardetix.rpm.data.Atualizacao

suspend fun checkVersionUpdate(context: Context, verificacao: MutableState<String>) {
  val versao = Atualizacao.novaVersao(context)
  // A null version means no update, so the up-to-date message is shown.
  verificacao.value = versao?.let { "Nova versão ${it.nome} disponível" } ?: "Você está na versão mais nova."
}
