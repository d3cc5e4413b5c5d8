/*
 * Shows the automatic presence detection screen and lets the user control it. It reads
 * PresenceService's state flows through collectAsState, so each value the service publishes
 * recomposes the screen, and its buttons call back into that service to start or stop detection.
 * Usage access is checked on first composition and again on every ON_RESUME, because granting it
 * means leaving for system settings. While showPicker is true the screen shows AppPickerScreen
 * instead, and the back callback of that screen clears the flag. The retention choice and the app
 * count are read from and written to Prefs directly.
 */
package com.gardetix.rpm.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.AutoMode
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.gardetix.rpm.data.AppDetector
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.theme.RpmColors

/**
 * Detecção automática: mostra um presence conforme o app aberto no aparelho.
 */
@Composable
fun AutoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // auto drives most of the layout: the status card title, the colour of the dot, and whether
    // the start or the stop button is shown.
    val auto by PresenceService.auto.collectAsState()
    val detected by PresenceService.detected.collectAsState()
    val status by PresenceService.status.collectAsState()
    val imageError by PresenceService.imageError.collectAsState()
    val autoDiag by PresenceService.autoDiag.collectAsState()
    var showPicker by remember { mutableStateOf(false) }
    // This is computed only once when the screen enters composition; later changes arrive only
    // through the lifecycle observer below.
    var hasPermission by remember { mutableStateOf(AppDetector.hasPermission(context)) }
    // Keyed on showPicker, so closing the picker (true to false) changes the key and Prefs is read
    // again, and the count reflects apps chosen there.
    val selectedCount = remember(showPicker) { Prefs(context).selectedApps.size }

    // Reavalia a permissão sempre que a tela volta ao foco.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so the observer is registered again if the owner changes, and onDispose
    // removes it so it stops writing hasPermission once the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // For example, the user grants access in settings and comes back; ON_RESUME sets
                // this to true and the screen recomposes into the controls branch.
                hasPermission = AppDetector.hasPermission(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // This return comes after all state and effect calls, so those stay in composition while the
    // picker is shown and the resume observer keeps running.
    if (showPicker) {
        AppPickerScreen(onBack = { showPicker = false })
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        verticalArrangement = Arrangement.Top
    ) {
        TopBar("Detecção automática", onBack)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.size(84.dp).clip(CircleShape).background(RpmColors.brand),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.AutoMode, null, Modifier.size(42.dp), tint = RpmColors.onGold)
            }
            Text(
                "O RPM muda sua presença sozinho conforme o app que você abre.",
                color = RpmColors.muted, textAlign = TextAlign.Center
            )

            // Without permission only this card and the closing warning appear, so detection
            // cannot be started from here.
            if (!hasPermission) {
                SectionCard("Permissão necessária", null) {
                    Text(
                        "Para ver qual app está aberto, o Android pede a permissão de Acesso de uso. " +
                            "Toque abaixo, encontre o RPM na lista e ative.",
                        color = RpmColors.muted, style = MaterialTheme.typography.bodySmall
                    )
                    // The result of the settings screen is not read here; the ON_RESUME observer
                    // picks it up when the user returns.
                    GradientButton(
                        "Abrir configuração",
                        { context.startActivity(AppDetector.permissionIntent()) },
                        Modifier.fillMaxWidth()
                    )
                }
            } else {
                SectionCard(if (auto) "Em funcionamento" else "Pronto", null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(9.dp).clip(CircleShape)
                                .background(if (auto) RpmColors.online else RpmColors.muted)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (auto) {
                                // While detection is on, the detected app name takes priority, and
                                // the service's status text fills in when nothing has been
                                // detected yet.
                                if (detected != null) "Mostrando: $detected" else status
                            } else "Detecção desligada"
                        )
                    }
                    // Diagnóstico visível: se um ícone não aparecer, o motivo fica na tela.
                    imageError?.let {
                        // This appears whenever imageError is non-null, whether or not detection
                        // is currently on.
                        Text(
                            "Ícone: $it",
                            color = RpmColors.danger,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The button follows auto, which only changes when the service publishes a new
                    // value, so a tap does not flip it locally.
                    if (!auto) {
                        GradientButton(
                            "Ligar detecção",
                            { PresenceService.startAuto(context) },
                            Modifier.fillMaxWidth(), icon = Icons.Rounded.PlayArrow
                        )
                    } else {
                        GhostButton(
                            "Desligar",
                            { PresenceService.stop(context) },
                            Modifier.fillMaxWidth(), icon = Icons.Rounded.Close
                        )
                    }
                }
                // Por quanto tempo o status fica depois de sair do app.
                SectionCard("Ao sair do app", null) {
                    // This is remembered without a key, so Prefs is read only when the card enters
                    // composition; afterwards the local state drives the highlight.
                    var manter by remember { mutableIntStateOf(Prefs(context).autoManter) }
                    Text(
                        "Abrir o Discord para ver seu perfil ou voltar ao RPM nunca tira o status.",
                        color = RpmColors.muted, style = MaterialTheme.typography.bodySmall
                    )
                    // Values are minutes, and -1 means keep the status until another listed app
                    // opens. The selection uses equality, so a stored value missing from this list
                    // (say 15) highlights no option.
                    listOf(
                        0 to "O status some na hora",
                        5 to "Mantém por 5 minutos",
                        10 to "Mantém por 10 minutos",
                        30 to "Mantém por 30 minutos",
                        -1 to "Mantém até abrir outro app da lista"
                    ).forEach { (min, label) ->
                        OpcaoComPrevia(label, manter == min) {
                            // Local state is set first so the highlight moves at once, then the
                            // value is saved so it survives leaving the screen.
                            manter = min
                            Prefs(context).autoManter = min
                        }
                    }
                }

                // Diagnóstico ao vivo da detecção, só enquanto ela está ligada.
                if (auto && autoDiag.isNotEmpty()) {
                    SectionCard("Diagnóstico", null) {
                        // Each entry of autoDiag becomes its own line of text, in list order.
                        for (linha in autoDiag) {
                            Text(
                                linha, color = RpmColors.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Text(
                            "Abra o app que você quer mostrar, volte aqui e tire um print desta parte.",
                            color = RpmColors.gold, style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                SectionCard("Quais apps", null) {
                    // Zero selected apps means every app counts; with 3 chosen the text reads
                    // "Agora: 3 app(s) escolhidos."
                    val texto = if (selectedCount == 0) {
                        "Agora: qualquer app que você abrir."
                    } else {
                        "Agora: $selectedCount app(s) escolhidos."
                    }
                    Text(
                        texto, color = RpmColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Setting the flag makes the next composition hit the early return and show
                    // the picker.
                    GhostButton(
                        "Escolher apps do aparelho",
                        { showPicker = true },
                        Modifier.fillMaxWidth()
                    )
                }
            }

            // This warning is shown in both branches, with or without permission.
            WarningCard(
                "A detecção mostra o nome do app aberto. Alguns apps aparecem sem ícone por enquanto."
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
