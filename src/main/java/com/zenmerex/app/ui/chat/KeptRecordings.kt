package com.zenmerex.app.ui.chat

import java.io.File

/**
 * The recordings still kept: the caller's [own], and [all] of them.
 */
class KeptRecordings(
  val own: List<File>,
  val all: List<File>,
) {
  companion object {
    /**
     * One shared instance with no recordings in either list.
     */
    val None = KeptRecordings(emptyList(), emptyList())
  }
}
