/*
 * Lets the user link a Roblox session to the app and turn the Roblox presence on or off.
 * RobloxScreen holds the session value, the resolved user, the avatar URL, the error text and
 * which sub-screen is showing. RobloxLogin captures the session cookie from an embedded login
 * page, and RobloxCookieManual takes a pasted one. Both hand the value to the same save callback,
 * which stores it and returns to the main view. Each change of cookie triggers a lookup of the
 * user and avatar, and an invalid session empties the store. Presence state is read from
 * PresenceService flows, and the screen reacts when the service stops after emptying the store.
 */
package com.gardetix.rpm.ui

import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.RobloxApi
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.theme.RpmColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * User agent for the login WebView, so the site sees a mobile Chrome browser on Android 14 rather
 * than the WebView's default string.
 */
private const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
    "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

/**
 * Main Roblox screen: picks the connect view or the connected view from whether a cookie is held,
 * or hands the whole screen to a login sub-screen.
 */
@Composable
fun RobloxScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cookieStore = remember { RobloxApi.store(ctx) }
    val prefs = remember { Prefs(ctx) }

    // Read from the store once per composition lifetime; null means no session and selects the
    // connect layout below.
    var cookie by remember { mutableStateOf(cookieStore.get()) }
    var usuario by remember { mutableStateOf<RobloxApi.Usuario?>(null) }
    var avatar by remember { mutableStateOf<String?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }
    // Holds "inicio", "login" or "cookie"; any value other than the two handled in the when below
    // renders the main layout.
    var tela by remember { mutableStateOf("inicio") }
    var detail by remember { mutableStateOf(prefs.robloxDetail) }

    // These are collected from PresenceService, so the screen recomposes whenever the service
    // changes presence, the detected game or its status text.
    val robloxOn by PresenceService.roblox.collectAsState()
    val detectedName by PresenceService.detected.collectAsState()
    val status by PresenceService.status.collectAsState()

    // Uma sessão que expira com a presença ligada: o serviço esvazia a loja e para; a tela volta a conectar.
    LaunchedEffect(robloxOn, status) {
        // Service off, screen still holding a cookie, yet the store empty: this separates a
        // session the service dropped from a user who never connected. The service's status text
        // becomes the error shown on the connect view. The effect is keyed on both values so it
        // re-checks when either changes.
        if (!robloxOn && cookie != null && cookieStore.get() == null) {
            erro = status
            cookie = null
        }
    }

    // Quando tem cookie, resolve o usuário (valida a sessão e puxa o avatar).
    LaunchedEffect(cookie) {
        // Copied into a local so the value stays fixed across the suspending calls below and can
        // be smart-cast to non-null.
        val c = cookie
        if (c == null) {
            usuario = null
            return@LaunchedEffect
        }
        try {
            // eu both validates the session and supplies the id the avatar lookup needs, so it
            // must run first; erro is cleared only once both calls succeed.
            val u = RobloxApi.eu(c)
            usuario = u
            avatar = RobloxApi.avatar(u.id)
            erro = null
        } catch (e: Exception) {
            erro = e.message
            // Only SessaoInvalida wipes the stored session; any other exception leaves the cookie
            // in place and just shows its message.
            if (e is RobloxApi.SessaoInvalida) {
                cookieStore.clear()
                cookie = null
            }
        }
    }

    // Shared by both sub-screens. Saving before assigning cookie means the store already holds the
    // value when the cookie effect re-runs to validate it. Resetting tela brings back the main
    // layout.
    val salvarCookie: (String) -> Unit = { novo ->
        cookieStore.save(novo)
        cookie = novo
        tela = "inicio"
    }

    // Early return shows a sub-screen in place of the main column; their back action only resets
    // tela and leaves the cookie untouched.
    when (tela) {
        "login" -> {
            RobloxLogin(onBack = { tela = "inicio" }, onCookie = salvarCookie)
            return
        }
        "cookie" -> {
            RobloxCookieManual(onBack = { tela = "inicio" }, onCookie = salvarCookie)
            return
        }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(title = "Roblox", onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (cookie == null) {
                Text(
                    "Conecte sua conta Roblox para o RPM mostrar em qual jogo você está, " +
                        "com a capa do jogo e botões para entrar no mesmo servidor ou ver a página.",
                    color = RpmColors.muted,
                )
                GradientButton("Conectar conta Roblox", { tela = "login" }, Modifier.fillMaxWidth())
                TextButton(onClick = { tela = "cookie" }) { Text(I18n.tr("Colar sessão manualmente"), color = RpmColors.gold) }
                erro?.let {
                    Text(it, color = RpmColors.danger, style = MaterialTheme.typography.bodySmall)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp), tint = RpmColors.online)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "A sessão fica criptografada só neste aparelho.",
                        color = RpmColors.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else {
                // The avatar box shows an empty circle until the avatar URL arrives.
                SectionCard("Conta") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(48.dp).clip(CircleShape).background(RpmColors.glassStrong),
                        ) {
                            if (avatar != null) {
                                AsyncImage(
                                    model = avatar, contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Shows the loading text whenever usuario is null, which includes
                            // after a failed lookup that kept the cookie.
                            Text(usuario?.apelido ?: "Carregando…", fontWeight = FontWeight.SemiBold)
                            usuario?.let {
                                Text(
                                    "@${it.nome}", color = RpmColors.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    erro?.let {
                        Text(it, color = RpmColors.danger, style = MaterialTheme.typography.bodySmall)
                    }
                }

                SectionCard("Mostrar o jogo que estou jogando") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (detail) "Aparece o jogo, a capa, quem criou e os botões " +
                                "Entrar no jogo e Página do jogo." else "Aparece só \"Jogando Roblox\".",
                            modifier = Modifier.weight(1f), color = RpmColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.width(12.dp))
                        Switch(
                            checked = detail,
                            onCheckedChange = { v -> detail = v; prefs.robloxDetail = v },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = RpmColors.onGold,
                                checkedTrackColor = RpmColors.gold,
                                uncheckedThumbColor = RpmColors.muted,
                                uncheckedTrackColor = RpmColors.glassStrong,
                                uncheckedBorderColor = RpmColors.outline,
                            ),
                        )
                    }
                }

                // detectedName null while presence is on shows the searching text instead of a
                // game name.
                if (robloxOn) {
                    StatusPill(detectedName ?: "Procurando seu jogo…", RpmColors.online)
                    GhostButton(
                        "Desligar", { PresenceService.stop(ctx) }, Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Close,
                    )
                } else {
                    GradientButton(
                        "Ativar Roblox no perfil", { PresenceService.startRoblox(ctx) },
                        Modifier.fillMaxWidth(), icon = Icons.Rounded.PlayArrow,
                    )
                }
                WarningCard(
                    "Atualiza a cada 15 segundos. Os botões só aparecem para quem vê " +
                        "o seu perfil, não para você mesmo.",
                )
                GhostButton(
                    "Desconectar conta Roblox",
                    onClick = {
                        scope.launch {
                            // Stops presence first when it is running, then clears the store and
                            // the local cookie. Clearing the cookie switches back to the connect
                            // view and makes the cookie effect reset usuario.
                            if (robloxOn) PresenceService.stop(ctx)
                            cookieStore.clear()
                            cookie = null
                        }
                    },
                    color = RpmColors.danger,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Shows the site's login page in a WebView and polls the WebView cookie jar until a session cookie
 * appears.
 */
@Composable
private fun RobloxLogin(onBack: () -> Unit, onCookie: (String) -> Unit) {
    var pronto by remember { mutableStateOf(false) }
    // Checks every 1.5 s until pronto is set. If this composable leaves composition, the effect is
    // cancelled at delay and the polling ends.
    LaunchedEffect(Unit) {
        val cm = CookieManager.getInstance()
        while (!pronto) {
            delay(1500)
            // Example: a cookie header "a=1; .ROBLOSECURITY=XYZ" splits and trims to
            // ".ROBLOSECURITY=XYZ", and substringAfter the first "=" yields "XYZ"; if none
            // matches, c is null and the loop waits again.
            val c = cm.getCookie("https://www.roblox.com")
                ?.split(";")?.map { it.trim() }
                ?.firstOrNull { it.startsWith(".ROBLOSECURITY=") }
                ?.substringAfter("=")
            // removeAllCookies empties the whole WebView cookie jar, not just this site's, so the
            // captured session is no longer kept there. onCookie then switches tela, which removes
            // this composable.
            if (!c.isNullOrBlank()) { pronto = true; cm.removeAllCookies(null); onCookie(c) }
        }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar("Entrar no Roblox", onBack)
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    setBackgroundColor(RpmColors.bgElev.toArgb())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.userAgentString = MOBILE_UA
                    // Cookies must be accepted, or the login session never reaches CookieManager
                    // and the poll never finds it.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // A plain WebViewClient keeps link navigation inside this WebView instead of
                    // opening an external browser.
                    webViewClient = WebViewClient()
                    loadUrl("https://www.roblox.com/login")
                }
            },
            onRelease = { it.destroy() },
        )
    }
}

/**
 * Manual entry: the user pastes the cookie value, which goes to the same save callback as the
 * login flow.
 */
@Composable
private fun RobloxCookieManual(onBack: () -> Unit, onCookie: (String) -> Unit) {
    var value by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar("Sessão do Roblox", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                "Cole o valor do cookie .ROBLOSECURITY da sua conta. Ele fica criptografado " +
                    "só neste aparelho.",
                color = RpmColors.muted,
            )
            RpmTextField(
                value, { value = it.trim().removePrefix(".ROBLOSECURITY=") }, "Sessão",
                visual = PasswordVisualTransformation(),
            )
            WarningCard("Nunca passe esse valor para ninguém: ele dá acesso total à sua conta Roblox.")
            // The button is enabled only when the value is over 50 characters. No other check
            // happens here; the value is validated when the cookie effect calls eu.
            GradientButton("Salvar", { onCookie(value) }, Modifier.fillMaxWidth(), enabled = value.length > 50)
        }
    }
}
