package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hand-rolled COM object used to supply WebView2's event handlers.
 *
 * A handler is built as a minimal COM object: a pointer to a shared vtable whose
 * `[QueryInterface, AddRef, Release, Invoke]` slots forward to JNA callbacks.
 * [pointer] is what we hand to WebView2.
 */
class ComHandler(
    iid: Guid.GUID,
    private val agile: Boolean = false,
    private val invoke: (Long, Pointer?) -> Int
) {

    /** The QueryInterface/AddRef/Release/Invoke callbacks that make up a minimal COM object. */
    fun interface QueryInterface : Callback { fun callback(self: Pointer, riid: Pointer, out: Pointer): Int }
    fun interface Ref : Callback { fun callback(self: Pointer): Int }
    fun interface Invoke : Callback { fun callback(self: Pointer, req: Long, res: Pointer?): Int }

    private val iid = bytes(iid)

    /** The object pointer to hand to WebView2: a pointer to the shared vtable. */
    val pointer: Pointer = Memory(Native.POINTER_SIZE.toLong()).also {
        // COM callers read the first pointer-sized word of the object as its vtable, so this
        // single slot is the whole object layout.
        it.setPointer(0, TABLE)
    }

    /**
     * Starts at 1 for the creator's reference, which release() drops.
     */
    private val refs = AtomicInteger(1)

    init {
        // Track it by instance so the shared vtable can recover which handler was called.
        live[Pointer.nativeValue(pointer)] = this
    }

    fun release(): Int = drop()

    private fun drop(): Int {
        val n = refs.decrementAndGet()
        // After removal, calls on this pointer find no handler: AddRef gives 1, Release gives 0,
        // Invoke returns 0 without running.
        if (n <= 0) live.remove(Pointer.nativeValue(pointer))
        return n
    }

    companion object {
        /**
         * HRESULT held as a signed Int.
         */
        private const val E_NOINTERFACE = -2147467262 // 0x80004002

        // Maps each object pointer to its handler, so the callbacks of the single
        // shared TABLE can find which instance they were called on.
        private val live = ConcurrentHashMap<Long, ComHandler>()

        private fun of(self: Pointer): ComHandler? = live[Pointer.nativeValue(self)]

        /**
         * write() pushes the fields to native memory first, so the 16 bytes match what riid points
         * to.
         */
        private fun bytes(g: Guid.GUID): ByteArray { g.write(); return g.pointer.getByteArray(0, 16) }

        // IUnknown {00000000-0000-0000-C000-000000000046} + IAgileObject {94ea2b94-…}.
        private val IUNKNOWN = bytes(Guid.GUID("{00000000-0000-0000-C000-000000000046}"))
        private val IAGILE = bytes(Guid.GUID("{94ea2b94-e9cc-49e0-c0ff-ee64ca8f5b90}"))
        private val queryInterface = QueryInterface { self, riid, out ->
            val h = of(self)
            val r = riid.getByteArray(0, 16)
            if (h != null && (r.contentEquals(IUNKNOWN) || r.contentEquals(h.iid)
                            || (h.agile && r.contentEquals(IAGILE)))) {
                // A successful QueryInterface must add a reference, and every supported IID
                // returns the same object, since there is one vtable.
                h.refs.incrementAndGet(); out.setPointer(0, self); 0
            } else { out.setPointer(0, null); E_NOINTERFACE }
        }
        private val addRef = Ref { self -> of(self)?.refs?.incrementAndGet() ?: 1 }
        // Drops a reference; the handler is forgotten once the count reaches zero.
        private val release = Ref { self -> of(self)?.drop() ?: 0 }
        // Exceptions from the handler are logged and reported as 0 instead of
        // propagating back into native code.
        private val call = Invoke { self, req, res ->
            runCatching { of(self)?.invoke?.invoke(req, res) ?: 0 }
                .getOrElse { AppLog.w("WebView2", "handler: $it"); 0 }
        }

        // One shared vtable for every ComHandler: [QueryInterface, AddRef, Release, Invoke].
        private val TABLE: Memory = Memory((4 * Native.POINTER_SIZE).toLong()).apply {
            // Slot order must stay QueryInterface, AddRef, Release, Invoke; native callers index
            // by position. The callbacks are held in companion fields so they stay reachable and
            // their function pointers stay valid.
            listOf<Callback>(queryInterface, addRef, release, call).forEachIndexed { i, cb ->
                setPointer(i.toLong() * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(cb))
            }
        }
    }
}
