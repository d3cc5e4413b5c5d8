/*
 * Drives the Presets RPM screen, reached from Home. Each test calls entrar(), opens the screen
 * with abrir() and finds nodes by their text, the same way the Custom RPC test does. Tapping a
 * game publishes its text at once; the cover, application id and store button are added once the
 * Discord calls succeed. StandIns.falhar switches that Discord step off and on. Favorites and
 * custom covers are saved in Prefs, so the checks reopen the screen or read Prefs directly.
 */
package com.gardetix.rpm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: Home → Presets RPM. */
@RunWith(RobolectricTestRunner::class)
class PresetsTest : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun abrir(): ActivityScenario<MainActivity> = lancar().also {
        ver("Presets RPM")
        tocar("Presets RPM")
        ver("Buscar jogo")
    }

    private fun nos(texto: String, parte: Boolean = false) = rule.onAllNodes(hasText(texto, substring = parte))
    /**
     * Checks once without waiting, so it is only reliable after waitForIdle or a prior wait.
     */
    private fun tem(texto: String) = nos(texto).fetchSemanticsNodes().isNotEmpty()
    private fun ver(texto: String, parte: Boolean = false) = esperar { nos(texto, parte).fetchSemanticsNodes().isNotEmpty() }
    private fun tocar(texto: String, i: Int = 0) { nos(texto)[i].performScrollTo().performClick() }
    /**
     * Replaces the search text, then waits for idle so that the filtered list is composed before
     * tem() reads it.
     */
    private fun buscar(termo: String) { nos("Buscar jogo")[0].performTextReplacement(termo); rule.waitForIdle() }
    /**
     * Null until the activity carries assets with a large image.
     */
    private fun grande() = atividade()?.optJSONObject("assets")?.optString("large_image")

    @Test
    fun tocarAtivaNaHoraDepoisCapaAppIdEBotoes() {
        entrar()
        abrir()
        listOf("PC", "Mobile", "PlayStation", "Xbox").forEach { ver(it) }
        // sem o Discord, só o texto: a presença sai na hora, a capa não
        StandIns.falhar += "discord.com"
        tocar("Stardew Valley")
        esperar { atividade()?.optString("name") == "Stardew Valley" }
        ver("Capa: app HTTP 500", parte = true)
        // The text-only activity has no assets, no application id and no buttons.
        assertFalse(atividade()!!.has("assets") || atividade()!!.has("application_id") || atividade()!!.has("buttons"))

        // With failures cleared, a second tap publishes the full activity.
        StandIns.falhar.clear()
        tocar("Stardew Valley")
        esperar { grande() != null }
        val a = atividade()!!
        assertTrue(grande()!!.startsWith("mp:external/"))
        assertEquals("1200000000000000001", a.getString("application_id"))
        // The store button points at the game's Steam page.
        assertEquals("[\"Ver na Steam\"]", a.getJSONArray("buttons").toString())
        assertEquals("https://store.steampowered.com/app/413150", a.getJSONObject("metadata").getJSONArray("button_urls").getString(0))
    }

    @Test
    fun buscaEFavoritosEntreAberturas() {
        entrar()
        abrir().use {
            buscar("gta")
            // "gta" matches only Grand Theft Auto V among the names checked here.
            assertTrue(tem("Grand Theft Auto V") && !tem("Stardew Valley") && !tem("Halo Infinite"))
            buscar("zzz")
            ver("Nenhum jogo encontrado.")
            buscar("pokemon")
            // "pokemon" matches "Pokémon GO" despite the accent.
            assertTrue(tem("Pokémon GO") && !tem("Subway Surfers") && !tem("Nenhum jogo encontrado."))
            // Favorites the first search result.
            rule.onAllNodesWithContentDescription("Favoritar")[0].performClick()
            ver("Favoritos")
            // o favorito fica no topo, com a plataforma: ativa como Mobile, com o botão do Google Play
            tocar("Pokémon GO")
            esperar { grande() != null }
            assertEquals("Baixar no Google Play", atividade()!!.getJSONArray("buttons").getString(0))
            assertEquals("https://play.google.com/store/apps/details?id=com.nianticlabs.pokemongo",
                atividade()!!.getJSONObject("metadata").getJSONArray("button_urls").getString(0))
        }
        abrir()
        ver("Favoritos")
        assertTrue(tem("Pokémon GO"))
        rule.onAllNodesWithContentDescription("Tirar dos favoritos")[0].performScrollTo().performClick()
        // The "Favoritos" header goes away once no favorite remains, and Prefs holds an empty set.
        esperar { !tem("Favoritos") }
        assertEquals(emptySet<String>(), Prefs(app).favoritos)
    }

    @Test
    fun capaPorLinkEDeVoltaAutomatica() {
        entrar()
        abrir()
        buscar("stardew")
        tocar("Stardew Valley")
        esperar { grande() != null }
        val auto = grande()
        val link = "https://exemplo.com/stardew-capa.png"
        // Opens the cover dialog through the clickable child of the Stardew row, replaces the link
        // and saves, then waits for the dialog to close.
        fun capa(valor: String) {
            rule.onAllNodes(hasParent(hasText("Stardew Valley")) and hasClickAction())[0].performClick()
            ver("Capa de Stardew Valley")
            nos("Link da imagem")[0].performTextReplacement(valor)
            nos("Salvar")[0].performClick()
            esperar { !tem("Capa de Stardew Valley") }
        }
        capa(link)
        // The link is stored per game name in Prefs.
        assertEquals(link, Prefs(app).presetImage("Stardew Valley"))
        ver("Jogando · sua imagem")
        tocar("Stardew Valley")
        // Tapping again republishes the preset with a cover key different from the automatic one.
        esperar { grande() != null && grande() != auto }

        // Saving an empty link removes the custom cover, so presetImage goes back to null and the
        // Steam cover returns.
        capa("")
        assertEquals(null, Prefs(app).presetImage("Stardew Valley"))
        ver("Jogando · capa da Steam")
        tocar("Stardew Valley")
        // The automatic cover produces the same key as before.
        esperar { grande() == auto }
    }
}
