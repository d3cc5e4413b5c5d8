package com.gardetix.rpm

import com.gardetix.rpm.data.AniList
import com.gardetix.rpm.data.AnimeMatch
import com.gardetix.rpm.data.DiscordCatalog
import com.gardetix.rpm.data.GameArt
import com.gardetix.rpm.data.MusicArt
import com.gardetix.rpm.data.Preset
import com.gardetix.rpm.data.YouTubeThumb
import com.gardetix.rpm.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 18: as buscas de arte chamadas direto (GameArt, DiscordCatalog, MusicArt, AnimeMatch, YouTubeThumb) e suas regras. */
@RunWith(RobolectricTestRunner::class)
class ArteTest : RpmTeste() {

    @Test
    fun capaDeJogoSegueAOrdemDasFontes() = runBlocking {
        // imageUrl wins even though the package has a store icon. The image is wrapped in a
        // resizing proxy address with the scheme removed and the slash encoded, and no store or
        // catalog request is made.
        val fixa = GameArt.capa(app, Preset("Jogo Da Imagem Fixa", packageName = "com.nianticlabs.pokemongo", imageUrl = "https://i.imgur.com/fixa.png"))!!
        assertEquals("imagem fixa" to "https://wsrv.nl/?url=i.imgur.com%2Ffixa.png&w=1000&h=1000&fit=contain&cbg=0B0A0C&output=png", fixa.fonte to fixa.discord)
        assertTrue(StandIns.requests.none { "play.google.com" in it || "detectable" in it })

        // A package known to the catalog gives the official icon, at size 1024 for Discord and 160
        // for the list.
        val discord = GameArt.capa(app, Preset("Minecraft", packageName = "com.mojang.minecraftpe"))!!
        val icone = "https://cdn.discordapp.com/app-icons/1100000000000000001/f1e2d3c4b5a697887766554433221100.png?size="
        assertEquals(listOf("ícone oficial (Discord)", icone + "1024", icone + "160"), listOf(discord.fonte, discord.discord, discord.lista))

        // A package without a catalog icon falls back to the store icon, requested with s1000.
        val play = GameArt.capa(app, Preset("Pokémon GO", packageName = "com.nianticlabs.pokemongo"))!!
        assertEquals("ícone da Play Store", play.fonte)
        assertTrue(play.discord, play.discord.matches(Regex("https://play-lh\\.googleusercontent\\.com/[0-9a-f]{40}=s1000")))

        // Name-only presets search Steam. One has vertical library art filled with fit=cover; the
        // other has only a header image, fitted with fit=contain.
        val box = GameArt.capa(app, Preset("Hollow Knight"))!!
        assertEquals("capa da Steam", box.fonte)
        assertTrue(box.discord, box.discord.contains("367520%2Flibrary_600x900.jpg") && box.discord.contains("fit=cover"))
        val header = GameArt.capa(app, Preset("Stardew Valley"))!!
        assertTrue(header.discord, header.discord.contains("413150%2Fheader.jpg") && header.discord.contains("fit=contain"))

        // A title not found earlier comes from Wikipedia. With steam = false and no match
        // anywhere, the result is null.
        val wiki = GameArt.capa(app, Preset("Tetris"))!!
        assertEquals("capa da Wikipedia", wiki.fonte)
        assertTrue(wiki.discord, wiki.discord.contains("upload.wikimedia.org%2Fwikipedia%2Fen%2FTetris.png"))
        assertNull(GameArt.capa(app, Preset("Jogo Inventado Qualquer", steam = false)))
    }

    @Test
    fun catalogoMusicaAnimeEVideo() = runBlocking {
        // catálogo do Discord: um alias casa; um nome sem ícone não
        assertEquals("https://cdn.discordapp.com/app-icons/1100000000000000001/f1e2d3c4b5a697887766554433221100.png?size=64",
            DiscordCatalog.icone(app, listOf("Nada Disso", "minecraft: JAVA edition"), 64))
        // A name with no catalog icon returns null; this call leaves the size at its default.
        assertNull(DiscordCatalog.icone(app, listOf("Jogo Sem Ícone")))

        // música: iTunes primeiro (arte 1000px), Deezer se o iTunes não acha; só o artista principal na busca
        val queen = MusicArt.capa("Bohemian Rhapsody", "Queen, Convidado")!!
        assertTrue(queen, queen.startsWith("https://is1-ssl.mzstatic.com/") && queen.endsWith("/1000x1000bb.jpg"))
        // When iTunes has no match, the Deezer cover is used.
        assertTrue(MusicArt.capa("Garota de Ipanema", "Tom Jobim & Vinicius")!!.startsWith("https://e-cdns-images.dzcdn.net/"))

        // anime: nome escrito à mão, prévia no AniList, e a queda para Jikan e Kitsu
        val manual = AnimeMatch.achar("Episódio 12", emptyList(), "Attack on Titan: Temporada Final")!!
        assertEquals(listOf("Attack on Titan", "Attack on Titan: Temporada Final", 12), listOf(manual.anime.titulo, manual.nomeExibido, manual.numero))
        // An unknown hand-typed name still returns a match, just without a cover.
        assertNull(AnimeMatch.achar("x", emptyList(), "Anime Que Ninguém Conhece")!!.anime.capa)
        // With no hand-typed name, the part before the episode is searched on AniList, and diag
        // names that source and the query.
        val previa = AnimeMatch.achar("Shingeki no Kyojin - Episódio 32", listOf("Crunchyroll"), null)!!
        assertEquals(listOf("AniList (\"Shingeki no Kyojin\")", 32), listOf(previa.diag, previa.numero))
        // Falls back to Jikan, giving a MyAnimeList link; the number comes from E07.
        val jikan = AnimeMatch.achar("Sousou no Frieren (2023) E07", emptyList(), null)!!
        assertEquals(listOf("Frieren: Beyond Journey's End", 7), listOf(jikan.anime.titulo, jikan.numero))
        assertTrue(jikan.anime.url!!.startsWith("https://myanimelist.net/"))
        // When the first text holds only an episode, the listed line serves as the title, and the
        // match comes from Kitsu.
        val kitsu = AnimeMatch.achar("Episódio 5", listOf("The Dangers in My Heart (TV)"), null)!!
        assertTrue(kitsu.diag.startsWith("MyAnimeList/Kitsu") && kitsu.anime.url!!.startsWith("https://kitsu.io/anime/"))

        // vídeo: id ou link da sessão sem busca; pela API com chave; a página móvel; a queda até o espelho
        assertEquals(YouTubeThumb.Resultado("Xk3v9TqLm2A", "id pela sessão"), YouTubeThumb.achar("a", "b", "Xk3v9TqLm2A", ""))
        assertEquals("Pq7Rt2Wz8Bc", YouTubeThumb.achar(null, null, null, "", "https://youtu.be/Pq7Rt2Wz8Bc?t=3").id)
        assertTrue(StandIns.requests.none { "youtube" in it || "googleapis" in it })
        // With a valid key, the API search finds the id.
        assertEquals(YouTubeThumb.Resultado("Xk3v9TqLm2A", "id pela API"), YouTubeThumb.achar("LOFI para Estudar", "Canal Calmo", null, StandIns.midia.chaveYouTube))
        // With no key, the mobile site search is used.
        assertEquals(YouTubeThumb.Resultado("Pq7Rt2Wz8Bc", "id pela busca (m.site)"), YouTubeThumb.achar("RECEITA de pão de queijo", null, null, ""))
        // A wrong key lets each earlier step fail, down to the mirrors.
        assertEquals(YouTubeThumb.Resultado("Zy_4-Kd0Ns1", "id por espelho"), YouTubeThumb.achar("SPEEDRUN Celeste", "RunBR", null, "chave-errada"))
        StandIns.falhar += "www.youtube.com"
        // With the main site also failing, diag lists every step and its reason in order.
        assertEquals("id não achado: api(HTTP 400) interna(HTTP 500) site(HTTP 500) m.site(sem vídeo) espelhos(sem vídeo)",
            YouTubeThumb.achar("Vídeo Que Não Existe", null, null, "chave-errada").diag)
    }

    @Test
    fun regrasDeEpisodioSemelhancaENormalizacao() {
        // numero reads "Episódio N", "EN" with a leading zero, and a leading number. It returns
        // null when no number is present, and with several texts it uses the first that has one,
        // skipping null.
        assertEquals(listOf(32, 7, 32, null, 3), listOf(AnimeMatch.numero("Episódio 32"), AnimeMatch.numero("Anime E07"),
            AnimeMatch.numero("32 - Título"), AnimeMatch.numero("Sem número aqui"), AnimeMatch.numero(null, "Nada", "Ep. 3")))
        // parecido ignores accents, case and punctuation and accepts a contained name or swapped
        // word order. It rejects a short prefix of a longer word and unrelated titles.
        assertTrue(AniList.parecido("Pokémon GO!", "pokemon go"))
        assertTrue(AniList.parecido("Naruto", "Naruto Shippuden"))
        assertFalse(AniList.parecido("Oni", "Onimai"))
        assertTrue(AniList.parecido("Black Clover Season 2", "Clover Black"))
        assertFalse(AniList.parecido("Black Clover", "Blue Lock"))
        // normaliza removes accents and punctuation and lowercases.
        assertEquals("pokemon go", DiscordCatalog.normaliza("Pokémon GO!"))
    }
}
