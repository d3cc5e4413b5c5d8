package com.gardetix.rpm

import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.RobloxApi
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 11: Home → Roblox (sessão colada ou pelo site, o jogo na presença, desconectar) e as regras da RobloxApi. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR-w400dp-h900dp")
class RobloxTest : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val cookie = StandIns.roblox.COOKIE
    /**
     * This is a getter, so RobloxApi.store(app) is evaluated again on every access.
     */
    private val loja get() = RobloxApi.store(app)

    private fun ve(t: String) = esperar { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText needs exactly one match, so a text shown twice on screen fails toque even
     * though ve, which counts all nodes, passed.
     */
    private fun toque(t: String) { ve(t); rule.onNodeWithText(t).performScrollTo().performClick() }

    private fun abrirRoblox() {
        entrar()
        lancar()
        toque("Roblox")
        ve("Colar sessão manualmente")
    }

    @Test
    fun sessaoColadaMostraOJogoComBotoesEDesconecta() {
        abrirRoblox()
        rule.onNodeWithText("Colar sessão manualmente").performClick()
        ve("Sessão do Roblox")
        val campo = rule.onNode(hasSetTextAction())
        // The short value keeps Salvar disabled. The full ".ROBLOSECURITY=<cookie>" form then
        // enables it, and the store holds only the part after the name (checked below).
        campo.performTextInput("curta")
        rule.onNodeWithText("Salvar").assertIsNotEnabled()
        campo.performTextClearance()
        campo.performTextInput(".ROBLOSECURITY=$cookie")
        rule.onNodeWithText("Salvar").assertIsEnabled().performClick()
        ve("@gardetix_rbx"); ve("Gardê")
        assertEquals(cookie, loja.get())

        // com detalhes: jogo, criador, ícone (mp:) e os dois botões com o placeId
        toque("Ativar Roblox no perfil")
        esperar { atividade()?.optString("details") == "Adopt Me!" }
        ve("Adopt Me!")
        val a = atividade()!!
        assertEquals("Roblox", a.getString("name"))
        assertEquals("por Uplift Games", a.getString("state"))
        assertTrue(a.getJSONObject("assets").getString("large_image").startsWith("mp:"))
        assertEquals(listOf("Entrar no jogo", "Página do jogo"), a.getJSONArray("buttons").let { b -> List(b.length()) { b.getString(it) } })
        val urls = a.getJSONObject("metadata").getJSONArray("button_urls")
        // The join URL is matched by prefix because the gameInstanceId after it is not fixed. The
        // game page URL must carry the same placeId.
        assertTrue(urls.getString(0), urls.getString(0).startsWith("https://www.roblox.com/games/start?placeId=920587237&gameInstanceId="))
        assertEquals("https://www.roblox.com/games/920587237", urls.getString(1))

        // sem detalhes: só "Jogando Roblox", sem botões (religa para não esperar os 15 s do laço)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(Prefs(app).robloxDetail)
        // Waiting for PresenceService.roblox to turn false keeps the next activation from starting
        // while the previous one is still stopping.
        toque("Desligar")
        esperar { !PresenceService.roblox.value }
        toque("Ativar Roblox no perfil")
        esperar { atividade()?.optString("details") == "Jogando Roblox" }
        assertFalse(atividade()!!.has("buttons"))

        toque("Desconectar conta Roblox")
        ve("Conectar conta Roblox")
        // Disconnecting must both stop the service and empty the store, not just change the button
        // text.
        esperar { !PresenceService.running.value }
        assertNull(loja.get())

        // sessão que o Roblox recusa: limpa sozinha e mostra o erro
        rule.onNodeWithText("Colar sessão manualmente").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("x".repeat(60))
        rule.onNodeWithText("Salvar").performClick()
        ve("Sessão do Roblox expirou. Conecte de novo.")
        ve("Conectar conta Roblox")
        assertNull(loja.get())
    }

    @Test
    fun sessaoQueExpiraComAPresencaParaOServico() {
        // Saving before entrar makes the screen open already connected, showing the account name
        // without the paste flow.
        loja.save(cookie)
        entrar()
        lancar()
        toque("Roblox")
        ve("@gardetix_rbx")
        loja.save("vencida".repeat(10)) // o Roblox deixou de aceitar a sessão guardada
        toque("Ativar Roblox no perfil")
        // Both conditions are awaited together because the store is cleared and the service is
        // stopped as separate steps.
        esperar { loja.get() == null && !PresenceService.running.value }
        ve("Sessão do Roblox expirou. Conecte de novo.")
        ve("Conectar conta Roblox")
        assertEquals("Sessão do Roblox expirou. Conecte de novo.", PresenceService.status.value)
    }

    @Test
    fun loginPeloSiteCapturaOCookie() {
        abrirRoblox()
        toque("Conectar conta Roblox")
        ve("Entrar no Roblox")
        CookieManager.getInstance().setCookie("https://www.roblox.com", ".ROBLOSECURITY=$cookie")
        // Each check advances the Compose main clock by 1600 ms, so clock-driven work keeps moving
        // while the loop waits for the captured cookie.
        esperar { rule.mainClock.advanceTimeBy(1600); loja.get() != null }
        assertEquals(cookie, loja.get())
        ve("@gardetix_rbx")
        // After capture, the site cookie is gone from CookieManager, so it does not outlive the
        // login.
        assertNull(CookieManager.getInstance().getCookie("https://www.roblox.com"))
    }

    @Test
    fun regrasDaApiCsrfENomeEscondido() = runBlocking {
        // o presence pede o CSRF num 403; a chamada refaz uma vez com ele
        StandIns.roblox.jogoAtual = 4483381587
        val p = RobloxApi.presenca(cookie, StandIns.roblox.USER_ID)
        // Counting exactly two, not at least two, pins the retry to a single one.
        assertEquals(2, StandIns.requests.count { it == "POST presence.roblox.com /v1/presence/users" })
        assertTrue(p.emJogo)
        assertEquals("Torre Secreta", p.local)
        // sessão recusada depois do CSRF
        assertThrows(RobloxApi.SessaoInvalida::class.java) { runBlocking { RobloxApi.presenca("vencida", StandIns.roblox.USER_ID) } }

        // nome escondido pela API de jogos: o da presença, senão "Roblox"
        val universo = p.universeId!!
        // Passing null as the third argument yields "Roblox". Passing the place from the presence
        // yields that name, with no creator and an icon served from rbxcdn.
        assertEquals("Roblox", RobloxApi.jogo(universo, cookie, null)!!.nome)
        val j = RobloxApi.jogo(universo, cookie, p.local)!!
        assertEquals("Torre Secreta", j.nome)
        assertNull(j.criador)
        assertTrue(j.icone!!.startsWith("https://tr.rbxcdn.com/"))
    }
}
