package com.zenmerex.app.ui.people

import java.io.File

/** Ստեղծում է ժամանակավոր `forward-*.bin` ֆայլ։ */
private suspend fun createForwardTempFile(): File {
    // Uses the default temp directory, and nothing here deletes the file; throws IOException on
    // failure.
    return File.createTempFile("forward-", ".bin")
}
