package com.gardetix.rpm.ui

import androidx.compose.runtime.Composable

@Composable
fun WelcomeScreen(onDiscord: () -> Unit, onToken: () -> Unit) {}

@Composable
fun TokenLoginScreen(onBack: () -> Unit, onToken: (String) -> Unit) {}

@Composable
fun WebLoginDialog(onClose: () -> Unit, onToken: (String) -> Unit) {}
