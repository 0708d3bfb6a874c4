/*
 * Bundles an optional local copy, optional entry metadata and a stamp.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.sync.HappierClient
import java.io.File

data class Read(val copy: File?, val info: HappierClient.FsEntry?, val stamp: String)
