/*
 * Forwards each integer emitted by a flow straight to the gallery's show.
 */
package com.zenmerex.app.ui.people

import kotlinx.coroutines.flow.FlowCollector

private class ProfileGalleryCollector(private val gallery: ProfileGallery) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    gallery.show(value)
  }
}
