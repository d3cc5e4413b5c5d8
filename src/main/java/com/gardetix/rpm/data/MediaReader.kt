/*
 * Reads the device's current media session through MediaSessionManager and turns it into a Playing
 * snapshot, using this app's notification listener component as the access holder. active()
 * filters sessions by a package-name split into music or video, prefers one that is playing, then
 * collects title, artist, cover, an extrapolated position and extra texts. When the session lacks
 * a cover or texts, it also pulls the listener's cached image and texts for that package. Every
 * call to active() rewrites diag with its outcome, so read diag after the call. The companion
 * holds the package classification, a listener-access check and PNG encoding for covers.
 */
package com.gardetix.rpm.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import com.gardetix.rpm.service.RpmNotificationListener
import java.io.ByteArrayOutputStream

// Lê a sessão de mídia ativa no aparelho (qualquer player), via MediaSessionManager.
class MediaReader(private val context: Context) {

    /**
     * ANY accepts every session, while MUSIC and VIDEO both go through ehVideo, so any package not
     * classed as video counts as music.
     */
    enum class Kind { ANY, MUSIC, VIDEO }

    /**
     * trackKey leaves out position and play state, so it stays the same for the whole track; a
     * null artist becomes the text "null", e.g. "a|T|null".
     */
    data class Playing(
        val pkg: String,
        val appLabel: String,
        val title: String,
        val artist: String?,
        val album: String?,
        val durationMs: Long,
        val positionMs: Long,
        val playing: Boolean,
        val art: Bitmap?,          // capa (bitmap)
        val artUrl: String?,       // capa por link http(s)
        val mediaId: String?,      // id da faixa
        val mediaUri: String?,     // URI da mídia
        val textos: List<String> = emptyList(), // textos do metadata, da fila e da notificação
    ) { val trackKey get() = "$pkg|$title|$artist" }

    private val pm = context.packageManager

    /** Diagnóstico da última leitura. */
    var diag: String = "ainda não verificado"
        /**
         * Only active() writes this, on every path including the failing ones.
         */
        private set

    /** Sessão ativa (respeita o filtro de tipo). */
    fun active(kind: Kind = Kind.ANY): Playing? = try {
        val msm = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val cn = ComponentName(context, RpmNotificationListener::class.java)
        // getActiveSessions only succeeds when this component is an enabled notification listener;
        // otherwise its SecurityException lands in the first catch below.
        val sessions = msm.getActiveSessions(cn)
        when {
            sessions.isEmpty() -> { diag = "nenhuma sessão de mídia ativa"; null }
            else -> {
                val list = sessions.filter { aceita(it.packageName, kind) }
                if (list.isEmpty()) {
                    diag = when (kind) {
                        // The package named is the first unfiltered session, which necessarily
                        // belongs to the other category.
                        Kind.MUSIC -> "tocando só app de vídeo (${sessions.first().packageName})"
                        Kind.VIDEO -> "tocando só app de música (${sessions.first().packageName})"
                        Kind.ANY -> "nenhuma sessão compatível"
                    }
                    null
                } else {
                    // Takes the first session in STATE_PLAYING; if none is playing, it takes the
                    // first accepted session in the order the manager returned.
                    val ctrl = list.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                        ?: list.first()
                    val md = ctrl.metadata
                    if (md == null) { diag = "${ctrl.packageName}: sem metadados"; null }
                    else {
                        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)
                            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
                        if (title == null) { diag = "${ctrl.packageName}: sem título"; null } else {
                            val st = ctrl.playbackState
                            // The link and the bitmap are kept apart; only a missing bitmap falls
                            // back to the image the listener cached for this package.
                            var (art, artUrl) = capa(md)
                            if (art == null) art = RpmNotificationListener.imagem(ctrl.packageName)
                            // Textos extras: metadata, título da fila e notificação (sem links e sem o título).
                            val ex = ArrayList<String>()
                            // runCatching skips any key that can't be read as a string, so one odd
                            // value doesn't abort the whole read; the title itself is also
                            // gathered here and removed below.
                            for (k in md.keySet()) runCatching { md.getString(k) }.getOrNull()
                                ?.trim()?.takeIf { it.isNotBlank() }?.let { ex.add(it) }
                            ctrl.queueTitle?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { ex.add(it) }
                            ex.addAll(RpmNotificationListener.textos(ctrl.packageName))
                            // Drops links, content URIs and exact copies of the title; distinct
                            // keeps the first occurrence, so metadata texts stay ahead of queue
                            // and notification texts.
                            val textos = ex.filter { !it.startsWith("http") && !it.startsWith("content://") && it != title }.distinct()
                            diag = "${list.size} sessão(ões) · capa: " + when {
                                artUrl != null -> "link"
                                art != null -> "imagem"
                                else -> "nenhuma"
                            }
                            Playing(
                                pkg = ctrl.packageName,
                                appLabel = label(ctrl.packageName),
                                title = title,
                                artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST)
                                    ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                                    ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
                                album = md.getString(MediaMetadata.METADATA_KEY_ALBUM),
                                durationMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION).coerceAtLeast(0),
                                positionMs = posicaoAtual(st),
                                playing = st?.state == PlaybackState.STATE_PLAYING,
                                art = art,
                                artUrl = artUrl,
                                mediaId = md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.takeIf { it.isNotBlank() },
                                mediaUri = md.getString(MediaMetadata.METADATA_KEY_MEDIA_URI)?.takeIf { it.isNotBlank() },
                                textos = textos
                            )
                        }
                    }
                }
            }
        }
    } catch (e: SecurityException) {
        // Most likely reached when notification listener access hasn't been granted.
        diag = "sem permissão de notificações"; null
    } catch (e: Exception) {
        diag = "erro: ${e.javaClass.simpleName}"; null
    }

    // Capa: link http(s) e bitmap (embutido ou carregado de URI local).
    private fun capa(md: MediaMetadata): Pair<Bitmap?, String?> {
        val uris = listOf(
            MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
            MediaMetadata.METADATA_KEY_ART_URI,
            MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI
        ).mapNotNull { md.getString(it)?.takeIf { s -> s.isNotBlank() } }
        // Only an http(s) link becomes artUrl, checked in the order album art, art, then display
        // icon.
        val artUrl = uris.firstOrNull { it.startsWith("https://") || it.startsWith("http://") }
        // Embedded bitmaps win over URIs; only content, android.resource and file URIs are decoded
        // locally, never http links.
        val art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            ?: uris.firstOrNull {
                it.startsWith("content://") || it.startsWith("android.resource://") || it.startsWith("file://")
            }?.let { carregar(it) }
        return art to artUrl
    }

    /**
     * Yields null when the resolver gives no stream, decoding fails or any exception is thrown.
     */
    private fun carregar(uri: String): Bitmap? = runCatching {
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    private fun posicaoAtual(st: PlaybackState?): Long {
        if (st == null) return 0
        var pos = st.position
        // While playing, the stored position is advanced by the time since its last update times
        // the speed: position 10000 ms, 2000 ms elapsed at speed 1.5 gives 13000 ms. Paused states
        // return the stored position unchanged.
        if (st.state == PlaybackState.STATE_PLAYING && st.lastPositionUpdateTime > 0) {
            val elapsed = SystemClock.elapsedRealtime() - st.lastPositionUpdateTime
            pos += (elapsed * st.playbackSpeed).toLong()
        }
        return pos.coerceAtLeast(0)
    }

    private fun label(pkg: String): String = runCatching {
        // If the package isn't installed or can't be read, the last segment of the name is
        // capitalised instead, e.g. "org.videolan.vlc" becomes "Vlc".
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrElse {
        val s = pkg.substringAfterLast('.')
        s.replaceFirstChar { c -> c.uppercase() }
    }

    // Classificação MUSIC×VIDEO pelo nome do pacote (lado certo de cada sessão).
    private fun aceita(pkg: String, kind: Kind): Boolean = when (kind) {
        Kind.ANY -> true
        Kind.VIDEO -> ehVideo(pkg)
        Kind.MUSIC -> !ehVideo(pkg)
    }

    companion object {
        // Pacotes conhecidos que tocam vídeo (streaming, players e navegadores).
        private val VIDEO = setOf(
            "com.google.android.youtube", "app.revanced.android.youtube",
            "app.rvx.android.youtube", "com.google.android.apps.youtube.kids",
            "com.netflix.mediaclient", "tv.twitch.android.app",
            "com.amazon.avod.thirdpartyclient", "com.crunchyroll.crunchyroid",
            "com.disney.disneyplus", "com.hbo.hbonow", "com.wbd.stream",
            "com.globo.globotv", "br.com.globo.globoplay", "com.kick.mobile",
            "com.vimeo.android.videoapp",
            "org.videolan.vlc", "com.mxtech.videoplayer.ad",
            "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
            "com.instagram.android", "com.android.chrome", "org.mozilla.firefox",
            "com.opera.browser", "com.brave.browser", "com.sec.android.app.sbrowser",
            "com.microsoft.emmx", "com.plexapp.android",
            "com.funimation.FunimationNow", "com.hidive.hidiveapp",
            "com.tomatos.appclient", "com.tomatos.clientapp"
        )

        // Pacotes conhecidos de anime.
        private val ANIME = setOf(
            "com.tomatos.appclient", "com.tomatos.clientapp",
            "com.crunchyroll.crunchyroid", "com.hidive.hidiveapp",
            "com.funimation.FunimationNow",
            "xyz.jmir.tachiyomi.mi", "eu.kanade.tachiyomi.animiru",
            "app.anikku", "ani.dantotsu", "ani.awery", "com.lagradost.cloudstream3"
        )
        /**
         * Besides the fixed set, any package containing "anime" in any case, "aniyomi" or
         * "animiru", or starting with "com.tomatos", counts as anime.
         */
        fun ehAnime(pkg: String): Boolean =
            pkg in ANIME || pkg.startsWith("com.tomatos") ||
                pkg.contains("anime", ignoreCase = true) || pkg.contains("aniyomi") || pkg.contains("animiru")

        fun ehVideo(pkg: String): Boolean {
            // Anime apps count as video; "youtube" counts unless "music" is also present, so
            // "com.google.android.apps.youtube.music" falls to music, while any name containing
            // "browser" counts as video.
            return pkg in VIDEO || ehAnime(pkg) || (pkg.contains("youtube") && !pkg.contains("music")) ||
                pkg.contains("browser")
        }

        fun hasAccess(context: Context): Boolean {
            // The setting is a flattened list of enabled listener components; a null value means
            // none is enabled, and the check is a substring match on this package name.
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            return flat != null && flat.contains(context.packageName)
        }

        fun settingsIntent() = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

        /**
         * Shrinks only when a side exceeds maxSize, keeping the aspect ratio: 1024×768 with 512
         * gives scale 0.5 and 512×384. Smaller images are encoded as they are; PNG is lossless, so
         * the 100 quality has no effect.
         */
        fun Bitmap.toPng(maxSize: Int = 512): ByteArray {
            val b = if (width > maxSize || height > maxSize) {
                val scale = maxSize.toFloat() / maxOf(width, height)
                Bitmap.createScaledBitmap(this, (width * scale).toInt(), (height * scale).toInt(), true)
            } else this
            val out = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.PNG, 100, out)
            return out.toByteArray()
        }
    }
}
