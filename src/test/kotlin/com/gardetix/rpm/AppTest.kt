package com.gardetix.rpm

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.StatusSalvo
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.gateway.RpcActivity
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Os jobs da partida, do login, da saída e da presença em si, a partir da MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR-w400dp-h900dp")
class AppTest : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val nome = "Gardê"

    // Os quadros do Compose só andam com o relógio da regra.
    private fun ate(c: () -> Boolean) = esperar { rule.waitForIdle(); c() }
    /**
     * Goes through ate, so each poll first lets Compose settle; any number of matches counts as
     * found.
     */
    private fun ver(texto: String) = ate { rule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
    private fun atividades() = StandIns.discord.presenca(StandIns.TOKEN)?.optJSONArray("activities")?.length()
    /**
     * Null after sign-out or after a rejected token.
     */
    private fun token() = TokenStore(app).get()

    @Test
    fun comecaNaBoasVindasOuNaHome() {
        // use closes the first launch, so the launch after entrar starts fresh and must open on
        // home, shown by the account name.
        lancar().use {
            ver("Entrar com Discord"); ver("Tenho um token")
        }
        entrar()
        lancar().use { ver(nome) }
    }

    @Test
    fun entraComTokenLimpoOuVoltaSeORecusam() {
        lancar()
        // Each attempt starts from the welcome screen, checks that the submit button is disabled
        // while the field is empty, then types and submits.
        fun digitar(t: String) {
            rule.onNodeWithText("Tenho um token").performClick()
            ver("Entrar com token")
            rule.onNodeWithText("Entrar com token").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextInput(t)
            rule.onNodeWithText("Entrar com token").performClick()
        }
        // Só aspas e "Authorization:": nada sobra depois de limpo, e o botão não segue.
        rule.onNodeWithText("Tenho um token").performClick()
        // Input made only of quotes and the header label cleans to nothing, so the button must
        // stay disabled.
        rule.onNode(hasSetTextAction()).performTextInput(" \"Authorization:\" ")
        rule.onNodeWithText("Entrar com token").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Voltar").performClick()
        ver("Tenho um token")
        digitar("token-que-ninguem-conhece")
        // An unknown token is refused: nothing is stored and the welcome screen returns.
        ate { token() == null }
        ver("Tenho um token")
        // Quotes, spaces and a Bearer prefix are stripped, so the stored value equals
        // StandIns.TOKEN exactly.
        digitar(" \"Bearer ${StandIns.TOKEN}\" ")
        ver(nome)
        assertEquals(StandIns.TOKEN, token())
        // O arquivo das preferências guarda o token criptografado, nunca o texto dele.
        val arquivo = File(app.dataDir, "shared_prefs/token_discord.xml")
        // Waits until the XML holds the token entry, then checks that the token's last
        // dot-separated part never appears in it as plain text.
        esperar { arquivo.exists() && arquivo.readText().contains("name=\"token\"") }
        assertFalse(arquivo.readText().contains(StandIns.TOKEN.substringAfterLast('.')))
        // As regras da limpeza: aspas de todo tipo, "Authorization:", "Bearer " e espaços no meio.
        assertEquals("abc", DiscordApi.limparToken(" `Authorization: \"Bearer a b\tc\"` "))
    }

    @Test
    fun entraPeloSiteDoDiscord() {
        lancar()
        ver("Entrar com Discord")
        rule.onNodeWithText("Entrar com Discord").performClick()
        var web: WebView? = null
        // The site is hosted in a dialog, and the WebView is found by walking its view tree.
        ate { web = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::acharWebView); web != null }
        // A hand-built request to the current-user endpoint that carries the token in its
        // Authorization header, as the page sends after login.
        val pedido = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://discord.com/api/v9/users/@me")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Authorization" to StandIns.TOKEN)
        }
        // Passing it to the client's shouldInterceptRequest is enough for the app to capture the
        // header, store the token and move to home.
        web!!.webViewClient.shouldInterceptRequest(web, pedido)
        ver(nome)
        assertEquals(StandIns.TOKEN, token())
    }

    /**
     * Fields are matched by label together with an editable action, which picks the right one of
     * several inputs.
     */
    private fun campo(rotulo: String, texto: String) = rule.onNode(hasSetTextAction() and hasText(rotulo)).performTextInput(texto)
    private fun tocar(texto: String) = rule.onNodeWithText(texto).performClick()

    /**
     * E-mail login is reached through the token screen, hence the two taps.
     */
    private fun abrirLoginPorEmail() {
        lancar()
        ver("Tenho um token")
        tocar("Tenho um token")
        ver("Entrar com e-mail e senha")
        tocar("Entrar com e-mail e senha")
        ver("E-mail ou telefone")
    }

    @Test
    fun entraComEmailSenhaESegundoFatorPorSms() {
        abrirLoginPorEmail()
        campo("E-mail ou telefone", "bia@example.com")
        campo("Senha", "senha-errada")
        tocar("Entrar")
        // A wrong password shows the error and keeps the typed e-mail. The password is then
        // replaced rather than appended to.
        ver("Login ou senha inválidos.")
        rule.onNode(hasSetTextAction() and hasText("bia@example.com")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Senha")).performTextReplacement("senha-da-bia-456")
        tocar("Entrar")
        ver("Verificação")
        // The second-factor screen offers three methods and opens on the authenticator, whose
        // instructions are checked in full.
        listOf("Autenticador", "SMS", "Backup").forEach { ver(it) }
        ver("Digite o código de 6 dígitos que aparece AGORA no seu app autenticador (Google Authenticator, Authy…). Ele muda a cada 30 segundos.")
        tocar("SMS")
        tocar("Enviar SMS")
        // Sending shows the masked destination number and a resend button.
        ver("Código enviado para +55*******4321")
        ver("Reenviar SMS")
        // The code is typed with a space in the middle, and confirming still signs in.
        campo("Código de verificação", "654 321")
        tocar("Confirmar")
        ver("Bia")
        assertEquals(StandIns.discord.contas.values.first { it.username == "bia2fa" }.token, token())
    }

    @Test
    fun captchaDoLoginRepeteAChamadaComAChave() {
        abrirLoginPorEmail()
        campo("E-mail ou telefone", "caio@example.com")
        campo("Senha", "senha-do-caio-789")
        // Taps Entrar, waits for a showing dialog holding a WebView and the captcha title, then
        // returns the JavaScript object registered as RPM.
        fun ponte(): Any {
            tocar("Entrar")
            var web: WebView? = null
            ate { web = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::acharWebView); web != null }
            ver("Verificação de robô")
            return shadowOf(web!!).getJavascriptInterface("RPM")
        }
        // Calls a bridge method by reflection with one String, as the page script would;
        // isAccessible allows a non-public class.
        fun chamar(p: Any, metodo: String, valor: String) =
            p.javaClass.getMethod(metodo, String::class.java).apply { isAccessible = true }.invoke(p, valor)
        // Fechar o desafio ou um erro do widget voltam ao formulário com o aviso.
        ponte()
        // The last Back node belongs to the dialog. Closing it returns to the form with the retry
        // hint.
        rule.onAllNodesWithContentDescription("Voltar").onLast().performClick()
        ver("O Discord pediu uma confirmação de robô (captcha). Toque em Entrar para resolver de novo, ou entre com o token.")
        // A widget error shows its reason in the message.
        chamar(ponte(), "erro", "network-error")
        ver("Erro no captcha: network-error")
        chamar(ponte(), "resolvido", "P1_chave-resolvida")
        ver("caio")
        assertEquals(StandIns.discord.contas.values.first { it.username == "caio" }.token, token())
    }

    /**
     * Depth-first search that returns the first WebView found; views that are neither end the
     * branch with null.
     */
    private fun acharWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { acharWebView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun saiDaContaParandoAPresenca() {
        entrar()
        // Starts a one-activity presence before the screen opens, so sign-out has something to
        // stop.
        PresenceService.start(app, RpcActivity("Teste", details = "d"))
        esperar { atividades() == 1 }
        lancar()
        ver(nome)
        rule.onNodeWithText("Sair da conta").performScrollTo().performClick()
        ate { atividades() == 0 }
        assertNull(token())
        ver("Tenho um token")
    }

    @Test
    fun religaOUltimoStatusUmaVezESoComToken() {
        Prefs(app).ultimo = StatusSalvo("Meu", "Estudando", details = "Capítulo 3")
        fun abrir() = lancar(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_LIGAR_ULTIMO, true))
        // Without a token, the extra starts no service.
        abrir().use { rule.waitForIdle(); assertNull(shadowOf(app).peekNextStartedService()) }
        entrar()
        val tela = abrir()
        esperar { StandIns.discord.presenca(StandIns.TOKEN)?.optJSONArray("activities")?.optJSONObject(0)?.optString("details") == "Capítulo 3" }
        // The extra is removed from the intent after use, which is why recreate below starts no
        // second service.
        tela.onActivity { assertFalse(it.intent.hasExtra(MainActivity.EXTRA_LIGAR_ULTIMO)) }
        tela.recreate()
        rule.waitForIdle()
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun servicoEmPrimeiroPlanoReconectaERecusaToken() {
        // O teste faz o papel do Android com o serviço, para ver o primeiro plano.
        fun ligar(): ServiceController<PresenceService> {
            // start only queues the intent. Building the service from nextStartedService and
            // running create and startCommand plays the system's part.
            PresenceService.start(app, RpcActivity("Teste"))
            return Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
        }
        entrar()
        val s = ligar()
        esperar { PresenceService.status.value == "Conectado como $nome" && atividades() == 1 }
        val nm = app.getSystemService(NotificationManager::class.java)
        // Notification id 1 shows the same status text, and the foreground notification uses the
        // app's status icon.
        esperar { shadowOf(nm).getNotification(1)?.extras?.getString(NotificationCompat.EXTRA_TEXT) == "Conectado como $nome" }
        val n = shadowOf(s.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_rpm, n.smallIcon.resId)
        // Uma queda: reconecta e a presença volta com o IDENTIFY novo.
        StandIns.discord.derrubar()
        esperar { PresenceService.status.value == "Sem conexão. Tentando de novo em 2s…" }
        esperar { PresenceService.status.value == "Conectado como $nome" && atividades() == 1 }
        // Destroying the service removes the presence.
        s.destroy()
        esperar { atividades() == 0 }

        // A token that the gateway refuses ends in the invalid-token status.
        entrar("token-que-o-gateway-recusa")
        val recusado = ligar()
        esperar { PresenceService.status.value == "Token inválido. Faça login de novo." }
        recusado.destroy()

        // With no token stored, the status is already set when startCommand returns, so it is
        // checked without waiting.
        TokenStore(app).clear()
        val sem = ligar()
        assertEquals("Sem token. Entre de novo.", PresenceService.status.value)
        sem.destroy()
    }
}
