package com.gardetix.rpm

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.gardetix.rpm.stubs.StandIns
import com.gardetix.rpm.ui.I18n
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A partida do app: liga os stand-ins, abre a MainActivity como o Android abriria e imprime os
 * textos da tela. Fora dos includes do surefire; rode com
 *   tools/build.sh -Dtest=Launcher                         (sem token: tela de boas-vindas)
 *   tools/build.sh -Dtest=Launcher -Dlauncher.token=conta  (token da conta dos stand-ins: Home)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR-w400dp-h900dp")
class Launcher : RpmTeste() {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        I18n.escolher(app, "auto")
        System.getProperty("launcher.token")?.let { entrar(if (it == "conta") StandIns.TOKEN else it) }
        lancar()
        repeat(40) { esperar { true }; Thread.sleep(50) }
        rule.waitForIdle()
        println("== RPM: o que a tela mostra ==")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { imprimir(it) }
    }

    private fun imprimir(no: SemanticsNode) {
        no.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        no.children.forEach { imprimir(it) }
    }
}
