package com.gardetix.rpm.data

/**
 * Acha o anime certo (e a capa) a partir do que a prévia traz: junta candidatos a nome da
 * série (os textos da prévia, as partes do título e o próprio título, cada um também dividido
 * pelos separadores), busca cada um no AniList e, se nenhum casar, tenta os primeiros na
 * MyAnimeList/Kitsu (AnimeFontes). Se nada casar, devolve null.
 *
 * EPISÓDIO: o NÚMERO vem da prévia ("Episódio 32", "E32", "32 - Título").
 */
object AnimeMatch {

    /** Resultado: a capa/capítulos/título-do-AniList (anime) + o número sugerido pra prévia + diag. */
    data class Resultado(val anime: AniList.Obra, val numero: Int?, val diag: String, val nomeExibido: String = anime.titulo)

    // "Episódio 32", "Ep. 3", "Episode 07", "E32".
    private val NUM = Regex(
        """(?i)\b(?:ep(?:is[o\u00f3]dio|isode)?\.?\s*|e(?=\d))0*(\d{1,4})\b"""
    )
    // "32 - Título", "32. Título", "32) Título".
    private val NUM_INICIO = Regex("""^\s*0*(\d{1,4})\s*[.)\-]\s""")

    /** Extrai o número do episódio do primeiro texto (não nulo) que tiver um, em vários formatos. */
    fun numero(vararg textos: String?): Int? {
        for (s in textos.filterNotNull()) {
            // The labelled form is tried before the leading-number form. Leading zeros are
            // dropped, so "E007" gives 7, and a run of 5+ digits never matches.
            val n = (NUM.find(s) ?: NUM_INICIO.find(s))?.groupValues?.get(1)
                ?.toIntOrNull()
            if (n != null) return n
        }
        return null
    }

    // " - ", " – ", " — ", " | ", " • ", " : " que separam o TÍTULO do EPISÓDIO na prévia.
    private val SEPARADORES = Regex("""\s+[-\u2013\u2014|\u2022:]\s+""")

    suspend fun achar(titulo: String, textos: List<String>, manual: String?): Resultado? {
        // The title is checked before the preview texts, and the first text with a number wins.
        val numero = numero(titulo, *textos.toTypedArray())
        if (!manual.isNullOrBlank()) {
            // O nome escrito à mão vale: busca a capa por ele (e variantes) no AniList e, se não
            // casar, na MAL/Kitsu. Mesmo se nada casar, trata como anime com o nome escrito.
            val variantes = variantes(manual)
            // Every variant is tried on AniList before any goes to the other sources.
            val obra = variantes.firstNotNullOfOrNull { AniList.anime(it) }
                ?: variantes.firstNotNullOfOrNull { AnimeFontes.anime(it) }
            if (obra != null) return Resultado(obra, numero,
                "anime escrito por você · capa: ${if (obra.capa != null) "achada" else "sem capa"}", nomeExibido = manual)
            return Resultado(anime = AniList.Obra(manual, null, null, null, listOf(manual)),
                numero, "anime escrito por você · capa não achada",
                nomeExibido = manual)
        }
        // Candidatos: textos da prévia + partes do título + título, cada um junto das suas
        // partes; limpos, só os com 3+ caracteres e alguma letra, sem repetição, no máximo 8.
        val partes = SEPARADORES.split(titulo).map { it.trim() }
        // Order sets priority: preview texts, then title parts, then the full title, each followed
        // by its own split pieces. Cleaning runs before the filter, so a piece like "Episódio 32"
        // becomes empty and is dropped. Distinct and the cap of 8 apply after cleaning.
        val listaRaw = (textos + partes + titulo)
            .flatMap { c -> listOf(c) + SEPARADORES.split(c) }
            .map { limpo(it) }
            .filter { it.length >= 3 && it.any(Char::isLetter) }
            .distinct().take(8)
        // AniList primeiro pra todos os candidatos; só se nenhum casou é que a MAL/Kitsu entra,
        // com os 4 primeiros.
        for (cand in listaRaw) AniList.anime(cand)?.let { return Resultado(it, numero, "AniList (\"$cand\")") }
        // Only the first 4 candidates reach the fallback sources.
        for (cand in listaRaw.take(4)) AnimeFontes.anime(cand)?.let {
            return Resultado(it, numero, "MyAnimeList/Kitsu (\"$cand\")")
        }
        return null
    }

    /** O nome como você teria escrito: tira o código de episódio, espaços repetidos e a pontuação das pontas. */
    private fun limpo(s: String): String =
        s.replace(NUM, "").replace(NUM_INICIO, "")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '-', '\u2013', '|', '\u2022', ':', '.')

    /** A obra + variantes do nome (a parte antes de ":", " - " ou " (" costuma ser o título curto
     *  que o AniList conhece — ex.: "Port Lock: …" → "Port Lock"). */
    private fun variantes(nome: String): List<String> =
        listOf(nome, nome.substringBefore(":"), nome.substringBefore(" - "),
            nome.substringBefore(" (")).map { it.trim() }.filter { it.length >= 2 }.distinct()
}
