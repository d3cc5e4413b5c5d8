package com.gardetix.rpm.ui

import androidx.compose.runtime.Composable
import com.gardetix.rpm.data.DiscordUser

enum class Route { CustomRpc, Auto, Presets, Videos, Musicas, Roblox }

@Composable
fun HomeScreen(user: DiscordUser?, onLogout: () -> Unit) {}
