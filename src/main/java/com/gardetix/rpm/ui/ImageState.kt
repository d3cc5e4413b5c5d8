/*
 * Holds observable Compose state for one image task; each assignment recomposes the composables
 * that read it.
 */
package com.gardetix.rpm.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ImageState {
  var preview by mutableStateOf<String?>(null)
  var mp by mutableStateOf<String?>(null)
  var loading by mutableStateOf(false)
  var error by mutableStateOf<String?>(null)
  var step by mutableStateOf<String?>(null)

  /**
   * Leaves loading untouched, so callers must reset it on their own.
   */
  fun clear() {
    preview = null
    mp = null
    error = null
    step = null
  }
}
