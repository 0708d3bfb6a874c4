package com.zenmerex.desktop.lock

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Calls COM methods through JNA by looking them up in the object's vtable.
 */
internal object Com {

    /**
     * Calls the method in vtable slot [index] on [obj], passing [obj] as the
     * first argument, and returns its HRESULT.
     */
    fun call(obj: Pointer, index: Int, vararg args: Any?): Int {
        // A COM object starts with a pointer to its vtable. Slot [index] sits index pointer-widths
        // in, so on 64-bit slot 8 is at byte offset 64.
        val vtable = obj.getPointer(0)
        val fn = Function.getFunction(vtable.getPointer(index.toLong() * Native.POINTER_SIZE))
        // [obj] goes first as the implicit this. The HRESULT comes back as an int, and 0 means
        // S_OK.
        return fn.invokeInt(arrayOf(obj, *args))
    }

    /**
     * IUnknown::Release, slot two in the vtable.
     */
    fun release(obj: Pointer?) {
        if (obj != null) call(obj, 2)
    }

    /**
     * Waits for an IAsyncOperation to finish and returns its integer result.
     *
     * Polls the operation's Status every 50 ms. Gives up and cancels the
     * operation once [timeoutMs] has passed or [stillWanted] returns false.
     * Returns null on any failure, cancellation or timeout.
     */
    fun await(op: Pointer, iidAsyncInfo: Guid.GUID, timeoutMs: Long, stillWanted: () -> Boolean): Int? {
        val ptr = PointerByReference()
        // Slot 0 is QueryInterface. It gets the IAsyncInfo view that holds Status and Cancel, and
        // adds a reference that the finally block below gives back.
        if (call(op, 0, iidAsyncInfo, ptr) != 0 || ptr.value == null) return null
        val info = ptr.value
        try {
            val status = IntByReference()
            // Long.MAX_VALUE means no limit. Adding it to the current time would overflow negative
            // and time out on the first pass.
            val deadline = if (timeoutMs == Long.MAX_VALUE) Long.MAX_VALUE
                           else System.currentTimeMillis() + timeoutMs
            while (true) {
                // Slot 7 reads Status. 0 is Started, so any other value ends the polling.
                if (call(info, 7, status) != 0) return null
                if (status.value != 0) break
                if (!stillWanted() || System.currentTimeMillis() > deadline) {
                    call(info, 9)
                    return null
                }
                Thread.sleep(50)
            }
            // Only 1, Completed, has a result. Canceled and Error give null.
            if (status.value != 1) return null
            val result = IntByReference()
            // Slot 8 on the operation itself reads the result.
            return if (call(op, 8, result) == 0) result.value else null
        } finally {
            release(info)
        }
    }
}
