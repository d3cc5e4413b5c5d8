/*
 * Shows the media-sharing screen for either music or video, driven by the `listening` flag. It
 * reads the sharing state from `PresenceService`'s flows, checks notification access through
 * `MediaReader`, and polls the reader every 2 s to show what is playing right now. Once access is
 * granted, it adds preference cards backed by `Prefs`: the status-name mode, a manual anime name,
 * the official-icon switch and an optional YouTube key. It also shows a start or stop control that
 * calls `PresenceService.startMedia` or `stop`. Each preference card keeps a local copy of its
 * value in Compose state and writes it to `Prefs` only when the user acts.
 */
package com.gardetix.rpm.ui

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
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.gardetix.rpm.data.MediaReader
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.theme.RpmColors
import kotlinx.coroutines.delay

/** Música / vídeo a partir da mídia do sistema. */
@Composable
fun MediaScreen(title: String, listening: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // `media` is used as a Boolean below and picks between the start button and the running-state
    // block; `detected`, `imageError` and `mediaDiag` are nullable, and null hides or replaces
    // their text.
    val media by PresenceService.media.collectAsState()
    val detected by PresenceService.detected.collectAsState()
    val status by PresenceService.status.collectAsState()
    val imageError by PresenceService.imageError.collectAsState()
    val mediaDiag by PresenceService.mediaDiag.collectAsState()

    // Permissão revalidada a cada retorno à tela.
    var hasAccess by remember { mutableStateOf(MediaReader.hasAccess(context)) }
    // The initial access check runs only once, when first composed, so it is checked again on
    // every resume. This covers coming back from the notification-access settings opened by the
    // button below.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasAccess = MediaReader.hasAccess(context)
        }
        lifecycle.addObserver(observer)
        // Without this removal the observer would stay on the lifecycle after the screen leaves
        // composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Diagnóstico: o que o leitor enxerga agora, atualizado a cada 2 s.
    var now by remember { mutableStateOf<MediaReader.Playing?>(null) }
    var diag by remember { mutableStateOf("") }
    // Keyed on `hasAccess`, so the loop starts only after access is granted and is cancelled and
    // restarted whenever the value flips; `delay` is the suspension point where cancellation takes
    // effect.
    LaunchedEffect(hasAccess) {
        if (!hasAccess) return@LaunchedEffect
        val reader = MediaReader(context)
        // `listening` picks which kind of session the reader reports for the diagnostic card.
        val kind = if (listening) MediaReader.Kind.MUSIC else MediaReader.Kind.VIDEO
        while (true) {
            // A null result means nothing of this kind is active and shows the "Nada tocando" text
            // plus the raw `diag` string.
            now = reader.active(kind)
            diag = reader.diag
            delay(2000)
        }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(title, onBack)

        // Only the body scrolls; `TopBar` stays fixed above it.
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(4.dp))
            Box(
                Modifier.size(78.dp).clip(CircleShape).background(RpmColors.brand),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (listening) Icons.Rounded.MusicNote else Icons.Rounded.PlayCircle,
                    null, Modifier.size(38.dp), tint = RpmColors.onGold,
                )
            }
            Text(
                if (listening) "Mostra no seu perfil a música que você está ouvindo, " +
                    "com capa e barra de progresso."
                else "Mostra no seu perfil o vídeo que você está assistindo, " +
                    "com capa e tempo.",
                color = RpmColors.muted, textAlign = TextAlign.Center,
            )

            // Without access, everything else that depends on the reader is hidden and only the
            // permission card is shown.
            if (!hasAccess) {
                SectionCard("Permissão necessária") {
                    Text(
                        "O Android só entrega o que está tocando para apps com acesso " +
                            "a notificações. Toque abaixo, ache o RPM na lista e ative.",
                        color = RpmColors.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    GradientButton(
                        "Abrir configuração",
                        onClick = { context.startActivity(MediaReader.settingsIntent()) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                SectionCard("Tocando agora") {
                    // Copied into a local `val` because `now` is a delegated `var`, which Kotlin
                    // cannot smart-cast after the null check.
                    val playing = now
                    if (playing == null) {
                        Text(
                            "Nada tocando. Abra seu app de música ou vídeo e dê play.",
                            color = RpmColors.muted,
                        )
                        Text("diag · $diag", color = RpmColors.muted,
                            style = MaterialTheme.typography.labelSmall)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Green dot when `playing.playing` is true, idle colour otherwise, so
                            // a paused session still shows its title.
                            Box(
                                Modifier.size(9.dp).clip(CircleShape)
                                    .background(if (playing.playing) RpmColors.online else RpmColors.idle),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(playing.title, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // `listOfNotNull` drops a missing artist or app label, so "Artist
                                // · App" becomes just "App" when there is no artist. It becomes an
                                // empty line when both are null.
                                Text(
                                    listOfNotNull(playing.artist, playing.appLabel).joinToString(" · "),
                                    color = RpmColors.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // Mostra o que o app realmente mandou.
                        if (playing.textos.isNotEmpty()) {
                            // Shows at most the first six raw texts, joined by " | " and cut to
                            // three lines, so long notification payloads cannot push the card
                            // down.
                            Text(
                                "o app mandou: " +
                                    playing.textos.take(6).joinToString(" | "),
                                color = RpmColors.muted,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 3, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The bar and times appear only for a positive duration, which also keeps
                        // the division below from running with zero.
                        if (playing.durationMs > 0) {
                            // Example: position 30 000 ms of 120 000 ms gives 0.25. A position
                            // past the end or below zero is clamped to 1 or 0.
                            LinearProgressIndicator(
                                progress = {
                                    (playing.positionMs.toFloat() / playing.durationMs).coerceIn(0f, 1f)
                                },
                                modifier = Modifier.fillMaxWidth().height(4.dp)
                                    .clip(RoundedCornerShape(2.dp)),
                                color = RpmColors.gold, trackColor = RpmColors.glassStrong,
                            )
                            Text("${time(playing.positionMs)} / ${time(playing.durationMs)}",
                                color = RpmColors.muted,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }

                // O que aparece na linha do status ("Ouvindo [app]…" vs "[música]…").
                if (listening) NomeNaMusica()

                // Anime que o app do vídeo não informa (ex.: Tomato manda só o episódio).
                if (!listening) AnimeAtual()

                // Ícone oficial do app (o ícone pequeno ao lado do nome).
                IconeOficial()

                // Chave do YouTube: só no modo vídeo.
                if (!listening) ChaveYouTube()

                // The start button and the running block are exclusive: starting hands `listening`
                // to the service, and stopping goes through `PresenceService.stop`.
                if (!media) {
                    GradientButton(
                        if (listening) "Ligar música no perfil" else "Ligar vídeo no perfil",
                        onClick = { PresenceService.startMedia(context, listening) },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.PlayArrow,
                    )
                } else {
                    // Prefers the detected profile text, e.g. "No perfil: Song", and falls back to
                    // the service's generic status while nothing has been detected.
                    val s = detected?.let { "No perfil: $it" } ?: status
                    StatusPill(s, RpmColors.online)
                    // The cover diagnostic line appears only when the service reports one, and it
                    // turns red while an image error is set.
                    mediaDiag?.let { d ->
                        Text("capa · $d",
                            color = if (imageError != null) RpmColors.danger else RpmColors.muted,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    GhostButton("Desligar", { PresenceService.stop(context) },
                        modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.Close)
                }
            }

            // Shown in both access states, below the cards.
            WarningCard(
                "Funciona com qualquer app que mostre controles de mídia: Spotify, " +
                    "YouTube, YouTube Music, Netflix, navegador e outros.",
            )

            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Three-way selector for what follows "Ouvindo" in the status. Index 0 is app, 1 is artist and 2
 * is song, matching the order of `opcoes`. The choice is saved to `prefs.musicNameMode` on every
 * tap.
 */
@Composable
private fun NomeNaMusica() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var modo by remember { mutableIntStateOf(prefs.musicNameMode) }
    val opcoes = listOf("App", "Artista", "Música")

    SectionCard("O que aparece no seu status") {
        // Any stored value other than 1 or 2, including 0, falls back to the app wording.
        val explicacao = when (modo) {
            1 -> "Ouvindo [artista] · a música e o app aparecem embaixo."
            2 -> "Ouvindo [música] · o artista e o app aparecem embaixo."
            else -> "Ouvindo [app] · a música e o artista aparecem embaixo."
        }
        Text(explicacao, color = RpmColors.muted, style = MaterialTheme.typography.bodySmall)

        // Seletor segmentado.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(RpmColors.glassStrong)
                .padding(4.dp),
        ) {
            opcoes.forEachIndexed { i, label ->
                val on = i == modo
                // Tapping sets both the local state, which re-highlights the segment at once, and
                // the preference, so the choice persists without a save step.
                Box(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .then(if (on) Modifier.background(RpmColors.brand) else Modifier)
                        .clickable { modo = i; prefs.musicNameMode = i }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (on) RpmColors.onGold else RpmColors.muted,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        Text("Muda na hora, mesmo com a música tocando.",
            color = RpmColors.muted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Lets the user type the anime name by hand for video apps that send only the episode. `nome` is
 * the live field text and `salvo` is what the confirmation line reports, so typing alone does not
 * change the confirmation.
 */
@Composable
private fun AnimeAtual() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var nome by remember { mutableStateOf(prefs.animeManual) }
    // Starts from the stored value as-is, so the label reflects whatever `Prefs` already holds
    // when the card opens.
    var salvo by remember { mutableStateOf(prefs.animeManual) }

    SectionCard("Anime que estou vendo") {
        Text(
            "Alguns apps (como o Tomato) mandam só o nome do episódio. Escreva o anime " +
                "aqui (ex.: Black Clover) para aparecer \"Assistindo Black Clover\" com a " +
                "capa. Vale até você trocar ou apagar.",
            color = RpmColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        RpmTextField(
            value = nome,
            onValueChange = { nome = it },
            label = "Nome do anime (opcional)",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton(
                "Salvar",
                {
                    // The preference receives the text as typed, while the confirmation label
                    // below shows it trimmed.
                    prefs.animeManual = nome
                    salvo = nome.trim()
                },
                Modifier.weight(1f),
            )
            // The erase button exists only while the field has non-blank text. It clears the
            // field, the preference and the label together.
            if (nome.isNotBlank()) {
                GhostButton(
                    "Apagar",
                    { nome = ""; prefs.animeManual = ""; salvo = "" },
                    Modifier.weight(1f),
                    color = RpmColors.danger,
                )
            }
        }
        // Blank `salvo` (empty or spaces only) counts as nothing saved and uses the muted colour.
        Text(
            if (salvo.isBlank()) "Nenhum anime salvo."
            else "Salvo: $salvo · a capa atualiza em alguns segundos.",
            color = if (salvo.isBlank()) RpmColors.muted else RpmColors.online,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Switch for `prefs.officialAppIcon`. Each toggle writes the preference immediately, and the
 * explanation text swaps between the on and off trade-off.
 */
@Composable
private fun IconeOficial() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var oficial by remember { mutableStateOf(prefs.officialAppIcon) }
    SectionCard("Ícone oficial do app") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val explicacao = if (oficial)
                "Ligado: o Discord mostra o ícone do YouTube/Spotify ao lado do nome, " +
                    "mas costuma ignorar a capa (aparece \"?\")."
            else
                "Desligado: a capa/thumbnail aparece. O ícone pequeno do app ao lado " +
                    "do nome some."
            Text(explicacao, Modifier.weight(1f),
                color = RpmColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(12.dp))
            Switch(
                checked = oficial,
                onCheckedChange = { oficial = it; prefs.officialAppIcon = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = RpmColors.onGold, checkedTrackColor = RpmColors.gold,
                    uncheckedThumbColor = RpmColors.muted, uncheckedTrackColor = RpmColors.glassStrong,
                    uncheckedBorderColor = RpmColors.outline,
                ),
            )
        }
    }
}

/**
 * Optional YouTube Data API key editor, collapsed by default. The key is written to
 * `prefs.youtubeApiKey` only when "Salvar" is pressed, and that also collapses the editor again.
 */
@Composable
private fun ChaveYouTube() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var aberto by remember { mutableStateOf(false) }
    var chave by remember { mutableStateOf(prefs.youtubeApiKey) }
    SectionCard("API do YouTube (opcional)") {
        Text(
            "Sem chave, o RPM acha o vídeo buscando pelo título. Com uma chave da " +
                "YouTube Data API v3 (grátis no Google Cloud), a busca fica mais precisa. " +
                "Cada chave tem um limite diário de buscas.",
            color = RpmColors.muted, style = MaterialTheme.typography.bodySmall,
        )
        // The button label follows the in-memory `chave`, so it says "Trocar chave" once any
        // non-blank key is loaded or typed.
        if (!aberto) {
            GhostButton(
                if (chave.isBlank()) "Adicionar chave" else "Trocar chave",
                { aberto = true }, Modifier.fillMaxWidth(),
            )
        } else {
            // Every edit is trimmed at once, so leading or trailing spaces never reach the field
            // or the stored key.
            RpmTextField(chave, { chave = it.trim() }, label = "Chave da API")
            GhostButton("Salvar", {
                prefs.youtubeApiKey = chave
                aberto = false
            }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds for the progress line.
 */
private fun time(ms: Long): String {
    // Integer division drops the sub-second part, so 125 999 ms becomes 125 s.
    val s = ms / 1000
    // Minutes are not folded into hours: 125 000 ms gives "2:05", and 3 725 000 ms gives "62:05".
    return "%d:%02d".format(s / 60, s % 60)
}
