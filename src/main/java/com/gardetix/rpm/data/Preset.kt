/*
 * Describes a named activity preset and converts it to an RpcActivity stamped with the current
 * time.
 */
package com.gardetix.rpm.data

import com.gardetix.rpm.gateway.RpcActivity

data class Preset(
    val name: String,
    val type: Int = 0,
    val details: String? = null,
    val state: String? = null,
    val packageName: String? = null,
    /** URL de imagem escolhida manualmente para o preset. */
    val imageUrl: String? = null,
    val steam: Boolean = true,
    val search: String? = null,
    val wiki: String? = null,
) {
    /**
     * Uses name when no search term is set.
     */
    val searchName: String get() = search ?: name
    fun toActivity() = RpcActivity(name, type, details, state, System.currentTimeMillis())
}
