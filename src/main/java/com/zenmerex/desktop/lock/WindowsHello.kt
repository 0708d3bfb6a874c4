/*
 * Runs Windows Hello user-consent checks by calling the WinRT UserConsentVerifier through combase
 * functions loaded with JNA. The factory method initializes the runtime on first use, wraps the
 * class name in an HSTRING, activates the factory for the requested interface and then frees the
 * HSTRING. availability calls the statics interface and waits on its async operation with a 10_000
 * limit. verify calls the window-bound interop request and passes stillWanted to the wait. Each
 * acquired COM pointer is released in finally blocks, innermost first.
 */
package com.zenmerex.desktop.lock

import com.zenmerex.app.core.AppLog
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.PointerByReference

/**
 * Implements [WindowsUserCheck.Hello] through the
 * `Windows.Security.Credentials.UI.UserConsentVerifier` WinRT class, activating
 * its factory directly via `combase.dll` (`RoGetActivationFactory`).
 */
object WindowsHello : WindowsUserCheck.Hello {
    @Volatile
    private var initialized = false

    private interface Combase : Library {
        fun RoInitialize(initType: Int): Int
        fun WindowsCreateString(source: WString, length: Int, string: PointerByReference): Int
        fun WindowsDeleteString(string: Pointer?): Int
        fun RoGetActivationFactory(activatableClassId: Pointer, iid: Guid.GUID, factory: PointerByReference): Int
    }
    /**
     * combase is loaded only when first used, from init inside factory.
     */
    private val combase: Combase by lazy { Native.load("combase", Combase::class.java) }

    private const val CLASS = "Windows.Security.Credentials.UI.UserConsentVerifier"
    internal val IID_STATICS = Guid.GUID("{AF4F3F91-564C-4DDC-B8B5-973447627C65}")
    internal val IID_INTEROP = Guid.GUID("{39E050C3-4E74-441A-8DC0-B81104DF949C}")
    private val IID_ASYNC_INFO = Guid.GUID("{00000036-0000-0000-C000-000000000046}")
    // IAsyncOperation<UserConsentVerificationResult>
    internal val IID_VERIFICATION_OPERATION = WinRtIid.of(
        "pinterface({9fc2b0bb-e446-44e2-aa61-9cab8f636af2};enum(Windows.Security.Credentials.UI.UserConsentVerificationResult;i4))"
    )

    private fun init() { if (!initialized) { combase.RoInitialize(1); initialized = true } }

    /** Creates the class-name HSTRING and activates the factory for [iid]; returns the HRESULT and the factory, if any. */
    internal fun factory(iid: Guid.GUID): Pair<Int, Pointer?> {
        init()
        val name = PointerByReference()
        // 51 is the character count of CLASS, since WindowsCreateString takes the length
        // explicitly.
        val hr0 = combase.WindowsCreateString(WString(CLASS), 51, name)
        // On failure there is no HSTRING to free, so it returns before the try block.
        if (hr0 != 0) return hr0 to null
        try {
            val out = PointerByReference()
            val hr = combase.RoGetActivationFactory(name.value, iid, out)
            // The factory pointer is returned only when the HRESULT is 0, so callers can test it
            // for null.
            return hr to (if (hr == 0) out.value else null)
        } finally {
            // This runs on both the success and failure paths once activation has used the name.
            combase.WindowsDeleteString(name.value)
        }
    }

    /** The availability value reported by Windows, or null if it could not be queried. */
    override fun availability(): Int? {
        val (hr, statics) = factory(IID_STATICS)
        // The HRESULT is logged in hex, for example 0x80040154.
        if (statics == null) { AppLog.w("AppLock", "UserConsentVerifier: 0x%08x".format(hr)); return null }
        try {
            val op = PointerByReference()
            // Slot 6: first method after IInspectable
            if (Com.call(statics, 6, op) != 0 || op.value == null) return null
            try {
                // The completion check always returns true, so only the 10_000 limit bounds this
                // wait.
                return Com.await(op.value, IID_ASYNC_INFO, 10_000L) { true }
            } finally { Com.release(op.value) }
        } finally { Com.release(statics) }
    }

    /** The verification result reported by Windows, or null if the request could not be made. */
    override fun verify(hwnd: Pointer?, message: String, stillWanted: () -> Boolean): Int? {
        val (hr, interop) = factory(IID_INTEROP)
        if (interop == null) { AppLog.w("AppLock", "IUserConsentVerifierInterop: 0x%08x".format(hr)); return null }
        val text = PointerByReference()
        // The return code of this call is not checked.
        combase.WindowsCreateString(WString(message), message.length, text)
        try {
            val op = PointerByReference()
            // Slot 6: RequestVerificationForWindowAsync
            val hr1 = Com.call(interop, 6, hwnd, text.value, IID_VERIFICATION_OPERATION, op)
            if (hr1 != 0 || op.value == null) { val s = "RequestVerificationForWindowAsync: 0x%08x"; AppLog.w("AppLock", s.format(hr1)); return null }
            try {
                // Long.MAX_VALUE is passed as the limit, so this wait is not bounded like the one
                // in availability.
                return Com.await(op.value, IID_ASYNC_INFO, Long.MAX_VALUE, stillWanted)
            } finally { Com.release(op.value) }
        } finally { combase.WindowsDeleteString(text.value); Com.release(interop) }
    }
}
