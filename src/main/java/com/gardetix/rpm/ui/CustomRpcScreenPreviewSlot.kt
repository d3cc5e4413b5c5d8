/*
 * Slots 1 to 3 get a fixed green sample text and slot 4 gets a bar; any other value draws nothing.
 */
package com.gardetix.rpm.ui

import androidx.compose.runtime.Composable

/** Mini-prévia de cada opção de timestamp. */
@Composable
fun CustomRpcScreenPreviewSlot(slot: Int) {
    when (slot) {
        1 -> MiniPrevia("0:12 decorrido", verde = true)
        2 -> MiniPrevia("1:00:00 decorrido", verde = true)
        3 -> MiniPrevia("29:48 restante", verde = true)
        4 -> MiniBarra()
    }
}
