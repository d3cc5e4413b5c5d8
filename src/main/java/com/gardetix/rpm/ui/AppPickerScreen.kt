package com.gardetix.rpm.ui

import androidx.compose.runtime.Composable

@Composable
fun AppPickerScreen(onBack: () -> Unit) {}
