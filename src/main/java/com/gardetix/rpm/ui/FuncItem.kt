/*
 * Holds one grid entry's icon, texts and route; active defaults to false.
 */
package com.gardetix.rpm.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class FuncItem(val icon: ImageVector, val title: String, val subtitle: String, val route: Route, val active: Boolean = false)
