/*
 * Shows a non-green mini preview header, or "JOGANDO" when none is given.
 */
package com.gardetix.rpm.ui

import androidx.compose.runtime.Composable

@Composable
fun CustomRpcScreenPlatformLabel(cab: String?) {
    MiniPrevia(cab ?: "JOGANDO", verde = false)
}
