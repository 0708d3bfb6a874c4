/*
 * Presents each instance to native code as a COM-style object: a one-slot native block points at
 * one shared 11-entry vtable of JNA callbacks. Each callback receives that block's address and
 * looks the instance up in a map keyed by it. QueryInterface and AddRef raise the count, while
 * Release lowers it and removes the map entry at zero. The getters return CoTaskMem wide strings,
 * the arguments getter records that it ran, and the setters change nothing.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * COM object whose vtable is built from JNA callbacks. Instances are found again
 * from the native pointer the callbacks receive, and are forgotten once their
 * reference count drops to zero.
 */
@StabilityInferred(parameters = 0)
internal class EnvironmentOptions(private val arguments: String) {

    /** Native object pointer; its first slot points at the shared vtable. */
    val pointer: Pointer = Memory(Native.POINTER_SIZE.toLong()).apply {
        setPointer(0, TABLE)
    }

    /**
     * Starts at 1 for the reference held by whoever constructed the object.
     */
    private val refs = AtomicInteger(1)

    /** Set once the arguments were asked for through the vtable. */
    @Volatile
    var argumentsRead: Boolean = false
        private set

    init {
        // Without this entry, `of` finds nothing, so QueryInterface fails and getArguments returns
        // an empty string without setting argumentsRead.
        live[Pointer.nativeValue(pointer)] = this
    }

    /** Drops one reference. */
    fun release(): Int = drop()

    private fun drop(): Int {
        val remaining = refs.decrementAndGet()
        // After removal, callbacks on the same address find no instance, so AddRef returns 1 and
        // Release returns 0 through their fallbacks.
        if (remaining <= 0) live.remove(Pointer.nativeValue(pointer))
        return remaining
    }

    fun interface QueryInterface : Callback {
        fun callback(self: Pointer, iid: Pointer, out: Pointer): Int
    }

    /** AddRef and Release share this shape: receiver in, count out. */
    fun interface Ref : Callback {
        fun callback(self: Pointer): Int
    }

    fun interface GetText : Callback {
        fun callback(self: Pointer, out: Pointer?): Int
    }

    fun interface PutText : Callback {
        fun callback(self: Pointer, value: Pointer?): Int
    }

    fun interface PutFlag : Callback {
        fun callback(self: Pointer, value: Int): Int
    }

    companion object {

        private val live = ConcurrentHashMap<Long, EnvironmentOptions>()

        private fun guid(text: String): ByteArray {
            val guid = Guid.GUID(text)
            // write() copies the fields into the structure's native memory, so the 16 bytes read
            // back are in the same layout native callers pass as an IID.
            guid.write()
            return guid.pointer.getByteArray(0, 16)
        }

        private val IUNKNOWN = guid("{00000000-0000-0000-C000-000000000046}")

        val IID = guid("{2fde08a8-1e9a-4766-8c05-95a9ceb9d1c5}")

        private const val E_NOINTERFACE = -2147467262
        private const val E_POINTER = -2147467261
        private const val E_OUTOFMEMORY = -2147024882

        private val queryInterface = QueryInterface { self, iid, out ->
            val ours = of(self)
            val requested = iid.getByteArray(0, 16)
            // Only a live instance asked for IUnknown or IID succeeds, and the pointer it hands
            // out counts as one more reference.
            if (ours != null && (requested.contentEquals(IUNKNOWN) || requested.contentEquals(IID))) {
                ours.refs.incrementAndGet()
                out.setPointer(0, self)
                S_OK
            } else {
                // On failure the out slot is cleared so the caller never keeps a stale pointer.
                out.setPointer(0, null)
                E_NOINTERFACE
            }
        }

        private val addRef = Ref { of(it)?.refs?.incrementAndGet() ?: 1 }

        private val release = Ref { self -> of(self)?.drop() ?: 0 }

        private val getArguments = GetText { self, out ->
            val ours: EnvironmentOptions? = of(self)
            ours?.argumentsRead = true
            // Native code takes ownership of the allocated copy, including the empty one returned
            // for an unknown instance.
            give(out, ours?.arguments.orEmpty())
        }

        private val getLanguage = GetText { _, out -> give(out, "") }

        private val getVersion = GetText { _, out -> give(out, ANY_VERSION) }

        private val getFlag = GetText { _, out ->
            if (out == null) E_POINTER else {
                // Every flag query reports 0 regardless of any earlier setter call.
                out.setInt(0, 0)
                S_OK
            }
        }

        // Setters are accepted and ignored.
        private val ignoreText = PutText { _, _ -> S_OK }
        private val ignoreFlag = PutFlag { _, _ -> S_OK }

        /** Writes a CoTaskMem-allocated wide copy of [text] into [out]. */
        private fun give(out: Pointer?, text: String): Int {
            if (out == null) return E_POINTER
            // One UTF-16 unit per char plus the terminator, two bytes each: "abc" needs (3 + 1) *
            // 2 = 8 bytes.
            val rawString = Ole32.INSTANCE.CoTaskMemAlloc((text.length + 1) * 2L) ?: run {
                out.setPointer(0, null)
                return E_OUTOFMEMORY
            }
            rawString.setWideString(0, text)
            out.setPointer(0, rawString)
            return S_OK
        }

        private fun of(self: Pointer): EnvironmentOptions? = live[Pointer.nativeValue(self)]

        private const val S_OK = 0

        // 11 vtable slots. Order is all that decides what each entry means.
        private val TABLE = Memory(11 * Native.POINTER_SIZE.toLong()).apply {
            // Slots 0–2 are QueryInterface, AddRef and Release. Getters then alternate with no-op
            // setters. The companion fields keep these callbacks strongly reachable, so JNA keeps
            // their native stubs valid.
            arrayOf<Callback>(
                queryInterface, addRef, release,
                getArguments,
                ignoreText,
                getLanguage,
                ignoreText,
                getVersion,
                ignoreText,
                getFlag,
                ignoreFlag,
            ).forEachIndexed { i, cb ->
                setPointer(i * Native.POINTER_SIZE.toLong(), CallbackReference.getFunctionPointer(cb))
            }
        }

        private const val ANY_VERSION = "86.0.616.0"
    }
}
