/*
 * Lists the platform choices as selectable options, each with a preview of its header; picking one
 * stores its key in the caller's state.
 */
package com.gardetix.rpm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gardetix.rpm.ui.theme.RpmColors

@Composable
fun ColumnScope.CustomRpcScreenPlatforms(
    nomePlat: Map<String, String>,
    plataforma: MutableState<String>,
) {
    Text("Com PlayStation ou Xbox, o Discord mostra \"Jogando no …\" com a logo do console.",
        style = MaterialTheme.typography.bodySmall, color = RpmColors.muted)
    // The empty key stands for no console, and its null header shows as plain "JOGANDO".
    val opcoes = listOf("" to null, "ps5" to "JOGANDO NO PLAYSTATION", "xbox" to "JOGANDO NO XBOX")
    opcoes.forEach { (chave, cab) ->
        OpcaoComPrevia(
            titulo = nomePlat[chave]!!,
            selecionado = plataforma.value == chave,
            onSelecionar = { plataforma.value = chave },
            previa = { CustomRpcScreenPlatformLabel(cab) },
        )
    }
}
