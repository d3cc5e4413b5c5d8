package com.gardetix.rpm.data

/**
 * O catálogo de jogos prontos, um grupo por plataforma ("PC", "Mobile", "PlayStation", "Xbox").
 */
object Presets {

    val grupos: List<PresetGroup> = listOf(
        PresetGroup(
            "PC",
            listOf(
                Preset("Minecraft", steam = false, wiki = "Minecraft"),
                Preset("Counter-Strike 2"),
                Preset("Valorant", steam = false, wiki = "Valorant"),
                Preset("League of Legends", steam = false, wiki = "League of Legends"),
                Preset("Grand Theft Auto V"),
                Preset("Stardew Valley"),
            ),
        ),
        PresetGroup(
            "Mobile",
            listOf(
                Preset("Free Fire", packageName = "com.dts.freefireth", steam = false),
                Preset("Clash Royale", packageName = "com.supercell.clashroyale", steam = false),
                Preset("Pokémon GO", packageName = "com.nianticlabs.pokemongo", steam = false),
                Preset("Subway Surfers", packageName = "com.kiloo.subwaysurf", steam = false),
            ),
        ),
        PresetGroup(
            "PlayStation",
            listOf(
                Preset("God of War"),
                Preset("Marvel's Spider-Man 2", search = "Spider-Man 2"),
                Preset("EA Sports FC 25"),
            ),
        ),
        PresetGroup(
            "Xbox",
            listOf(
                Preset("Halo Infinite"),
                Preset("Forza Horizon 5"),
            ),
        ),
    )

    /**
     * Os botões (texto, link) que vão com a capa: a página da Steam quando o appId é conhecido e
     * a do Google Play para um jogo Mobile com pacote. O RpcActivity manda no máximo dois.
     */
    fun botoes(preset: Preset, plataforma: String, steamAppId: String?): List<Pair<String, String>> = listOfNotNull(
        steamAppId?.let { "Ver na Steam" to "https://store.steampowered.com/app/$it" },
        preset.packageName?.takeIf { plataforma == "Mobile" }
            ?.let { "Baixar no Google Play" to "https://play.google.com/store/apps/details?id=$it" },
    )
}
