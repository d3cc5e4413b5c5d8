package com.gardetix.rpm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.gardetix.rpm.data.StatusSalvo
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import androidx.compose.runtime.mutableStateOf
import com.gardetix.rpm.data.Atualizacao
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.stubs.StandIns
import com.gardetix.rpm.ui.I18n
import com.gardetix.rpm.ui.checkVersionUpdate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15, 16 e 17: Home → Ajustes (atualizações, idioma, backup) e as regras de cada um, chamadas direto. */
@RunWith(RobolectricTestRunner::class)
class AppDadosTest : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Counts the matching nodes instead of asserting on one, so zero or several matches never
     * throw. parte switches to substring matching, which is used for the error message whose
     * reason varies.
     */
    private fun tem(t: String, parte: Boolean = false) = rule.onAllNodes(hasText(t, substring = parte)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Passes the lookup to esperar as a condition, so callers wait for text that appears later
     * instead of checking once.
     */
    private fun ver(t: String, parte: Boolean = false) = esperar { tem(t, parte) }
    /**
     * Waits for the text first, then takes the first exact match and scrolls it into view before
     * clicking.
     */
    private fun tocar(t: String) { ver(t); rule.onAllNodes(hasText(t))[0].performScrollTo().performClick() }

    /**
     * entrar must run before lancar so the app opens on home, shown by the title text. The
     * settings button is found by its translated content description. The version label confirms
     * the settings screen is showing before the scenario is returned.
     */
    private fun abrirAjustes(): ActivityScenario<MainActivity> {
        entrar()
        return lancar().also {
            ver("Gardê")
            rule.onNodeWithContentDescription(I18n.tr("Ajustes")).performClick()
            ver("Versão 1.0")
        }
    }

    /** Faz o papel do seletor de documentos: responde ao pedido da tela com o arquivo. */
    private fun escolherArquivo(tela: ActivityScenario<MainActivity>, arquivo: File, acao: String) = tela.onActivity {
        // Takes the most recent startActivityForResult intent, so this must run right after the
        // tap that opens the picker. The action check tells export (create) apart from import
        // (open).
        val pedido = shadowOf(it).nextStartedActivityForResult.intent
        assertEquals(acao, pedido.action)
        // Delivers RESULT_OK with the file's Uri as the data, the same shape a real document
        // picker returns.
        shadowOf(it).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
    }

    @Test
    fun ajustesVerificaBaixaEMostraNovidades() {
        // codigo 2 with versao 1.1 makes the check offer 1.1, while codigo 1 further down makes it
        // report the installed version as the newest.
        StandIns.updates.codigo = 2; StandIns.updates.versao = "1.1"
        abrirAjustes()
        tocar("Verificar")
        ver("Nova versão 1.1 disponível")
        tocar("Baixar")
        // The download starts an activity whose data is exactly Atualizacao.APK.
        assertEquals(Atualizacao.APK, shadowOf(app).nextStartedActivity.dataString)
        StandIns.updates.codigo = 1
        tocar("Verificar")
        ver("Você está na versão mais nova.")
        // After an up-to-date result, the download button is no longer shown.
        assertFalse(tem("Baixar"))
        tocar("Novidades")
        ver("Novidades da versão 0.9")
        // The notes dialog lists both versions at once, and the items are prefixed with a bullet.
        assertTrue(tem("Novidades da versão 1.0") && tem("• Login com 2FA."))
        rule.onNode(hasText("Legal!")).performClick()
        // Closing must remove the dialog, which is checked by waiting for the 0.9 heading to
        // disappear.
        esperar { !tem("Novidades da versão 0.9") }
    }

    @Test
    fun ajustesTrocaOIdiomaNaHoraEDepoisDeReabrir() {
        // use closes this scenario, so the later lancar builds a new activity that must read the
        // saved language instead of keeping screen state.
        abrirAjustes().use {
            tocar("English")
            // The switch takes effect at once: the title and version label are in English without
            // reopening.
            ver("Settings"); ver("Version 1.0")
            // Back is matched by its English description, so icon labels are translated too.
            rule.onNodeWithContentDescription("Back").performClick()
            ver("Auto detection"); ver("Log out")
        }
        lancar()
        ver("Auto detection")
        // I18n.modo is still "en" after relaunch, which shows the choice was stored and not just
        // held by the closed activity.
        assertEquals("en", I18n.modo)
    }

    @Test
    fun ajustesExportaEImportaOBackup() {
        val prefs = Prefs(app)
        prefs.salvos = listOf(StatusSalvo("Meu", "Estudando", details = "Capítulo 3"))
        prefs.favoritos = setOf("Minecraft")
        val arquivo = File(app.cacheDir, "rpm-backup.json")
        val tela = abrirAjustes()
        tocar("Exportar")
        // Export must ask for ACTION_CREATE_DOCUMENT, and the chosen file then receives the
        // backup.
        escolherArquivo(tela, arquivo, Intent.ACTION_CREATE_DOCUMENT)
        ver("Backup salvo.")

        // Uma instalação nova: as preferências vazias, e o arquivo traz de volta o status e os favoritos.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit()
        tocar("Importar")
        escolherArquivo(tela, arquivo, Intent.ACTION_OPEN_DOCUMENT)
        ver("Backup restaurado.")
        // New Prefs instances read the restored file, so both the status name and the favorite set
        // must come from the backup.
        assertEquals(listOf("Meu"), Prefs(app).salvos.map { it.nome })
        assertEquals(setOf("Minecraft"), Prefs(app).favoritos)

        // The same file is overwritten with non-JSON text so the third import fails. Only the
        // fixed prefix of the message is matched.
        arquivo.writeText("isto não é um backup")
        tocar("Importar")
        escolherArquivo(tela, arquivo, Intent.ACTION_OPEN_DOCUMENT)
        ver("Não deu para restaurar: ", parte = true)
    }

    @Test
    fun checagemDeAtualizacaoENovidades() = runBlocking {
        // A plain mutable state takes the place of the screen's message, so checkVersionUpdate
        // runs without composing anything.
        val msg = mutableStateOf("")
        StandIns.updates.codigo = 2; StandIns.updates.versao = "1.1"
        checkVersionUpdate(app, msg)
        assertEquals("Nova versão 1.1 disponível", msg.value)
        val notas = Atualizacao.novidades()
        // Notes come newest first, so 1.0 precedes 0.9.
        assertEquals(listOf("1.0", "0.9"), notas.map { it.versao })
        // Each note has a Portuguese item list and a parallel English one. Index 1 is the 0.9
        // entry.
        assertEquals(listOf("Login com 2FA.") to listOf("Login with 2FA."), notas[1].itens to notas[1].itensEn)

        StandIns.updates.codigo = 1
        checkVersionUpdate(app, msg)
        assertEquals("Você está na versão mais nova.", msg.value)
        // With the update host in StandIns.falhar, the check ends in the up-to-date message even
        // though codigo is 2, and novidades returns an empty list.
        StandIns.updates.codigo = 2; StandIns.falhar += "app-updates.example"
        // Clearing the message first proves that the failing call wrote the text, rather than it
        // being left over from the call before.
        msg.value = ""
        checkVersionUpdate(app, msg)
        assertEquals("Você está na versão mais nova.", msg.value)
        assertEquals(emptyList<Atualizacao.Nota>(), Atualizacao.novidades())
    }

    @Test
    fun idiomaAutomaticoEscolhidoETraducoes() {
        // The default Locale is global to the JVM, so it is saved here and restored in finally.
        val antes = Locale.getDefault()
        try {
            // In auto mode, tr follows Locale.getDefault at call time: the same Portuguese key
            // comes back unchanged under pt-BR and in English under en-US.
            I18n.escolher(app, "auto")
            Locale.setDefault(Locale.forLanguageTag("pt-BR"))
            assertEquals("Permissão necessária", I18n.tr("Permissão necessária"))
            Locale.setDefault(Locale.US)
            assertEquals("Permission needed", I18n.tr("Permissão necessária"))

            // a escolha fica salva: uma nova leitura (iniciar) a mantém, seja qual for o aparelho
            I18n.escolher(app, "pt"); I18n.iniciar(app)
            // After choosing pt and re-reading with iniciar, the mode stays pt and text stays
            // Portuguese even with en-US still the default.
            assertEquals("pt" to "Conectado como Bia", I18n.modo to I18n.tr("Conectado como Bia"))
            Locale.setDefault(Locale.forLanguageTag("pt-BR"))
            // The reverse case: an explicit en survives iniciar under a pt-BR default.
            I18n.escolher(app, "en"); I18n.iniciar(app)
            assertEquals("en", I18n.modo)
            // Fixed parts around variable values are translated while the values pass through. A
            // key with no translation comes back as given.
            assertEquals("Failed at login: HTTP: 500", I18n.tr("Falhou em login: HTTP: 500"))
            assertEquals("Connected as Bia", I18n.tr("Conectado como Bia"))
            assertEquals("Texto que ninguém traduziu", I18n.tr("Texto que ninguém traduziu"))
        } finally {
            Locale.setDefault(antes)
        }
    }

    @Test
    fun backupDevolveCadaValorComSeuTipo() {
        val prefs = Prefs(app)
        // Each property has a different stored type (string set, long, int, boolean, string), so
        // the round trip checks that types survive JSON.
        prefs.selectedApps = setOf("com.a", "com.b")
        prefs.novidadesVistas = 5L
        prefs.musicNameMode = 2
        prefs.robloxDetail = false
        prefs.youtubeApiKey = "chave"
        val cru = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // A float written straight to the file, outside Prefs, checks that export copies every
        // stored entry.
        cru.edit().putFloat("escala", 1.5f).apply()
        val antes = cru.all.toMap()

        // The JSON is turned into text and parsed again, as reading a saved file would do.
        val arquivo = prefs.exportar().toString()
        cru.edit().clear().commit()
        prefs.importar(JSONObject(arquivo))
        // Comparing the whole maps checks values and their types; for example, 5L must return as a
        // Long, not an Int.
        assertEquals(antes, cru.all.toMap())
        // Pins the raw key each property writes, so a renamed key shows up here.
        assertEquals(setOf("auto_apps", "novidades_vistas", "music_name", "roblox_detail", "yt_key", "escala"), antes.keys)
    }
}
