package com.gardetix.rpm.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.ui.theme.RpmColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Escolha dos apps que a detecção automática mostra; cada marcação é salva na hora. */
@Composable
fun AppPickerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var apps by remember { mutableStateOf<List<AppDetector.InstalledApp>>(emptyList()) }
    var marcados by remember { mutableStateOf(prefs.selectedApps) }
    var busca by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { AppDetector(context).installedApps() }
    }

    fun salvar(novos: Set<String>) {
        marcados = novos
        prefs.selectedApps = novos
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar("Escolher apps", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                I18n.tr(
                    if (marcados.isEmpty()) "Nenhum marcado: o RPM mostra qualquer app que você abrir."
                    else "${marcados.size} app(s) marcados: só eles aparecem no seu perfil.",
                ),
                color = RpmColors.muted, style = MaterialTheme.typography.bodySmall,
            )
            RpmTextField(busca, { busca = it }, "Buscar app")
            if (marcados.isNotEmpty()) GhostButton("Limpar seleção", { salvar(emptySet()) }, Modifier.fillMaxWidth())
        }
        val termo = busca.trim()
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            items(apps.filter { termo.isEmpty() || it.label.contains(termo, true) || it.packageName.contains(termo, true) }, key = { it.packageName }) { app ->
                val marcado = app.packageName in marcados
                val icone = remember(app.packageName) {
                    runCatching { context.packageManager.getApplicationIcon(app.packageName).toBitmap(72, 72).asImageBitmap() }.getOrNull()
                }
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { salvar(if (marcado) marcados - app.packageName else marcados + app.packageName) }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    icone?.let { Image(it, null, Modifier.size(36.dp)) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(app.label, fontWeight = FontWeight.SemiBold)
                        Text(app.packageName, color = RpmColors.muted, style = MaterialTheme.typography.labelSmall)
                    }
                    Checkbox(
                        checked = marcado,
                        onCheckedChange = { salvar(if (it) marcados + app.packageName else marcados - app.packageName) },
                        colors = CheckboxDefaults.colors(checkedColor = RpmColors.gold, checkmarkColor = RpmColors.onGold),
                    )
                }
            }
        }
    }
}
