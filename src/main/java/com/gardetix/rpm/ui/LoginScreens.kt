/*
 * These screens are the sign-in paths, and each one ends by handing a token string to onToken. The
 * token screen passes the typed text on. The e-mail path runs DiscordApi.login or loginMfa in a
 * coroutine and reacts to each LoginResult: it moves to a 2FA step, or opens a captcha and then
 * repeats the same stored call with the answer. The captcha and the web login both run in a
 * WebView built by WebDialog. The captcha returns its key through a JavaScript bridge posted to
 * the main thread. The web login reads the Authorization header of the page's own API requests.
 */
package com.gardetix.rpm.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.gardetix.rpm.data.CaptchaResposta
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.LoginResult
import com.gardetix.rpm.data.enviarSms
import com.gardetix.rpm.data.login
import com.gardetix.rpm.data.loginMfa
import com.gardetix.rpm.ui.theme.RpmColors
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    // Plain remember is used here, so the typed token and the chosen mode are lost on a
    // configuration change.
    var token by remember { mutableStateOf("") }
    var porEmail by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(if (porEmail) "Entrar com e-mail e senha" else "Entrar por token", onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (porEmail) {
                // Switching back to the token field keeps what was typed there, because that state
                // lives in this function.
                EmailLogin(onToken = onToken, onUsarToken = { porEmail = false })
            } else {
                RpmTextField(token, { token = it }, "Token", visual = PasswordVisualTransformation())
                WarningCard("Nunca envie seu token para ninguém. Quem tem o token tem acesso total à sua conta.")
                // Um campo que fica vazio depois de limpo (só aspas, "Authorization:"…) não segue adiante.
                val limpo = DiscordApi.limparToken(token)
                // The click passes the raw field text to onToken, not limpo; limpo only gates the
                // button.
                GradientButton(
                    "Entrar com token",
                    { if (limpo.isNotEmpty()) onToken(token) },
                    Modifier.fillMaxWidth(),
                    enabled = limpo.isNotEmpty(),
                )
                GhostButton("Entrar com e-mail e senha", { porEmail = true }, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * O login por e-mail e senha: o formulário, o passo do 2FA (autenticador, SMS ou backup) e, quando o
 * Discord pede, o captcha, depois do qual a mesma chamada é repetida com a resposta.
 */
@Composable
private fun EmailLogin(onToken: (String) -> Unit, onUsarToken: () -> Unit) {
    // The scope belongs to the composition, so a login call still running is cancelled if this
    // form leaves the screen.
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var carregando by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    // A non-null mfa switches the form from credentials to the verification step.
    var mfa by remember { mutableStateOf<LoginResult.NeedsMfa?>(null) }
    var tipo by remember { mutableStateOf("totp") }
    var codigo by remember { mutableStateOf("") }
    var sms by remember { mutableStateOf<String?>(null) }
    var captcha by remember { mutableStateOf<LoginResult.NeedsCaptcha?>(null) }
    // repetir holds the last call that ended in a captcha, so the solved key can be sent back
    // through that same call.
    var repetir by remember { mutableStateOf<(suspend (CaptchaResposta?) -> LoginResult)?>(null) }

    // tentar sets the loading flag, clears the error, then runs the call with an optional captcha
    // answer and routes the result. For NeedsCaptcha it saves the same lambda, so the retry reuses
    // the credentials or code captured when the button was pressed.
    fun tentar(chamada: suspend (CaptchaResposta?) -> LoginResult, resposta: CaptchaResposta? = null) {
        carregando = true
        erro = null
        scope.launch {
            val r = chamada(resposta)
            carregando = false
            when (r) {
                is LoginResult.Success -> onToken(r.token)
                is LoginResult.NeedsMfa -> {
                    mfa = r
                    // The default method is the first one offered, in the order totp, sms, backup.
                    // For example, sms=true and totp=false gives "sms"; if no flag is set the
                    // result is "backup".
                    tipo = if (r.totp) "totp" else if (r.sms) "sms" else "backup"
                    codigo = ""
                }
                is LoginResult.NeedsCaptcha -> { captcha = r; repetir = chamada }
                is LoginResult.InvalidCredentials -> erro = r.message
                is LoginResult.Error -> erro = r.message
            }
        }
    }

    // The dialog shows while captcha is set, and every callback clears captcha first so the dialog
    // closes. onKey builds the answer from the key plus the rqtoken and sessionId of the same
    // request, then reruns the stored call.
    captcha?.let { pedido ->
        CaptchaDialog(
            pedido,
            onKey = { key ->
                captcha = null
                repetir?.let { tentar(it, CaptchaResposta(key, pedido.rqtoken, pedido.sessionId)) }
            },
            onErro = { captcha = null; erro = "Erro no captcha: $it" },
            onClose = {
                captcha = null
                erro = "O Discord pediu uma confirmação de robô (captcha). Toque em Entrar para resolver de novo, ou entre com o token."
            },
        )
    }

    // Copying the delegated state into a local val lets the compiler smart-cast it to non-null
    // below.
    val ticket = mfa
    if (ticket != null) {
        SectionLabel("Verificação")
        // Only the methods the ticket flags become options, and picking one clears the typed code.
        listOfNotNull(
            ("totp" to "Autenticador").takeIf { ticket.totp },
            ("sms" to "SMS").takeIf { ticket.sms },
            ("backup" to "Backup").takeIf { ticket.backup },
        ).forEach { (t, nome) -> OpcaoComPrevia(nome, tipo == t) { tipo = t; codigo = "" } }
        Text(
            I18n.tr(
                when (tipo) {
                    "sms" -> "Toque em \"Enviar SMS\" e digite o código de 6 dígitos que chegar no seu celular."
                    "backup" -> "Digite um dos seus códigos de backup do Discord (8 caracteres, com letras e números)."
                    else -> "Digite o código de 6 dígitos que aparece AGORA no seu app autenticador (Google Authenticator, Authy…). Ele muda a cada 30 segundos."
                },
            ),
            color = RpmColors.muted, style = MaterialTheme.typography.bodySmall,
        )
        // A null sms means no send was tried yet. After a try it holds the success or failure
        // text, and the button label changes to resend.
        if (tipo == "sms") {
            GhostButton(if (sms == null) "Enviar SMS" else "Reenviar SMS", {
                scope.launch {
                    // runCatching turns a failed send into a message instead of an exception
                    // escaping the coroutine.
                    sms = runCatching { DiscordApi.enviarSms(ticket.ticket) }
                        .fold({ "Código enviado para $it" }, { "Não deu para enviar o SMS: ${it.message}" })
                }
            }, Modifier.fillMaxWidth())
            sms?.let { Text(I18n.tr(it), color = RpmColors.muted, style = MaterialTheme.typography.bodySmall) }
        }
        RpmTextField(codigo, { codigo = it }, "Código de verificação")
        erro?.let { Text(I18n.tr(it), color = RpmColors.danger, style = MaterialTheme.typography.bodySmall) }
        // The click lambda captures these values from the current composition; each keystroke
        // recomposes and builds a new lambda.
        val (c, t) = codigo to tipo
        // The button is disabled while a call runs, which blocks a second submit, and also while
        // the code is blank.
        GradientButton(
            if (carregando) "Entrando…" else "Confirmar",
            { tentar({ resposta -> DiscordApi.loginMfa(c, ticket, t, resposta) }) },
            Modifier.fillMaxWidth(),
            enabled = !carregando && codigo.isNotBlank(),
        )
    } else {
        RpmTextField(login, { login = it }, "E-mail ou telefone")
        RpmTextField(senha, { senha = it }, "Senha", visual = PasswordVisualTransformation())
        erro?.let { Text(I18n.tr(it), color = RpmColors.danger, style = MaterialTheme.typography.bodySmall) }
        // Login must be non-blank, but the password only needs to be non-empty, so a password of
        // spaces is accepted.
        val (l, p) = login to senha
        GradientButton(
            if (carregando) "Entrando…" else "Entrar",
            { tentar({ resposta -> DiscordApi.login(l, p, resposta) }) },
            Modifier.fillMaxWidth(),
            enabled = !carregando && login.isNotBlank() && senha.isNotEmpty(),
        )
        Text(
            I18n.tr("Seu e-mail e senha não são salvos, só o token fica no aparelho."),
            color = RpmColors.muted, style = MaterialTheme.typography.labelMedium,
        )
    }
    // This link back to token entry shows in both the credentials step and the verification step.
    GhostButton("Usar token", onUsarToken, Modifier.fillMaxWidth())
}

/**
 * O captcha que o Discord pede no login: a página do widget (sitekey e rqdata do pedido) num WebView,
 * que devolve a chave resolvida ou o erro pela ponte JavaScript "RPM".
 */
@Composable
private fun CaptchaDialog(
    pedido: LoginResult.NeedsCaptcha,
    onKey: (String) -> Unit,
    onErro: (String) -> Unit,
    onClose: () -> Unit,
) = WebDialog(
    "Verificação de robô",
    "O Discord quer confirmar que você não é um robô. Resolva o desafio abaixo e o login continua sozinho.",
    onClose,
) {
    // The name "RPM" matches the RPM.resolvido and RPM.erro calls in the page. The Handler on the
    // main looper is needed because WebView calls JavaScript interface methods off the main
    // thread.
    addJavascriptInterface(CaptchaPonte(Handler(Looper.getMainLooper()), onKey, onErro), "RPM")
    // The discord.com login URL as base gives the inline page that origin instead of a blank one;
    // the HTML itself comes from captchaHtml.
    loadDataWithBaseURL("https://discord.com/login", captchaHtml(pedido), "text/html", "utf-8", null)
}

/** A página do widget hCaptcha: renderiza com a sitekey, passa o rqdata e chama a ponte. */
private fun captchaHtml(pedido: LoginResult.NeedsCaptcha): String = """
    <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
    <script src="https://js.hcaptcha.com/1/api.js?render=explicit&onload=carregar" async defer></script></head>
    <body style="margin:0;padding-top:24px;display:flex;justify-content:center;background:transparent">
    <div id="captcha"></div>
    <script>
    function carregar() {
      var id = hcaptcha.render('captcha', {
        sitekey: ${JSONObject.quote(pedido.sitekey)}, theme: 'dark',
        callback: function (k) { RPM.resolvido(k); },
        'error-callback': function (e) { RPM.erro(String(e)); },
        'expired-callback': function () { RPM.erro('expired'); }
      });
      var rqdata = ${JSONObject.quote(pedido.rqdata.orEmpty())};
      if (rqdata) hcaptcha.setData(id, { rqdata: rqdata });
    }
    </script></body></html>
""".trimIndent()

/** A ponte que a página do captcha chama, numa thread do WebView: entrega na principal, a chave uma vez só. */
private class CaptchaPonte(
    private val principal: Handler,
    private val onKey: (String) -> Unit,
    private val onErro: (String) -> Unit,
) {
    // entregue is read and written only inside runnables posted to the main thread, so the
    // check-and-set cannot race.
    private var entregue = false

    @JavascriptInterface
    fun resolvido(key: String) {
        // A second solved key, after the first, is ignored. This matters because onKey reruns the
        // login.
        principal.post { if (!entregue) { entregue = true; onKey(key) } }
    }

    @JavascriptInterface
    fun erro(motivo: String) {
        // Errors are not deduplicated; each one, including an 'expired' notice, reaches onErro.
        principal.post { onErro(motivo) }
    }
}

/**
 * O login pelo site do Discord: quando a página já entrou na conta, as chamadas dela à API levam o
 * token no cabeçalho Authorization, e ele é entregue a onToken uma vez.
 */
@Composable
fun WebLoginDialog(onClose: () -> Unit, onToken: (String) -> Unit) = WebDialog("Entrar no Discord", "discord.com · site oficial", onClose) {
    val principal = Handler(Looper.getMainLooper())
    // This local flag is captured by the client and touched only in runnables posted to the main
    // looper, so onToken runs at most once per WebView.
    var entregue = false
    webViewClient = object : WebViewClient() {
        // This runs on a WebView background thread for each request. Returning null lets the
        // WebView load the request unchanged, so the method only observes.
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

/** Um diálogo de tela cheia: o título, uma nota e um WebView com JavaScript, que [abrir] prepara e carrega. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebDialog(titulo: String, nota: String, onClose: () -> Unit, abrir: WebView.() -> Unit) {
    // usePlatformDefaultWidth=false lets the dialog fill the whole screen instead of the
    // platform's narrow dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(RpmColors.bg).safeDrawingPadding()) {
            TopBar(titulo, onClose)
            Text(
                I18n.tr(nota),
                Modifier.padding(horizontal = 20.dp), color = RpmColors.muted, style = MaterialTheme.typography.labelMedium,
            )
            // factory runs once per view and enables the settings before calling abrir, so the
            // first load already has JavaScript and DOM storage. onRelease destroys the WebView
            // when the dialog leaves composition.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        abrir()
                    }
                },
                onRelease = { it.destroy() },
            )
        }
    }
}
