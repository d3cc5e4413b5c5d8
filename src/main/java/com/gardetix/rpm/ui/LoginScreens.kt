package com.gardetix.rpm.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.gardetix.rpm.R
import com.gardetix.rpm.ui.theme.RpmColors

@Composable
fun WelcomeScreen(onDiscord: () -> Unit, onToken: () -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = "RPM", Modifier.size(96.dp))
        Text("RPM", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
        Text(I18n.tr("Rich Presence Mobile"), color = RpmColors.muted)
        Spacer(Modifier.height(16.dp))
        GradientButton("Entrar com Discord", onDiscord, Modifier.fillMaxWidth())
        GhostButton("Tenho um token", onToken, Modifier.fillMaxWidth())
        Text(
            I18n.tr("Seu token fica só neste aparelho"),
            color = RpmColors.muted, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun TokenLoginScreen(onBack: () -> Unit, onToken: (String) -> Unit) {
    var token by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar("Entrar por token", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            RpmTextField(token, { token = it }, "Token", visual = PasswordVisualTransformation())
            WarningCard("Nunca envie seu token para ninguém. Quem tem o token tem acesso total à sua conta.")
            // Um campo em branco não segue adiante.
            GradientButton(
                "Entrar com token",
                { if (token.isNotBlank()) onToken(token) },
                Modifier.fillMaxWidth(),
                enabled = token.isNotBlank(),
            )
        }
    }
}

/**
 * O login pelo site do Discord: quando a página já entrou na conta, as chamadas dela à API levam o
 * token no cabeçalho Authorization, e ele é entregue a onToken uma vez.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebLoginDialog(onClose: () -> Unit, onToken: (String) -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(RpmColors.bg).safeDrawingPadding()) {
            TopBar("Entrar no Discord", onClose)
            Text(
                I18n.tr("discord.com · site oficial"),
                Modifier.padding(horizontal = 20.dp), color = RpmColors.muted, style = MaterialTheme.typography.labelMedium,
            )
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        val principal = Handler(Looper.getMainLooper())
                        var entregue = false
                        webViewClient = object : WebViewClient() {
                            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                                val url = request.url
                                val token = request.requestHeaders?.entries
                                    ?.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }?.value
                                if (url.host == "discord.com" && url.path.orEmpty().startsWith("/api/") && !token.isNullOrBlank()) {
                                    principal.post { if (!entregue) { entregue = true; onToken(token) } }
                                }
                                return null
                            }
                        }
                        loadUrl("https://discord.com/login")
                    }
                },
                onRelease = { it.destroy() },
            )
        }
    }
}
