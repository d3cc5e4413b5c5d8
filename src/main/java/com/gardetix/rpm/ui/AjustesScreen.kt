package com.gardetix.rpm.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gardetix.rpm.data.Atualizacao
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.ui.theme.RpmColors
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Ajustes: o idioma, as atualizações do site e o backup das preferências num arquivo. */
@Composable
fun AjustesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val instalada = remember { Atualizacao.instalada(ctx) }
    val verificacao = remember { mutableStateOf("") }
    var notas by remember { mutableStateOf<List<Atualizacao.Nota>?>(null) }
    var backup by remember { mutableStateOf("") }

    val exportar = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) backup = runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(Prefs(ctx).exportar().toString().toByteArray()) }
            "Backup salvo."
        }.getOrElse { "Não deu para salvar: ${it.message}" }
    }
    val importar = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backup = runCatching {
            val texto = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
            Prefs(ctx).importar(JSONObject(texto))
            "Backup restaurado."
        }.getOrElse { "Não deu para restaurar: ${it.message}" }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar("Ajustes", onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionCard("Idioma") {
                listOf("auto" to "Automático", "pt" to "Português", "en" to "English").forEach { (modo, nome) ->
                    OpcaoComPrevia(nome, I18n.modo == modo) { I18n.escolher(ctx, modo) }
                }
            }
            SectionCard("Atualizações", "Versão ${instalada.nome}") {
                GhostButton("Verificar", {
                    scope.launch {
                        verificacao.value = "Verificando…"
                        checkVersionUpdate(ctx, verificacao)
                    }
                }, Modifier.fillMaxWidth())
                if (verificacao.value.isNotEmpty()) Text(I18n.tr(verificacao.value), color = RpmColors.muted)
                // checkVersionUpdate só escreve o texto: "Nova versão …" é o que diz que há o que baixar.
                if (verificacao.value.startsWith("Nova versão")) {
                    GradientButton("Baixar", {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Atualizacao.APK)))
                    }, Modifier.fillMaxWidth())
                    Text(
                        I18n.tr("Baixe e instale por cima. Suas configurações continuam."),
                        color = RpmColors.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                GhostButton("Novidades", { scope.launch { notas = Atualizacao.novidades() } }, Modifier.fillMaxWidth())
            }
            SectionCard("Backup", "Leve seus status salvos, favoritos e ajustes para outro celular. O login não vai junto.") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton("Exportar", { exportar.launch("rpm-backup.json") }, Modifier.weight(1f))
                    GhostButton("Importar", { importar.launch(arrayOf("application/json")) }, Modifier.weight(1f))
                }
                if (backup.isNotEmpty()) Text(I18n.tr(backup), color = RpmColors.muted)
            }
        }
    }

    notas?.let { lista ->
        AlertDialog(
            onDismissRequest = { notas = null },
            confirmButton = { TextButton(onClick = { notas = null }) { Text(I18n.tr("Legal!")) } },
            title = { Text(I18n.tr("Novidades")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (lista.isEmpty()) Text(I18n.tr("Não deu para carregar as novidades. Confira sua internet."))
                    lista.forEach { nota ->
                        Text(I18n.tr("Novidades da versão ${nota.versao}"), fontWeight = FontWeight.SemiBold)
                        (if (I18n.ingles) nota.itensEn else nota.itens).forEach { Text("• $it", color = RpmColors.muted) }
                    }
                }
            },
            containerColor = RpmColors.bgElev,
        )
    }
}
