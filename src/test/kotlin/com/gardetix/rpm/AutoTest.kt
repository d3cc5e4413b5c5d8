package com.gardetix.rpm

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: a detecção automática (permissão, o app à frente na presença, quanto o status fica, a escolha de apps). */
@RunWith(RobolectricTestRunner::class)
class AutoTest : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val mine = "com.mojang.minecraftpe"
    private val inicio = "com.android.launcher3"

    private fun tem(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun clicar(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Each call adds an ACTIVITY_RESUMED event stamped with the current time, which marks that
     * package as the app in front.
     */
    private fun abrir(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)

    /**
     * Sets the usage-stats app-op for this app's own uid and package.
     */
    private fun uso(modo: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, modo)

    /**
     * Registers both the installed package and a launcher entry, so the app is listed and named by
     * its label.
     */
    private fun instalar(pkg: String, nome: String) {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = nome }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
    }

    @Test
    fun detectaOAppAbertoEOTiraAoSair() {
        // Starts denied, so the screen asks for permission first.
        uso(AppOpsManager.MODE_IGNORED)
        entrar()
        val tela = lancar()
        clicar("Detecção automática")
        esperar { tem("Permissão necessária") }
        clicar("Abrir configuração")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Volta da configuração com o acesso dado: a tela relê a permissão.
        uso(AppOpsManager.MODE_ALLOWED)
        // Going down to STARTED and back to RESUMED replays the return from settings, after which
        // the screen shows the switch.
        tela.moveToState(Lifecycle.State.STARTED)
        tela.moveToState(Lifecycle.State.RESUMED)
        esperar { tem("Ligar detecção") }

        instalar(mine, "Minecraft")
        abrir(mine)
        // Picks the mode that removes the status at once, so the launcher opened later must clear
        // it.
        clicar("O status some na hora")
        clicar("Ligar detecção")
        // The screen shows the name, the package read and the line saying it counts.
        esperar { tem("Mostrando: Minecraft") && tem("Pacote lido: $mine") && tem("Minecraft ($mine): conta") }
        // Primeiro o nome; depois do passo do ícone, a imagem do catálogo do Discord e o Application ID.
        esperar { atividade()?.optJSONObject("assets")?.optString("large_image")?.contains("cdn.discordapp.com/app-icons/1100000000000000001/") == true }
        val a = atividade()!!
        assertEquals("Minecraft", a.getString("name"))
        assertTrue(a.getString("application_id").isNotBlank())

        // Abrir o Discord (sem lista escolhida) não troca nem tira o status, mesmo com "some na hora".
        instalar("com.discord", "Discord")
        abrir("com.discord")
        esperar { tem("Pacote lido: com.discord") }
        // Real time passes so that a delayed change would show before the unchanged presence is
        // checked.
        Thread.sleep(1500)
        esperar { true }
        assertEquals("Minecraft", atividade()?.optString("name"))
        assertTrue(tem("Mostrando: Minecraft"))

        // The launcher was never installed with instalar, so it shows as no app in front and, in
        // this mode, clears the presence.
        abrir(inicio)
        esperar { atividade() == null && !tem("Mostrando: Minecraft") && tem("Nenhum app à frente") }

        // Mantém até abrir outro app da lista: a tela inicial não tira mais o status.
        clicar("Mantém até abrir outro app da lista")
        // The keep-until-another mode is stored as -1 in autoManter.
        assertEquals(-1, Prefs(app).autoManter)
        abrir(mine)
        esperar { atividade()?.optString("name") == "Minecraft" && tem("Minecraft ($mine): conta") }
        // In this mode the launcher still shows as no app in front, but the presence stays.
        abrir(inicio)
        esperar { tem("Nenhum app à frente") }
        Thread.sleep(1500)
        esperar { true }
        assertEquals("Minecraft", atividade()?.optString("name"))
        assertTrue(tem("Mostrando: Minecraft"))
    }

    @Test
    fun escolheOsAppsDoAparelho() {
        uso(AppOpsManager.MODE_ALLOWED)
        instalar(mine, "Minecraft")
        instalar("com.kiloo.subwaysurf", "Subway Surfers")
        entrar()
        lancar()
        clicar("Detecção automática")
        // With nothing selected, any app opened counts.
        esperar { tem("Agora: qualquer app que você abrir.") }
        clicar("Escolher apps do aparelho")
        esperar { tem("Subway Surfers") && tem("Minecraft") }
        // Tapping a row marks it and saves it in selectedApps right away.
        rule.onNodeWithText("Minecraft").performClick()
        esperar { tem("1 app(s) marcados: só eles aparecem no seu perfil.") }
        assertEquals(setOf(mine), Prefs(app).selectedApps)
        rule.onNodeWithContentDescription("Voltar").performClick()
        esperar { tem("Agora: 1 app(s) escolhidos.") }

        clicar("Escolher apps do aparelho")
        esperar { tem("Limpar seleção") }
        // Clearing empties the saved set, and the screen goes back to the any-app message.
        rule.onNodeWithText("Limpar seleção").performClick()
        esperar { tem("Nenhum marcado: o RPM mostra qualquer app que você abrir.") }
        assertEquals(emptySet<String>(), Prefs(app).selectedApps)
        rule.onNodeWithContentDescription("Voltar").performClick()
        esperar { tem("Agora: qualquer app que você abrir.") }
    }
}
