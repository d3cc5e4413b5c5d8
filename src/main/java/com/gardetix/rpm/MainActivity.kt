package com.gardetix.rpm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.I18n
import com.gardetix.rpm.ui.theme.RpmTheme

class MainActivity : ComponentActivity() {

    companion object {
        /** Extra que pede para religar a presença com o último perfil usado. */
        const val EXTRA_LIGAR_ULTIMO = "rpm_ligar_ultimo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val store = TokenStore(this)
        I18n.iniciar(this)
        ligarUltimoSePedido(intent)

        setContent {
            RpmTheme {
                RpmApp(store)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A relaunch that reaches this running activity arrives here instead of in onCreate.
        ligarUltimoSePedido(intent)
    }

    /** Religa a presença com o último perfil usado. */
    private fun ligarUltimoSePedido(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_LIGAR_ULTIMO, false) != true) return
        // Clearing the extra stops a recreated activity, which gets the same intent again, from
        // restarting presence a second time.
        intent.removeExtra(EXTRA_LIGAR_ULTIMO)
        val prefs = Prefs(this)
        val ultimo = prefs.ultimo ?: return
        // Presence is started only when a token is stored, even if a last profile exists.
        if (TokenStore(this).get() == null) return
        PresenceService.start(this, ultimo.toActivity(prefs.appId))
    }
}
