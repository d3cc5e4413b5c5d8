/*
 * Drives the Custom RPC screen reached from Home through Compose semantics queries. Each test
 * calls entrar(), launches MainActivity and opens the screen with abrir(), which waits until the
 * "Ativar presença" button is present. Small helpers find nodes by their visible text, scroll them
 * into view, and then click them or replace their text. The assertions read the published activity
 * JSON from atividade(), the StandIns request and upload logs, or the values saved in Prefs. Each
 * wait polls for the effect of the press before it, so the steps must run in the order written.
 */
package com.gardetix.rpm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.stubs.StandIns
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: Home → Custom RPC. */
@RunWith(RobolectricTestRunner::class)
class CustomRpcTest : RpmTeste() {
    /**
     * An empty rule starts no activity of its own; it attaches to whatever lancar() launches, so
     * no node exists before abrir() has run.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Application id expected in the published activity and in the external-assets request path;
     * it is the id DiscordApiTest expects for the account's "RPM" application.
     */
    private val appRpm = "1200000000000000001"

    /**
     * The scenario is returned so that callers can close it with use or deliver an activity result
     * through onActivity.
     */
    private fun abrir(): ActivityScenario<MainActivity> = lancar().also {
        ver("Custom RPC")
        tocar("Custom RPC")
        ver("Ativar presença")
    }

    /**
     * Matches the whole text, or a substring when parte is true; callers index the result, so
     * asking for [0] before ver has waited would throw.
     */
    private fun nos(texto: String, parte: Boolean = false) = rule.onAllNodes(hasText(texto, substring = parte))
    private fun ver(texto: String, parte: Boolean = false) = esperar { nos(texto, parte).fetchSemanticsNodes().isNotEmpty() }
    private fun tocar(texto: String) { nos(texto)[0].performScrollTo().performClick() }
    /**
     * Replaces the field's text instead of appending, so the field ends up holding exactly valor
     * whatever it held before.
     */
    private fun campo(rotulo: String, valor: String) { nos(rotulo)[0].performScrollTo().performTextReplacement(valor) }

    @Test
    fun ativarEPararComTudo() {
        entrar()
        abrir()
        campo("Nome da atividade", "Estudando Kotlin")
        campo("Detalhes (linha 1)", "Capítulo 3")
        campo("Estado (linha 2)", "Sozinho")
        tocar("Ouvindo")
        tocar("Tempo restante (contagem regressiva)")
        // "30:00" is read as 30 minutes: 30 × 60 s = 1800 s, the 1_800_000 ms that the
        // timestamps.end check below adds to antes.
        campo("Termina em (h:mm:ss)", "30:00")
        // The PlayStation choice is published as platform "ps5", as asserted below.
        tocar("PlayStation")
        campo("Botão 1: texto", "Meu site")
        campo("Botão 1: link", "exemplo.com/rpm")
        tocar("Ativar presença")
        // The first activation has no image; waiting for application_id ensures the presence is
        // live before the image link is converted.
        esperar { atividade()?.optString("application_id") == appRpm }
        campo("Link da imagem", "https://exemplo.com/capa.png")
        tocar("Usar link")
        ver("Imagem pronta ✓")
        // Taken just before the second activation, so it is a lower bound for the moment the
        // countdown end was computed.
        val antes = System.currentTimeMillis()
        tocar("Ativar presença")
        esperar { atividade()?.optJSONObject("assets")?.has("large_image") == true }
        val a = atividade()!!
        assertEquals(listOf("Estudando Kotlin", "Capítulo 3", "Sozinho", 2, "ps5", appRpm),
            listOf(a.getString("name"), a.getString("details"), a.getString("state"), a.getInt("type"), a.getString("platform"), a.getString("application_id")))
        val ts = a.getJSONObject("timestamps")
        assertFalse(ts.has("start"))
        // Allows end to land between 5 s before and 60 s after antes + 1_800_000; for example, end
        // = antes + 1_802_000 gives 2_000, which is inside the range.
        assertTrue(ts.getLong("end") - (antes + 1_800_000) in -5_000..60_000)
        assertEquals("Meu site", a.getJSONArray("buttons").getString(0))
        assertEquals("https://exemplo.com/rpm", a.getJSONObject("metadata").getJSONArray("button_urls").getString(0))
        val grande = a.getJSONObject("assets").getString("large_image")
        // The external image becomes an "mp:external/" key whose tail is the original URL's host
        // and path, without the scheme.
        assertTrue(grande, grande.startsWith("mp:external/") && grande.endsWith("/exemplo.com/capa.png"))
        tocar("Parar")
        // Parar leaves the account with an empty activities array, not with a missing presence.
        esperar { StandIns.discord.presenca(StandIns.TOKEN)?.getJSONArray("activities")?.length() == 0 }
    }

    @Test
    fun imagemPorArquivoEFalhaNoProxy() {
        entrar()
        val cena = abrir()
        val tmp = File.createTempFile("capa", ".png").apply { writeBytes(StandIns.png("arquivo")) }
        tocar("Arquivo")
        // Tapping "Arquivo" started an activity for result; Robolectric recorded it, and the test
        // answers that same intent with RESULT_OK and the file Uri.
        cena.onActivity { act ->
            val pedido = shadowOf(act).nextStartedActivityForResult.intent
            shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(tmp)))
        }
        ver("Imagem pronta ✓")
        // single() also asserts that exactly one upload happened.
        val envio = StandIns.uploads.single()
        assertEquals("freeimage.host", envio.host)
        assertTrue(envio.bytes.contentEquals(tmp.readBytes()))
        // Request log lines start with the method and host, so the image host POST must be logged
        // before the Discord external-assets POST for this app.
        val r = StandIns.requests.toList()
        assertTrue(r.toString(), r.indexOfFirst { it.startsWith("POST freeimage.host") } <
            r.indexOfFirst { it.startsWith("POST discord.com /api/v9/applications/$appRpm/external-assets") })
        tocar("Ativar presença")
        esperar { atividade()?.optJSONObject("assets") != null }
        assertTrue(atividade()!!.getJSONObject("assets").getString("large_image").endsWith(envio.url.removePrefix("https://")))

        // com o app id já salvo, o proxy do Discord falha
        assertEquals(appRpm, Prefs(app).appId)
        // With discord.com in falhar its requests return HTTP 500, which the screen reports as a
        // proxy failure.
        StandIns.falhar += "discord.com"
        nos("Link da imagem")[1].performScrollTo().performTextReplacement("https://exemplo.com/p.png")
        nos("Usar link")[1].performScrollTo().performClick()
        // Substring match, because the message holds more than this prefix.
        ver("Falhou em proxy do Discord: proxy HTTP 500", parte = true)
    }

    @Test
    fun meusStatusSalvarCarregarRemover() {
        entrar()
        // use closes the scenario, so the second abrir() below shows that saved statuses outlive
        // the activity through Prefs.
        abrir().use {
            ver("Nenhum salvo ainda")
            campo("Nome da atividade", "Lendo")
            campo("Detalhes (linha 1)", "Duna")
            // This is the name the status is listed under, not the activity name.
            campo("Nome (ex.: Estudando)", "Noite")
            tocar("Salvar este status")
            ver("Salvo: Noite")
        }
        abrir()
        ver("Noite")
        // After reopening, the form is empty and only the saved name is listed; "Duna" appears
        // only once the status is loaded.
        assertTrue(nos("Duna").fetchSemanticsNodes().isEmpty())
        tocar("Noite")
        ver("Carregado: Noite")
        ver("Lendo")
        ver("Duna")
        // The delete control has no text, so it is found by its content description.
        rule.onAllNodesWithContentDescription("Apagar")[0].performScrollTo().performClick()
        ver("Nenhum salvo ainda")
        assertTrue(Prefs(app).salvos.isEmpty())
    }
}
