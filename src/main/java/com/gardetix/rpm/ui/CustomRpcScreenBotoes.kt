/*
 * Shows the section for up to two profile buttons: a hint, then a text field and a link field for
 * each button, with every edit written straight into state the caller owns.
 */
package com.gardetix.rpm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gardetix.rpm.ui.theme.RpmColors

@Composable
fun ColumnScope.CustomRpcScreenBotoes(
    b1Texto: MutableState<String>,
    b1Link: MutableState<String>,
    b2Texto: MutableState<String>,
    b2Link: MutableState<String>,
) {
    Text("Até 2 botões com link. Eles aparecem para quem vê o seu perfil, não para você mesmo.",
        style = MaterialTheme.typography.bodySmall, color = RpmColors.muted)
    // Button text keeps only its first 32 characters, so a pasted 40-character label is stored as
    // 32.
    RpmTextField(b1Texto.value, { b1Texto.value = it.take(32) }, "Botão 1: texto")
    // Links are trimmed on every edit.
    RpmTextField(b1Link.value, { b1Link.value = it.trim() }, "Botão 1: link")
    RpmTextField(b2Texto.value, { b2Texto.value = it.take(32) }, "Botão 2: texto")
    RpmTextField(b2Link.value, { b2Link.value = it.trim() }, "Botão 2: link")
}
