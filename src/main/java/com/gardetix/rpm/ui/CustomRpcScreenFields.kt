/*
 * Lays out the main activity fields inside a column: three free-text fields bound directly to the
 * caller's state with no filtering, then a labelled type picker.
 */
package com.gardetix.rpm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardetix.rpm.ui.theme.RpmColors

@Composable
fun ColumnScope.CustomRpcScreenFields(
    name: MutableState<String>,
    details: MutableState<String>,
    state: MutableState<String>,
    type: MutableIntState,
) {
    RpmTextField(name.value, { name.value = it }, "Nome da atividade")
    RpmTextField(details.value, { details.value = it }, "Detalhes (linha 1)")
    RpmTextField(state.value, { state.value = it }, "Estado (linha 2)")
    Text("Tipo", style = MaterialTheme.typography.labelLarge, color = RpmColors.muted)
    // The chosen type is written back into the caller's int state, and recomposition then shows it
    // as selected.
    TypeSelector(type = type.intValue, onChange = { type.intValue = it })
}
