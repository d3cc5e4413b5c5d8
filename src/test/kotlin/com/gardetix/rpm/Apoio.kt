package com.gardetix.rpm

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.stubs.StandIns
import com.gardetix.rpm.ui.I18n
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Apoio dos testes: os stand-ins ligados e zerados, o app em português, e o papel do Android com o
 * PresenceService (o Robolectric só anota startService/stopService: [Sistema.servicos] os entrega).
 */
abstract class RpmTeste {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun ligarStandIns() {
        aplicarSnapshots
        StandIns.start()
        StandIns.reset()
        I18n.escolher(app, "pt")
    }

    private val telas = mutableListOf<ActivityScenario<MainActivity>>()

    /** Abre a MainActivity como o Android abriria; ela é fechada no fim do teste. */
    fun lancar(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { telas += it }

    @After
    fun pararServico() {
        telas.forEach { runCatching { it.close() } }
        Sistema.encerrar()
    }

    fun entrar(token: String = StandIns.TOKEN) = TokenStore(app).save(token)

    /** A atividade que a conta dos stand-ins mostra agora no Discord (a primeira), ou null. */
    fun atividade(): JSONObject? = StandIns.discord.presenca(StandIns.TOKEN)?.optJSONArray("activities")?.optJSONObject(0)
}

/**
 * Aplica as mudanças de estado feitas fora de uma composição (um clique, um resultado de atividade), como o
 * GlobalSnapshotManager do Compose faz no aparelho. Sob o Robolectric o dele pode parar depois de alguns testes na
 * mesma JVM, e então o Compose nunca fica ocioso ("Compose did not get idle").
 */
private val aplicarSnapshots: Unit by lazy {
    Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
    Unit
}

object Sistema {
    private var servico: ServiceController<PresenceService>? = null

    /** Entrega ao PresenceService os pedidos de start e stop que o app fez. */
    fun servicos() {
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val pedido: Intent = shadow.nextStartedService ?: break
            val s = servico ?: Robolectric.buildService(PresenceService::class.java, pedido).create().also { servico = it }
            s.withIntent(pedido).startCommand(0, 0)
        }
        while (shadow.nextStoppedService != null) encerrar()
    }

    fun encerrar() {
        servico?.destroy()
        servico = null
    }
}

/** Espera a condição com o laço principal andando e os serviços atendidos. */
fun esperar(segundos: Int = 15, condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (System.currentTimeMillis() < fim) {
        Sistema.servicos()
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        Thread.sleep(50)
    }
    fail("condição não chegou em ${segundos}s")
}
