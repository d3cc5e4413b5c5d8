/*
 * Mirrors the phone's current media session as a Discord rich presence, polling the reader every
 * four seconds until the coroutine is cancelled. Each pass reads the active session; when none
 * exists, it clears the presence once and waits. When the track or the manual anime name changes
 * and a token is present, it resolves a cover through a chain of sources and publishes diagnostics
 * for the UI. It then builds a state string and calls the gateway only when that string changes or
 * playback has drifted, so the loop-local variables carry all memory between passes.
 */
package com.gardetix.rpm.service

import com.gardetix.rpm.data.AnimeMatch
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.GameArt
import com.gardetix.rpm.data.MediaReader
import com.gardetix.rpm.data.MusicArt
import com.gardetix.rpm.data.Prefs
import com.gardetix.rpm.data.YouTubeThumb
import com.gardetix.rpm.gateway.DiscordGateway
import com.gardetix.rpm.gateway.RpcActivity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The listening flag switches between music and video behaviour. A null token skips the cover
 * lookup entirely, so cover, YouTube id and anime match all stay null.
 */
internal suspend fun CoroutineScope.presenceServiceMediaLoop(
    reader: MediaReader, kind: MediaReader.Kind, gw: DiscordGateway, prefs: Prefs,
    token: String?, listening: Boolean,
) {
    // Holds the last state string sent. Null means nothing is shown, which forces a send on the
    // next playing pass and stops repeated clears while idle.
    var lastPresence: String? = null
    var lastAnimeKey: String? = null
    var coverUrl: String? = null
    var youTubeId: String? = null
    var matchedAnime: AnimeMatch.Resultado? = null
    // Wall-clock millisecond at which the track would have been at position zero; it drives both
    // the timestamps and the drift check.
    var sessionStart = 0L
    // Resolved once per loop and then cached, and it is also written back to prefs.
    var appId: String? = null
    while (isActive) {
        val playing = reader.active(kind)
        if (playing == null) {
            if (lastPresence != null) {
                // Runs only when something was shown, so idle passes do not call the gateway every
                // four seconds.
                PresenceService._detected.value = null
                gw.setPresence(null)
                lastPresence = null
            }
            delay(4000)
            continue
        }

        // Adding the manual name means editing it forces a fresh lookup for the same track; "abc|"
        // and "abc|Name" are different keys.
        val animeKey = playing.trackKey + "|" + prefs.animeManual
        // A capa só é procurada de novo quando a faixa (ou o nome manual) muda.
        if (token != null && animeKey != lastAnimeKey) {
            // Cleared so the previous video's button and application id do not carry over to a new
            // track.
            youTubeId = null
            val block = mutableListOf<String>()
            var found: AnimeMatch.Resultado? = null
            // Sources are tried in order: anime match, YouTube thumbnail, app art URL, music
            // lookup (music only), then uploading the app's bitmap. Each later step runs only
            // while cover is still null, and any exception escaping here yields a null cover plus
            // its message.
            coverUrl = try {
                if (appId == null) {
                    // The appId!! calls below depend on this assignment having run earlier in the
                    // same try.
                    appId = DiscordApi.ensureAppId(token, prefs.appId).also { prefs.appId = it }
                }
                var cover: String? = null
                if (!listening && MediaReader.ehAnime(playing.pkg)) {
                    found = AnimeMatch.achar(
                        playing.title,
                        listOfNotNull(playing.artist, playing.album) + playing.textos,
                        prefs.animeManual,
                    )
                    if (found != null) {
                        block += found.diag
                        // Tenta a capa direto; se falhar, tenta de novo pelo GameArt.
                        found.anime.capa?.let { capa ->
                            cover = runCatching { DiscordApi.externalAsset(token, appId!!, capa) }
                                .recoverCatching { DiscordApi.externalAsset(token, appId!!, GameArt.preencher(capa)) }
                                .onFailure { block += "proxy da capa: ${it.message?.take(60)}" }
                                .getOrNull()
                            if (cover != null) {
                                // Keeps only the host part of the cover URL for the diagnostic
                                // line.
                                block += "capa: " + capa.substringAfter("://").substringBefore("/")
                            }
                        }
                    } else {
                        block += "anime não achado (escreva o nome em Vídeos)"
                    }
                }
                // YouTube is tried only for non-music sessions that got no cover from the anime
                // step.
                if (cover == null && !listening && YouTubeThumb.ehYouTube(playing.pkg)) {
                    val yt = YouTubeThumb.achar(
                        playing.title, playing.artist, playing.mediaId,
                        prefs.youtubeApiKey, playing.mediaUri,
                    )
                    block += yt.diag
                    val id = yt.id
                    if (id != null) {
                        youTubeId = id
                        val thumb = YouTubeThumb.thumbQuadrada(id)
                        cover = runCatching { DiscordApi.externalAsset(token, appId!!, thumb) }
                            .onFailure { block += "proxy da thumb: ${it.message?.take(60)}" }
                            .getOrNull()
                    }
                }
                if (cover == null && playing.artUrl != null) {
                    cover = runCatching {
                        DiscordApi.externalAsset(token, appId!!, GameArt.quadrado(playing.artUrl))
                    }
                        .onFailure { block += "proxy da capa: ${it.message?.take(60)}" }
                        .getOrNull()
                    if (cover != null) block += "capa pelo link do app"
                }
                if (cover == null && listening) {
                    MusicArt.capa(playing.title, playing.artist)?.let { url ->
                        cover = runCatching { DiscordApi.externalAsset(token, appId!!, url) }.getOrNull()
                        if (cover != null) block += "capa pelo iTunes/Deezer"
                    }
                }
                if (cover == null && playing.art != null) {
                    cover = runCatching {
                        DiscordApi.imageRef(token, appId!!, with(MediaReader) { playing.art.toPng() })
                    }
                        .onFailure { block += "imagem: " + it.message?.take(60) }
                        .getOrNull()
                    if (cover != null) block += "capa pela imagem do app"
                }
                // Added only when the app supplied neither art nor URL and no anime or video match
                // exists.
                if (cover == null && playing.artUrl == null && playing.art == null
                    && youTubeId == null && found == null
                ) block += "o app não mandou capa"
                cover
            } catch (e: Exception) {
                block += e.message?.take(80) ?: "erro"
                null
            }
            // The success entry goes last, so the error below, taken from the last entry, only
            // ever shows a failure message.
            coverUrl?.let { block += "ok: " + it.take(40) }
            lastAnimeKey = animeKey
            PresenceService._mediaDiag.value = block.joinToString(" · ")
            // Só vira erro visível se a capa não saiu.
            PresenceService._imageError.value = if (coverUrl == null) block.lastOrNull() else null
            // Kept even when the cover failed, so the anime name still drives the banner and large
            // text.
            matchedAnime = found
        }

        // A variante do nome só vale em música.
        val mode = if (listening) prefs.musicNameMode else -1
        val officialIcon = prefs.officialAppIcon
        val now = System.currentTimeMillis()
        // Expected position is now minus sessionStart. For example, with start 10000, now 70000
        // and reported position 20000, the gap is 40000, which is over 4000, so the activity is
        // resent after a seek.
        val seekBack = playing.playing && lastPresence != null &&
            abs(now - sessionStart - playing.positionMs) > 4000
        // Playback position is left out, so normal progress does not trigger a resend; only the
        // drift check handles that.
        val state = "${playing.trackKey}|${playing.playing}|$mode|$officialIcon" +
            "|$coverUrl|${matchedAnime?.nomeExibido}"
        if (state != lastPresence || seekBack) {
            PresenceService._detected.value = playing.title
            // With now 70000 and position 20000, start becomes 50000. The end is start plus
            // duration, set only while playing with a known duration.
            sessionStart = now - playing.positionMs
            val end = if (playing.playing && playing.durationMs > 0) sessionStart + playing.durationMs else null
            // O espaço de largura zero só entra quando o ícone oficial está desligado.
            val label = if (officialIcon) playing.appLabel else playing.appLabel + "\u200B"
            // O anime achado no AniList tem prioridade.
            val (banner, line1, line2) = when {
                matchedAnime != null ->
                    Triple(matchedAnime.nomeExibido, playing.title, playing.appLabel)
                !listening && MediaReader.ehAnime(playing.pkg) ->
                    Triple(label, playing.title, playing.appLabel)
                !listening -> Triple(label, playing.title, playing.artist)
                // Mode 1 puts the artist in the banner and mode 2 the title; any other mode falls
                // through to the default layout.
                mode == 1 -> Triple(playing.artist ?: label, playing.title, "no $label")
                mode == 2 -> Triple(playing.title, playing.artist ?: label, "no $label")
                else -> Triple(label, playing.title, playing.artist)
            }
            // Type 2 is Listening and 3 is Watching. When paused, the state reads "Pausado" and no
            // timestamps are sent. The application id is sent only with a cover, a YouTube id or
            // an AniList URL.
            gw.setPresence(RpcActivity(
                name = banner,
                type = if (listening) 2 else 3,
                details = line1,
                state = if (playing.playing) line2 else "Pausado",
                startTimestamp = if (playing.playing) sessionStart else null,
                endTimestamp = end,
                largeImage = coverUrl,
                largeText = matchedAnime?.nomeExibido ?: playing.album ?: playing.appLabel,
                applicationId = if (coverUrl != null || youTubeId != null) appId
                    else matchedAnime?.anime?.url?.let { appId },
                // Um botão só: o do YouTube vence o do AniList.
                buttons = youTubeId?.let {
                    listOf("Assistir no YouTube" to YouTubeThumb.watch(it))
                } ?: matchedAnime?.anime?.url?.let { listOf("Ver no AniList" to it) }
                ?: emptyList(),
            ))
            // Stored only after a send, so the next pass compares against what Discord was
            // actually given.
            lastPresence = state
        }
        // The same four-second interval is used both as the poll rate and as the drift tolerance.
        delay(4000)
    }
}
