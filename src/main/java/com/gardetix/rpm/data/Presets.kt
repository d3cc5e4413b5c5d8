package com.gardetix.rpm.data

object Presets {
    val grupos: List<PresetGroup> = emptyList()
    fun botoes(preset: Preset, plataforma: String, steamAppId: String?): List<Pair<String, String>> = emptyList()
}
