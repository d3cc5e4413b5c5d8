/*
 * HomeScreen works as a small router. A saveable, nullable Route picks which function screen
 * replaces the home content. When the route is null it draws the profile header, a two-column grid
 * of function cards and the logout button. The green dot on each card comes from PresenceService's
 * running, auto, media and roblox state flows. Every sub-screen gets the same callback, which
 * clears the route. The system back button also clears it while a route is set.
 */
package com.gardetix.rpm.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AutoMode
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.ViewModule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardetix.rpm.data.DiscordUser
import com.gardetix.rpm.data.Presets
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.theme.RpmColors

/** As telas de função que a Home abre. */
enum class Route { CustomRpc, Auto, Presets, Videos, Musicas, Roblox, Ajustes }

@Composable
fun HomeScreen(user: DiscordUser?, onLogout: () -> Unit) {
    // rememberSaveable keeps the open screen across configuration changes; an enum value can be
    // saved without a custom Saver.
    var rota by rememberSaveable { mutableStateOf<Route?>(null) }
    val voltar = { rota = null }
    // Back is intercepted only while a sub-screen is open, so on the home content it falls through
    // to the activity.
    BackHandler(enabled = rota != null) { rota = null }
    // Each branch emits only its sub-screen and returns, so nothing below is composed while a
    // route is set. Presets, Videos and Musicas reuse shared screens with different arguments.
    when (rota) {
        Route.CustomRpc -> return CustomRpcScreen(onBack = voltar)
        Route.Auto -> return AutoScreen(onBack = voltar)
        Route.Presets -> return PresetsScreen("Presets RPM", Presets.grupos, onBack = voltar)
        Route.Videos -> return MediaScreen("Vídeos", listening = false, onBack = voltar)
        Route.Musicas -> return MediaScreen("Músicas", listening = true, onBack = voltar)
        Route.Roblox -> return RobloxScreen(onBack = voltar)
        Route.Ajustes -> return AjustesScreen(onBack = voltar)
        null -> {}
    }

    // collectAsState makes the cards recompose whenever the service changes any of these flags.
    val running by PresenceService.running.collectAsState()
    val auto by PresenceService.auto.collectAsState()
    val media by PresenceService.media.collectAsState()
    val roblox by PresenceService.roblox.collectAsState()
    // Manual mode means the service runs with none of the three automatic modes on. For example,
    // running=true with media=true gives manual=false, so only the Vídeos and Músicas cards show
    // the dot. Custom RPC and Presets share this flag.
    val manual = running && !auto && !media && !roblox
    val itens = listOf(
        FuncItem(Icons.Rounded.Edit, "Custom RPC", "Você cria do zero", Route.CustomRpc, manual),
        FuncItem(Icons.Rounded.AutoMode, "Detecção automática", "Captura o app aberto", Route.Auto, auto),
        FuncItem(Icons.Rounded.ViewModule, "Presets RPM", "Jogos prontos com capa", Route.Presets, manual),
        FuncItem(Icons.Rounded.PlayCircle, "Vídeos", "YouTube, animes, séries", Route.Videos, media),
        FuncItem(Icons.Rounded.MusicNote, "Músicas", "O que você está ouvindo", Route.Musicas, media),
        FuncItem(Icons.Rounded.SportsEsports, "Roblox", "Mostre seu jogo", Route.Roblox, roblox),
    )

    // safeDrawingPadding comes before the scroll, so content stays clear of the system bars; the
    // inner padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The circle is drawn even with no user yet, and its background acts as the avatar
            // placeholder.
            Box(Modifier.size(56.dp).clip(CircleShape).background(RpmColors.glassStrong)) {
                if (user != null) {
                    AsyncImage(user.avatarUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(I18n.tr("Você"), color = RpmColors.muted, style = MaterialTheme.typography.labelMedium)
                // While user is null the header shows the translated loading text and no @username
                // line.
                Text(user?.displayName ?: I18n.tr("Carregando…"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                user?.let { Text("@${it.username}", color = RpmColors.muted, style = MaterialTheme.typography.bodySmall) }
            }
            // The weighted spacer takes the leftover width, pushing the settings button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { rota = Route.Ajustes }) {
                Icon(Icons.Rounded.Settings, contentDescription = I18n.tr("Ajustes"), tint = RpmColors.muted)
            }
        }
        SectionLabel("Funções")
        // The six items give three rows of two; weight(1f) on each card splits a row equally.
        itens.chunked(2).forEach { linha ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A click only sets the route; the next recomposition takes the early-return
                // branch above.
                linha.forEach { item -> FuncCard(item, Modifier.weight(1f)) { rota = item.route } }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Logout is handed straight to the caller; this screen clears no state of its own.
        GhostButton("Sair da conta", onLogout, Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.Logout, color = RpmColors.danger)
    }
}

/**
 * The card's chain starts from glass(modifier), which carries the caller's weight. clickable comes
 * before padding, so the padded area is also clickable. The title and subtitle are stored
 * untranslated in FuncItem and go through I18n.tr only here, when drawn. The active dot sits at
 * the far right, pushed there by a weighted spacer, and is drawn only when item.active is true.
 */
@Composable
private fun FuncCard(item: FuncItem, modifier: Modifier, onClick: () -> Unit) {
    Column(
        glass(modifier).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(item.icon, null, Modifier.size(28.dp), tint = RpmColors.gold)
            Spacer(Modifier.weight(1f))
            if (item.active) Box(Modifier.size(9.dp).clip(CircleShape).background(RpmColors.online))
        }
        Text(I18n.tr(item.title), fontWeight = FontWeight.SemiBold)
        Text(I18n.tr(item.subtitle), color = RpmColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
