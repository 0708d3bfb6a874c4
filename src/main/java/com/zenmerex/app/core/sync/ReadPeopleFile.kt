/*
 * Reads the whole given file into memory as one byte array.
 */
package com.zenmerex.app.core.sync

import java.io.File

internal suspend fun readPeopleFile(tmp: File): ByteArray = tmp.readBytes()
