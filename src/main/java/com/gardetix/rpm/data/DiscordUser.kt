package com.gardetix.rpm.data

data class DiscordUser(
    val id: String,
    val username: String,
    val globalName: String?,
    val avatar: String? // hash do avatar, ou null (cai pro avatar padrão)
) {
    val displayName: String
        get() = globalName ?: username

    // CDN público do Discord
    val avatarUrl: String
        get() = if (avatar != null) {
            // An avatar hash starting with "a_" is animated and is served as a GIF.
            val ext = if (avatar.startsWith("a_")) "gif" else "png"
            "https://cdn.discordapp.com/avatars/$id/$avatar.$ext?size=256"
        } else {
            // A non-numeric id falls back to 0, which gives index 0.
            val idx = ((id.toLongOrNull() ?: 0L) shr 22) % 6
            "https://cdn.discordapp.com/embed/avatars/$idx.png"
        }
}
