/*
 * Exercises presence built from media. MediaSession controllers are registered on Robolectric's
 * MediaSessionManager shadow, and notifications are posted to RpmNotificationListener. MediaReader
 * and the Música and Vídeos screens turn what they read into the activity that atividade()
 * returns. Notification access is granted by writing the enabled_notification_listeners secure
 * setting, and the screen rereads it when the activity resumes. The last test calls MediaReader
 * directly to check how it classifies packages, which session it picks and the text of its diag.
 */
package com.gardetix.rpm

import android.app.Notification
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.gardetix.rpm.data.MediaReader
import com.gardetix.rpm.data.MediaReader.Kind
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.service.RpmNotificationListener
import com.gardetix.rpm.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 e 10: música e vídeo no perfil a partir da sessão de mídia do aparelho; as regras do MediaReader. */
@RunWith(RobolectricTestRunner::class)
class MediaTest : RpmTeste() {
    /**
     * The empty rule attaches to the activity that lancar() starts in each test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val yt = "com.google.android.youtube"
    private val ytm = "com.google.android.apps.youtube.music"

    /**
     * Checks the current tree once without waiting; callers wrap it in esperar when the text may
     * still be coming.
     */
    private fun tem(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun clicar(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun JSONObject.imagem() = optJSONObject("assets")?.optString("large_image").orEmpty()
    /**
     * Pair of the first button label and its URL; either side is null when absent.
     */
    private fun JSONObject.botao() = optJSONArray("buttons")?.optString(0) to optJSONObject("metadata")?.optJSONArray("button_urls")?.optString(0)
    private fun sessoes() = shadowOf(app.getSystemService(MediaSessionManager::class.java))

    /**
     * Lists the listener's flattened component name as the enabled value, which counts as
     * notification access having been granted.
     */
    private fun liberar() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, RpmNotificationListener::class.java).flattenToString())

    /**
     * Each call builds a new controller reporting pkg, with the title, the artist and a fixed
     * 354_000 ms duration; limpar true removes earlier controllers so only this session is active,
     * while false adds it alongside them.
     */
    private fun tocar(pkg: String, titulo: String, artista: String? = null, limpar: Boolean = true, tocando: Boolean = true) {
        val c = MediaSession(app, pkg).controller
        shadowOf(c).setPackageName(pkg)
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artista).putLong(MediaMetadata.METADATA_KEY_DURATION, 354_000).build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder()
            .setState(if (tocando) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, 0, 1f).build())
        if (limpar) sessoes().clearControllers()
        sessoes().addController(c)
    }

    /** A notificação do player chega ao ouvinte do RPM como o Android a entregaria. */
    private fun notificar(pkg: String, titulo: String, texto: String, imagem: Bitmap? = null) {
        val n = Notification.Builder(app, "midia").setContentTitle(titulo).setContentText(texto)
            .apply { imagem?.let { setLargeIcon(it) } }.build()
        // A new listener instance is created on every call, so the reader must see the posted
        // notification through state kept outside that instance.
        Robolectric.buildService(RpmNotificationListener::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
    }

    @Test
    fun musicaNoPerfil() {
        val spotify = "com.spotify.music"
        // Installs Spotify with a label so the subtitle can read "Queen · Spotify".
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = spotify; applicationInfo = ApplicationInfo().apply { packageName = spotify; nonLocalizedLabel = "Spotify" }
        })
        entrar()
        val tela = lancar()
        clicar("Músicas")
        // Without notification access the screen shows the permission notice instead of the
        // player.
        esperar { tem("Permissão necessária") }
        // Acesso a notificações dado na configuração: ao voltar, a tela relê.
        liberar()
        // Passing through STARTED and back to RESUMED mimics returning from settings, which
        // triggers the reread.
        tela.moveToState(Lifecycle.State.STARTED)
        tela.moveToState(Lifecycle.State.RESUMED)
        tocar(spotify, "Bohemian Rhapsody", "Queen")
        esperar { tem("Tocando agora") && tem("Bohemian Rhapsody") && tem("Queen · Spotify") }

        // "Artista" stores mode 1, where name is the artist and details is the track title.
        clicar("Artista")
        assertEquals(1, Prefs(app).musicNameMode)
        clicar("Ligar música no perfil")
        // The cover is looked up from the track and published as an "mp:external/" key; type 2 is
        // asserted below.
        esperar { atividade()?.optString("name") == "Queen" }
        val a = atividade()!!
        assertEquals(2, a.getInt("type"))
        assertEquals("Bohemian Rhapsody", a.getString("details"))
        assertTrue(a.imagem(), a.imagem().startsWith("mp:external/") && "mzstatic.com/" in a.imagem())

        // O modo Música muda o nome na presença que já está no ar.
        clicar("Música")
        assertEquals(2, Prefs(app).musicNameMode)
        esperar { atividade()?.optString("name") == "Bohemian Rhapsody" && atividade()?.optString("details") == "Queen" }

        // A música parou: a presença sai.
        sessoes().clearControllers()
        // The mainClock is advanced by 2500 ms, past one 2 s reread, so the screen sees that no
        // session is left.
        rule.mainClock.advanceTimeBy(2500) // a tela relê a sessão a cada 2 s no relógio do Compose
        esperar { atividade() == null && tem("Nada tocando. Abra seu app de música ou vídeo e dê play.") }
    }

    @Test
    fun videoNoPerfil() {
        entrar()
        liberar()
        lancar()
        clicar("Vídeos")
        rule.onNodeWithText("Nome do anime (opcional)").performScrollTo().performTextInput("Frieren")
        clicar("Salvar")
        esperar { tem("Salvo: Frieren · a capa atualiza em alguns segundos.") }
        assertEquals("Frieren", Prefs(app).animeManual)
        clicar("Apagar")
        esperar { tem("Nenhum anime salvo.") }
        // Deleting the manual name stores an empty string, not null.
        assertEquals("", Prefs(app).animeManual)

        val chave = StandIns.midia.chaveYouTube
        clicar("Adicionar chave")
        rule.onNodeWithText("Chave da API").performScrollTo().performTextInput(chave)
        // The second "Salvar" belongs to the API key form; the first is the anime name's save
        // button.
        rule.onAllNodesWithText("Salvar")[1].performScrollTo().performClick()
        esperar { tem("Trocar chave") }
        assertEquals(chave, Prefs(app).youtubeApiKey)

        // O app de anime só manda o episódio; o nome do anime vem do texto da notificação.
        val anime = "ani.dantotsu"
        // The notification is posted before the session: its title carries the anime name, while
        // the session title holds only the episode.
        notificar(anime, "Shingeki no Kyojin", "Episódio 5")
        tocar(anime, "Episódio 5")
        clicar("Ligar vídeo no perfil")
        // The wait is for buttons, which arrive after the anime lookup, not for the first plain
        // activity.
        esperar { atividade()?.has("buttons") == true }
        var a = atividade()!!
        assertEquals(3, a.getInt("type"))
        // The name is the title found for the notification's text, not the text itself; type 3 is
        // the watching type.
        assertEquals("Attack on Titan", a.getString("name"))
        assertEquals("Episódio 5", a.getString("details"))
        assertTrue(a.imagem(), a.imagem().startsWith("mp:external/") && "s4.anilist.co/" in a.imagem())
        assertEquals("Ver no AniList", a.botao().first)
        assertTrue(a.botao().second!!.contains("anilist.co/anime/16498"))

        // Um vídeo do YouTube: a thumb vira a capa e o botão é o do YouTube.
        tocar(yt, "Lofi para estudar", "Canal Calmo")
        esperar { atividade()?.optString("details") == "Lofi para estudar" }
        a = atividade()!!
        assertEquals(3, a.getInt("type"))
        assertTrue(a.imagem(), a.imagem().startsWith("mp:external/") && "wsrv.nl" in a.imagem())
        assertEquals("Assistir no YouTube" to "https://www.youtube.com/watch?v=Xk3v9TqLm2A", a.botao())
    }

    @Test
    fun separaMusicaDeVideo() {
        // YouTube Music counts as music even though YouTube counts as video.
        assertFalse(MediaReader.ehVideo(ytm))
        assertTrue(MediaReader.ehVideo(yt))
        assertFalse(MediaReader.ehAnime(yt))
        // An unrecognised package such as a browser is classed as video.
        assertTrue(MediaReader.ehVideo("com.exemplo.browser"))
        assertTrue(MediaReader.ehAnime("br.com.meuanimeplayer") && MediaReader.ehVideo("br.com.meuanimeplayer"))
        assertFalse(MediaReader.ehVideo("com.spotify.music"))

        val leitor = MediaReader(app)
        // YouTube Music é música e YouTube é vídeo; entre as de música, a que toca vence a pausada.
        tocar("com.spotify.music", "Pausada", "X", tocando = false)
        tocar(ytm, "Garota de Ipanema", "Tom Jobim", limpar = false)
        tocar(yt, "Lofi para estudar", "Canal Calmo", limpar = false)
        assertEquals(ytm, leitor.active(Kind.MUSIC)?.pkg)
        assertEquals(yt, leitor.active(Kind.VIDEO)?.pkg)
        // With only YouTube left, no music session exists, and diag says only a video app is
        // playing.
        tocar(yt, "Lofi para estudar")
        assertNull(leitor.active(Kind.MUSIC))
        assertEquals("tocando só app de vídeo ($yt)", leitor.diag)

        // Título, texto e imagem grande da notificação chegam ao leitor.
        val vlc = "org.videolan.vlc"
        // The 8×8 bitmap becomes the notification's large icon, which reaches the reader as p.art.
        notificar(vlc, "Filme de férias", "Praia 2024", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        tocar(vlc, "video.mp4")
        val p = leitor.active(Kind.VIDEO)!!
        // No package entry is installed for VLC, and the label comes out as "Vlc" for
        // org.videolan.vlc.
        assertEquals("Vlc", p.appLabel)
        assertTrue(p.textos.toString(), p.textos.containsAll(listOf("Filme de férias", "Praia 2024")))
        assertNotNull(p.art)
        // diag counts the sessions and names where the cover came from.
        assertEquals("1 sessão(ões) · capa: imagem", leitor.diag)
    }
}
