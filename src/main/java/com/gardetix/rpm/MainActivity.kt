/*
 * Hosts the app's single activity. It loads translations and a token store, then shows a Compose
 * flow that starts at Home when a token is saved and at Welcome otherwise. A token from the web
 * login dialog or from manual entry is cleaned, saved and leads to Home, where the user profile is
 * fetched. An invalid token or a logout stops the presence service, clears the token and returns
 * to Welcome. A boolean intent extra, checked on creation and on each new intent, restarts
 * presence with the last saved profile.
 */
package com.gardetix.rpm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.DiscordUser
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.TokenStore
import com.gardetix.rpm.data.me
import com.gardetix.rpm.service.PresenceService
import com.gardetix.rpm.ui.HomeScreen
import com.gardetix.rpm.ui.I18n
import com.gardetix.rpm.ui.TokenLoginScreen
import com.gardetix.rpm.ui.WebLoginDialog
import com.gardetix.rpm.ui.WelcomeScreen
import com.gardetix.rpm.ui.theme.RpmColors
import com.gardetix.rpm.ui.theme.RpmTheme
import java.util.concurrent.CancellationException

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
        ligarUltimoSePedido(intent)
    }

    /** Religa a presença com o último perfil usado. */
    private fun ligarUltimoSePedido(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_LIGAR_ULTIMO, false) != true) return
        // Removing the extra stops a later onCreate on this same intent, such as after recreation,
        // from starting the service again.
        intent.removeExtra(EXTRA_LIGAR_ULTIMO)
        val prefs = Prefs(this)
        val ultimo = prefs.ultimo ?: return
        // Presence starts only when a last profile and a stored token both exist; otherwise
        // nothing happens.
        if (TokenStore(this).get() == null) return
        PresenceService.start(this, ultimo.toActivity(prefs.appId))
    }
}

@Composable
fun RpmApp(store: TokenStore) {
    val context = LocalContext.current
    // The screen is saved across recreation, but the user is not, so the effect below fetches it
    // again.
    var screen by rememberSaveable {
        mutableStateOf(if (store.get() != null) Screen.Home else Screen.Welcome)
    }
    var siteLogin by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf<DiscordUser?>(null) }

    // Each new token goes through limparToken before it is saved, then the flow switches to Home.
    val onToken: (String) -> Unit = remember(store) {
        { raw ->
            store.save(DiscordApi.limparToken(raw))
            screen = Screen.Home
        }
    }
    val logout: () -> Unit = remember(context, store) {
        {
            // The service is stopped before the token is cleared, and user is reset so the next
            // Home entry fetches again.
            PresenceService.stop(context)
            store.clear()
            user = null
            screen = Screen.Welcome
        }
    }

    // Carrega o perfil ao entrar na Home (e recarrega ao reabrir o app com token salvo).
    LaunchedEffect(screen) {
        // This runs on every screen change, but it fetches only on Home while no profile is
        // loaded.
        if (screen == Screen.Home && user == null) {
            store.get()?.let { tok ->
                try {
                    user = DiscordApi.me(tok)
                } catch (e: DiscordApi.InvalidToken) {
                    // A rejected token ends the session and sends the flow back to Welcome.
                    logout()
                } catch (e: Exception) {
                    // Other failures leave user null with no retry until the screen changes again;
                    // cancellation is rethrown so leaving the composition still stops the
                    // coroutine.
                    if (e is CancellationException) throw e
                }
            }
        }
    }

    // Of the three screens, only TokenLogin matches this condition, so back returns it to Welcome,
    // while Welcome and Home leave back to the system.
    BackHandler(enabled = screen != Screen.Welcome && screen != Screen.Home) {
        screen = Screen.Welcome
    }

    if (siteLogin) {
        // The dialog closes itself before it passes the token on.
        WebLoginDialog(
            onClose = { siteLogin = false },
            onToken = {
                siteLogin = false
                onToken(it)
            },
        )
    }

    Surface(
        Modifier.fillMaxSize(),
        color = RpmColors.bg,
        contentColor = RpmColors.text,
    ) {
        AnimatedContent(
            targetState = screen,
            transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(200)) },
            label = "screen",
        ) { target ->
            when (target) {
                Screen.Welcome -> WelcomeScreen(
                    onDiscord = { siteLogin = true },
                    onToken = { screen = Screen.TokenLogin },
                )
                Screen.TokenLogin -> TokenLoginScreen(
                    onBack = { screen = Screen.Welcome },
                    onToken = onToken,
                )
                // Home is shown with a null user until the fetch finishes, or for good if the
                // fetch failed.
                Screen.Home -> HomeScreen(user = user, onLogout = logout)
            }
        }
    }
}
