package com.gardetix.rpm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gardetix.rpm.ui.theme.RpmColors

/** O fundo translúcido dos cartões e linhas. */
fun glass(modifier: Modifier, radius: Dp = 20.dp): Modifier {
    val forma = RoundedCornerShape(radius)
    return modifier.clip(forma).background(RpmColors.glass).border(1.dp, RpmColors.glassStrong, forma)
}

@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = I18n.tr("Voltar"), tint = RpmColors.text)
        }
        Text(I18n.tr(title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        glass(Modifier.fillMaxWidth()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(I18n.tr(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        subtitle?.let { Text(I18n.tr(it), color = RpmColors.muted, style = MaterialTheme.typography.bodySmall) }
        content()
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(I18n.tr(text), color = RpmColors.gold, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
}

@Composable
fun WarningCard(text: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(RpmColors.idle.copy(alpha = 0.12f)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Warning, null, Modifier.size(18.dp), tint = RpmColors.idle)
        Spacer(Modifier.width(10.dp))
        Text(I18n.tr(text), color = RpmColors.text, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun StatusPill(text: String, color: Color) {
    Row(
        Modifier.clip(CircleShape).background(color.copy(alpha = 0.15f)).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(I18n.tr(text), color = color, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    Row(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(if (enabled) RpmColors.brand else SolidColor(RpmColors.glassStrong))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val cor = if (enabled) RpmColors.onGold else RpmColors.muted
        icon?.let { Icon(it, null, Modifier.size(20.dp), tint = cor); Spacer(Modifier.width(8.dp)) }
        Text(I18n.tr(text), color = cor, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = RpmColors.text,
) {
    Row(
        modifier.clip(RoundedCornerShape(14.dp))
            .border(1.dp, RpmColors.outline, RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = color); Spacer(Modifier.width(8.dp)) }
        Text(I18n.tr(text), color = color, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun RpmTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    trailing: (@Composable () -> Unit)? = null,
    visual: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(I18n.tr(label)) },
        trailingIcon = trailing,
        visualTransformation = visual,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = RpmColors.gold,
            unfocusedBorderColor = RpmColors.outline,
            focusedLabelColor = RpmColors.gold,
            unfocusedLabelColor = RpmColors.muted,
            cursorColor = RpmColors.gold,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Uma opção marcável, com a prévia do que ela mostra à direita. */
@Composable
fun OpcaoComPrevia(
    titulo: String,
    selecionado: Boolean,
    previa: (@Composable () -> Unit)? = null,
    onSelecionar: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (selecionado) RpmColors.gold.copy(alpha = 0.15f) else RpmColors.glass)
            .border(1.dp, if (selecionado) RpmColors.gold else RpmColors.outline, RoundedCornerShape(14.dp))
            .clickable(role = Role.RadioButton, onClick = onSelecionar)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(16.dp).clip(CircleShape)
                .background(if (selecionado) RpmColors.gold else RpmColors.glassStrong),
        )
        Spacer(Modifier.width(12.dp))
        Text(I18n.tr(titulo), Modifier.weight(1f), color = if (selecionado) RpmColors.text else RpmColors.muted)
        previa?.let { Spacer(Modifier.width(8.dp)); it() }
    }
}

/** Prévia pequena de uma linha de status ("0:12 decorrido" em verde). */
@Composable
fun MiniPrevia(texto: String, verde: Boolean) {
    Text(
        I18n.tr(texto),
        color = if (verde) RpmColors.online else RpmColors.muted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

/** Prévia da barra de progresso. */
@Composable
fun MiniBarra() {
    Box(Modifier.width(56.dp).height(4.dp).clip(CircleShape).background(RpmColors.glassStrong)) {
        Box(Modifier.width(24.dp).height(4.dp).clip(CircleShape).background(RpmColors.online))
    }
}

/** Tipo da atividade: 0 Jogando, 2 Ouvindo, 3 Assistindo, 5 Competindo. */
@Composable
fun TypeSelector(type: Int, onChange: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(RpmColors.glassStrong).padding(4.dp),
    ) {
        listOf(0 to "Jogando", 2 to "Ouvindo", 3 to "Assistindo", 5 to "Competindo").forEach { (valor, nome) ->
            val on = valor == type
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .then(if (on) Modifier.background(RpmColors.brand) else Modifier)
                    .clickable(role = Role.Tab) { onChange(valor) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    I18n.tr(nome),
                    color = if (on) RpmColors.onGold else RpmColors.muted,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
