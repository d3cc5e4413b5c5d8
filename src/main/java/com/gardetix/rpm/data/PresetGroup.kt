/*
 * Groups presets under a title, keeping their order.
 */
package com.gardetix.rpm.data

data class PresetGroup(val title: String, val presets: List<Preset>)
