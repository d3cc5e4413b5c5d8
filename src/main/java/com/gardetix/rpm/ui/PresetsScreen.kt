/*
 * Shows a searchable list of presets grouped by platform, with a favorites section on top, and
 * starts a presence activity when a row is tapped. Activating starts PresenceService at once with
 * a text-only activity. A coroutine then resolves an image reference and starts the service again
 * with image, buttons and application id, but only if that preset is still the active one. The
 * `active` key ("platform/name") is shared by the rows, the status row and those coroutines.
 * `version` goes up after LinkDialog saves a cover, so the rows are re-keyed and resolve their
 * thumbnail again.
 */
package com.gardetix.rpm.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.GameArt
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.Preset
import com.gardetix.rpm.data.PresetGroup
import com.gardetix.rpm.data.Presets
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.theme.RpmColors
import java.text.Normalizer
import kotlinx.coroutines.launch

/** Codigo de plataforma que o Discord exibe como logo nativa. */
private fun codigoDiscord(plataforma: String): String? = when (plataforma) {
    "Xbox" -> "xbox"
    "PlayStation" -> "ps5"
    else -> null
}

/**
 * Screen state lives here and goes down to PresetRow as plain values and callbacks; search text
 * survives recreation, the other state does not.
 */
@Composable
fun PresetsScreen(title: String, groups: List<PresetGroup>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One Prefs instance per composition, shared by every closure below.
    val prefs = remember { Prefs(context) }
    // `running` decides whether the status row is shown at all; `status` is only its last-choice
    // label.
    val running by PresenceService.running.collectAsState()
    val status by PresenceService.status.collectAsState()

    // Key of the preset activated from this screen, in "platform/name" form. Coroutines compare
    // against it to know whether their result is stale.
    var active by remember { mutableStateOf<String?>(null) }
    var preparando by remember { mutableStateOf(false) }
    var erroImagem by remember { mutableStateOf<String?>(null) }
    var capaPreset by remember { mutableStateOf<Preset?>(null) }
    // Sobe a cada mudanca de capa para re-resolver as imagens dos cards.
    var version by remember { mutableIntStateOf(0) }
    var busca by rememberSaveable { mutableStateOf("") }
    // Read once from prefs. Keys include the group title, so the same preset under two platforms
    // counts as two separate favorites.
    var favoritos by remember { mutableStateOf(prefs.favoritos) }

    // Toggles membership, for example "Xbox/Alpha" present gives a set without it. The whole new
    // set is then written back to prefs, so screen state and stored value stay equal.
    fun alternaFavorito(key: String) {
        favoritos = if (key in favoritos) favoritos - key else favoritos + key
        prefs.favoritos = favoritos
    }

    // Called from a row tap; `plataforma` is the group title, which also forms the active key and
    // the Discord platform code.
    fun ativar(preset: Preset, plataforma: String) {
        val key = "$plataforma/${preset.name}"
        // Only "Xbox" and "PlayStation" map to a code; any other group sends a null platform.
        val platformCode = codigoDiscord(plataforma)
        // Set before anything asynchronous, so any earlier coroutine now sees a different key and
        // drops its image and error.
        active = key
        erroImagem = null

        // A atividade e atualizada na hora; a imagem vem depois, de forma assincrona.
        PresenceService.start(
            context,
            preset.toActivity().copy(platform = platformCode),
        )

        // With no stored token it stops after the text-only start, so there is no image, no
        // buttons and no application id.
        val token = TokenStore(context).get() ?: return
        scope.launch {
            preparando = true
            // Looked up only for presets flagged `steam`; it is used only when building the
            // buttons.
            val steamAppId = if (preset.steam) GameArt.steamAppId(preset.searchName) else null
            var imageRef: String? = null
            var appId: String? = null
            try {
                // The stored id is handed in and the returned id is saved back, so later
                // activations can reuse it.
                val id = DiscordApi.ensureAppId(token, prefs.appId)
                prefs.appId = id
                appId = id
                // Capa personalizada tem prioridade; senao, a capa automatica.
                val discord = prefs.presetImage(preset.name)?.let { GameArt.personalizada(it).discord }
                    ?: GameArt.capa(context, preset)?.discord
                // A cover URL becomes an external asset. Without a cover, the installed app's icon
                // bytes are uploaded instead. It stays null when there is no package name or no
                // icon.
                imageRef = if (discord != null) {
                    DiscordApi.externalAsset(token, id, discord)
                } else {
                    // Sem capa: envia o icone do app instalado, se houver.
                    val bytes = preset.packageName?.let { AppDetector(context).iconPng(it) }
                    if (bytes != null) DiscordApi.imageRef(token, id, bytes) else null
                }
            } catch (e: Exception) {
                // The error text is capped at 140 characters. An exception with no message leaves
                // no error text shown, and a preset no longer active shows none.
                if (active == key) erroImagem = e.message?.take(140)
                // After a failure no image is applied, so the text-only activity from the first
                // start stays.
                imageRef = null
            }
            // Reached after both success and a caught failure; only the active preset's job clears
            // the "preparing" label, a stale one leaves it to the newer job.
            if (active == key) preparando = false
            // Buttons exist only in this second start; the immediate start above had none.
            val botoes = Presets.botoes(preset, plataforma, steamAppId)
            // So aplica a imagem se este preset ainda for o ativo.
            if (active == key && imageRef != null) {
                // Replaces the first activity with the same base plus image, hover text,
                // application id, platform and buttons.
                PresenceService.start(
                    context,
                    preset.toActivity().copy(
                        largeImage = imageRef,
                        largeText = preset.name,
                        applicationId = appId,
                        platform = platformCode,
                        buttons = botoes,
                    ),
                )
            }
        }
    }

    // The dialog is shown while a preset is picked; `p` pins that preset for the save callback.
    if (capaPreset != null) {
        val p = capaPreset!!
        // Saving stores whatever text was typed, an empty one included. It then bumps `version` so
        // every row re-keys and reloads its cover, and closes the dialog.
        LinkDialog(
            titulo = "Capa de ${p.name}",
            descricao = "Cole o link de uma imagem (termina em .png ou .jpg). Deixe vazio para voltar à capa automática.",
            link = prefs.presetImage(p.name),
            onFechar = { capaPreset = null },
            onSalvar = { link ->
                prefs.setPresetImage(p.name, link)
                version++
                capaPreset = null
            },
        )
    }

    // Only the inner column scrolls; the top bar stays fixed and the content keeps clear of system
    // bars.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(title, onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "Toque para ativar. Toque na capa para trocar a imagem. PlayStation e Xbox aparecem com a logo do próprio Discord.",
                color = RpmColors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The label goes by priority: preparing, then active name, then service status. For
            // example, active "PlayStation/Alpha" shows "Ativo: Alpha", since only the text after
            // the first slash is kept.
            if (running) {
                val ativoLabel = active
                val texto = when {
                    preparando -> "Preparando capa…"
                    ativoLabel != null -> "Ativo: ${ativoLabel.substringAfter('/')}"
                    else -> status
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    StatusPill(texto, RpmColors.online)
                    // Clearing `active` also makes any coroutine still running skip its image and
                    // its error text.
                    GhostButton("Parar", onClick = { PresenceService.stop(context); active = null }, icon = Icons.Rounded.Close)
                }
            }
            // Holds the last image failure for the active preset; it is cleared on the next
            // activation.
            erroImagem?.let {
                Text("Capa: $it", color = RpmColors.danger, style = MaterialTheme.typography.bodySmall)
            }

            RpmTextField(
                value = busca,
                onValueChange = { busca = it },
                label = "Buscar jogo",
                trailing = {
                    if (busca.isNotEmpty()) {
                        // The clear button appears only while there is search text.
                        IconButton(onClick = { busca = "" }) {
                            Icon(Icons.Rounded.Close, contentDescription = "Limpar busca")
                        }
                    }
                },
            )

            // Trimmed and normalized once per composition; an empty term matches every preset.
            val termo = norm(busca.trim())
            // Lista plana dos favoritos (de todas as plataformas), mantendo a
            // plataforma como subtitulo e respeitando a busca.
            val favoritosAgora = groups.flatMap { grupo ->
                grupo.presets
                    .filter { "${grupo.title}/${it.name}" in favoritos && combina(termo, it) }
                    .map { grupo.title to it }
            }
            // Groups with no matching preset are dropped entirely, label included.
            val gruposFiltrados = groups
                .map { grupo -> grupo.title to grupo.presets.filter { combina(termo, it) } }
                .filter { it.second.isNotEmpty() }

            // Secao dedicada aos favoritos, sempre no topo.
            if (favoritosAgora.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("Favoritos")
                    favoritosAgora.forEach { (categoria, preset) ->
                        val key = "$categoria/${preset.name}"
                        // `version` na chave re-compoe o card ao trocar a capa.
                        key("fav", categoria, preset.name, version) {
                            PresetRow(
                                preset = preset,
                                subtitle = categoria,
                                active = active == key,
                                customImage = prefs.presetImage(preset.name),
                                favorito = true,
                                onFavorito = { alternaFavorito(key) },
                                onAtivar = { ativar(preset, categoria) },
                                onCapa = { capaPreset = preset },
                            )
                        }
                    }
                }
            }

            // Favorites are a subset of these groups, so when this is empty the favorites section
            // is empty too.
            if (gruposFiltrados.isEmpty()) {
                Text("Nenhum jogo encontrado.", color = RpmColors.muted)
            }
            gruposFiltrados.forEach { (categoria, lista) ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel(categoria)
                    lista.forEach { preset ->
                        val key = "$categoria/${preset.name}"
                        // Including `version` discards the row's remembered cover state after a
                        // cover change.
                        key(categoria, preset.name, version) {
                            PresetRow(
                                preset = preset,
                                subtitle = null,
                                active = active == key,
                                customImage = prefs.presetImage(preset.name),
                                favorito = key in favoritos,
                                onFavorito = { alternaFavorito(key) },
                                onAtivar = { ativar(preset, categoria) },
                                onCapa = { capaPreset = preset },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Minusculas e sem acento, para a busca bater em "Pokemon" tambem. */
private fun norm(s: String): String =
    Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

/** Casa o termo com o nome completo (contem) ou com as iniciais de cada palavra. */
private fun combina(termo: String, preset: Preset): Boolean {
    // An empty term short-circuits to a match.
    if (termo.isEmpty()) return true
    // The name gets the same lowercase and accent stripping as the term, so a plain "pokemon"
    // matches an accented name.
    val nome = norm(preset.name)
    // Initials come from the raw name, split on anything not ASCII letter or digit. For example,
    // "Grand Theft Auto V" gives "gtav", so the term "gta" matches by prefix.
    val iniciais = preset.name.split(Regex("[^A-Za-z0-9]+"))
        .filter { it.isNotEmpty() }
        .map { it.take(1) }
        .joinToString("")
        .lowercase()
    return nome.contains(termo) || iniciais.startsWith(termo)
}

/**
 * The thumbnail goes by priority: cover URL, then installed app icon, then the name's first
 * letter. Taps on the thumbnail and on the rest of the row go to different callbacks.
 */
@Composable
private fun PresetRow(
    preset: Preset,
    subtitle: String?,
    active: Boolean,
    customImage: String?,
    favorito: Boolean,
    onFavorito: () -> Unit,
    onAtivar: () -> Unit,
    onCapa: () -> Unit,
) {
    val context = LocalContext.current
    // App real presente no aparelho: usa o icone instalado.
    val appIcon = remember(preset.packageName) {
        preset.packageName?.let { pkg ->
            runCatching { context.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap() }.getOrNull()
        }
    }
    // Capa do jogo resolvida por nome, com a inicial como fallback
    // enquanto a capa nao chega.
    var capa by remember(preset.name) { mutableStateOf<GameArt.Capa?>(null) }
    // Runs again when the custom link changes; a custom link wins over the automatic cover.
    LaunchedEffect(preset.name, customImage) {
        capa = if (customImage != null) GameArt.personalizada(customImage) else GameArt.capa(context, preset)
    }
    val lista = capa?.lista

    Row(
        glass(Modifier.fillMaxWidth(), radius = 16.dp).clickable(onClick = onAtivar).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (lista != null || appIcon != null) SolidColor(RpmColors.glassStrong) else RpmColors.brand)
                .clickable(onClick = onCapa),
            contentAlignment = Alignment.Center,
        ) {
            // With no cover and no icon, it shows the first non-blank character in upper case, or
            // "?" for a blank name.
            when {
                lista != null -> AsyncImage(
                    model = ImageRequest.Builder(context).data(lista).crossfade(true).build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                appIcon != null -> Image(appIcon, contentDescription = null, modifier = Modifier.size(34.dp))
                else -> Text(
                    preset.name.trim().firstOrNull()?.toString()?.uppercase() ?: "?",
                    color = RpmColors.onGold,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(preset.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Favorites show their platform here. Other rows show "Jogando", plus " · source" once
            // the cover reports one.
            Text(
                subtitle ?: ("Jogando" + capa?.fonte?.let { " · $it" }.orEmpty()),
                color = RpmColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This button only reports the tap; the star drawn comes from the `favorito` value passed
        // in.
        IconButton(onClick = onFavorito) {
            Icon(
                if (favorito) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = if (favorito) "Tirar dos favoritos" else "Favoritar",
                tint = if (favorito) RpmColors.gold else RpmColors.muted,
            )
        }
        // The dot marks the preset whose key equals the screen's `active`; every other row shows a
        // play icon.
        if (active) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(RpmColors.online))
        } else {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = RpmColors.gold)
        }
    }
}

/** Dialogo para definir o link de uma imagem personalizada. */
@Composable
fun LinkDialog(
    titulo: String,
    descricao: String,
    link: String?,
    onFechar: () -> Unit,
    onSalvar: (String) -> Unit,
) {
    // Seeded from `link` when the dialog enters composition. Closing removes it, so each opening
    // starts from the stored link.
    var texto by remember { mutableStateOf(link ?: "") }
    // Salvar passes the text untrimmed and does not close the dialog itself. Cancelar and an
    // outside tap both call `onFechar` without saving.
    AlertDialog(
        onDismissRequest = onFechar,
        confirmButton = { TextButton(onClick = { onSalvar(texto) }) { Text("Salvar") } },
        dismissButton = { TextButton(onClick = onFechar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(descricao, color = RpmColors.muted, style = MaterialTheme.typography.bodySmall)
                RpmTextField(value = texto, onValueChange = { texto = it }, label = "Link da imagem")
            }
        },
        containerColor = RpmColors.bgElev,
    )
}
