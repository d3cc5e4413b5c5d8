package com.gardetix.rpm

import android.content.Context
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

/** Jobs 15, 16 e 17: a checagem de atualização, o idioma e o backup das preferências, chamados direto. */
@RunWith(RobolectricTestRunner::class)
class AppDadosTest : RpmTeste() {

    @Test
    fun checagemDeAtualizacaoENovidades() = runBlocking {
        val msg = mutableStateOf("")
        StandIns.updates.codigo = 2; StandIns.updates.versao = "1.1"
        checkVersionUpdate(app, msg)
        assertEquals("Nova versão 1.1 disponível", msg.value)
        val notas = Atualizacao.novidades()
        assertEquals(listOf("1.0", "0.9"), notas.map { it.versao })
        assertEquals(listOf("Login com 2FA.") to listOf("Login with 2FA."), notas[1].itens to notas[1].itensEn)

        StandIns.updates.codigo = 1
        checkVersionUpdate(app, msg)
        assertEquals("Você está na versão mais nova.", msg.value)
        StandIns.updates.codigo = 2; StandIns.falhar += "app-updates.example"
        msg.value = ""
        checkVersionUpdate(app, msg)
        assertEquals("Você está na versão mais nova.", msg.value)
        assertEquals(emptyList<Atualizacao.Nota>(), Atualizacao.novidades())
    }

    @Test
    fun idiomaAutomaticoEscolhidoETraducoes() {
        val antes = Locale.getDefault()
        try {
            I18n.escolher(app, "auto")
            Locale.setDefault(Locale.forLanguageTag("pt-BR"))
            assertEquals("Permissão necessária", I18n.tr("Permissão necessária"))
            Locale.setDefault(Locale.US)
            assertEquals("Permission needed", I18n.tr("Permissão necessária"))

            // a escolha fica salva: uma nova leitura (iniciar) a mantém, seja qual for o aparelho
            I18n.escolher(app, "pt"); I18n.iniciar(app)
            assertEquals("pt" to "Conectado como Bia", I18n.modo to I18n.tr("Conectado como Bia"))
            Locale.setDefault(Locale.forLanguageTag("pt-BR"))
            I18n.escolher(app, "en"); I18n.iniciar(app)
            assertEquals("en", I18n.modo)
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
        prefs.selectedApps = setOf("com.a", "com.b")
        prefs.novidadesVistas = 5L
        prefs.musicNameMode = 2
        prefs.robloxDetail = false
        prefs.youtubeApiKey = "chave"
        val cru = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        cru.edit().putFloat("escala", 1.5f).apply()
        val antes = cru.all.toMap()

        val arquivo = prefs.exportar().toString()
        cru.edit().clear().commit()
        prefs.importar(JSONObject(arquivo))
        assertEquals(antes, cru.all.toMap())
        assertEquals(setOf("auto_apps", "novidades_vistas", "music_name", "roblox_detail", "yt_key", "escala"), antes.keys)
    }
}
