/*
 * Reads the whole content of a COM IStream into a ByteArray through shlwapi helpers. It returns
 * null rather than throwing when the stream is empty, larger than 64 MiB, or any call fails.
 */
package com.zenmerex.desktop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

internal object Streams {
    val api by lazy { Native.load("shlwapi", Api::class.java) }

    fun readAll(stream: Pointer): ByteArray? {
        val length = LongByReference()
        // 64L shl 20 is 67,108,864 bytes, so the Int conversions below cannot overflow.
        if (api.IStream_Size(stream, length) < 0 || length.value <= 0 || length.value > 64L shl 20) return null
        // Rewinds first so the read starts at byte 0 whatever the current seek position is.
        if (api.IStream_Reset(stream) < 0) return null
        val buffer = Memory(length.value)
        if (api.IStream_Read(stream, buffer, length.value.toInt()) < 0) return null
        return buffer.getByteArray(0, length.value.toInt())
    }

    interface Api : Library {
        fun SHCreateMemStream(init: Pointer?, size: Int): Pointer?
        fun IStream_Size(stream: Pointer, size: LongByReference): Int
        fun IStream_Reset(stream: Pointer): Int
        fun IStream_Read(stream: Pointer, into: Pointer, size: Int): Int
    }
}
