/*
 * Shows the Windows credential dialog with the caller's message and earlier error code, offering
 * only the signed-in account, then unpacks the returned buffer into user, domain and password. The
 * result is Cancelled, Failed with a Windows error code, or Given with the account, optional
 * domain, password memory and its character count. The packed buffer is wiped and freed in a
 * finally block, while the password Memory goes to the caller.
 */
package com.zenmerex.desktop.lock

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Asks for the Windows password with the system credential dialog and
 * unpacks what the user entered.
 */
internal object CredUiPrompt : WindowsUserCheck.PasswordPrompt {

    /**
     * Field order follows the native CREDUI_INFOW layout, and cbSize is set from size() once the
     * structure is built.
     */
    @Structure.FieldOrder("cbSize", "hwndParent", "pszMessageText", "pszCaptionText", "hbmBanner")
    class Info : Structure() {
        @JvmField var cbSize = 0
        @JvmField var hwndParent: Pointer? = null
        @JvmField var pszMessageText: WString? = null
        @JvmField var pszCaptionText: WString? = null
        @JvmField var hbmBanner: Pointer? = null
    }

    private interface CredUi : Library {
        fun CredUIPromptForWindowsCredentialsW(
            uiInfo: Info, authError: Int,
            authPackage: IntByReference, inBuffer: Pointer?, inByteCount: Int,
            outBuffer: PointerByReference, outByteCount: IntByReference,
            save: IntByReference?, flags: Int,
        ): Int

        fun CredUnPackAuthenticationBufferW(
            flags: Int,
            authBuffer: Pointer, authBufferSize: Int,
            userName: Pointer, userNameChars: IntByReference,
            domainName: Pointer, domainChars: IntByReference,
            password: Pointer, passwordChars: IntByReference,
        ): Boolean
    }

    /**
     * Loaded on first use, so credui is bound only when a prompt is shown.
     */
    private val credui: CredUi by lazy { Native.load("credui", CredUi::class.java) }

    // CREDUIWIN_ENUMERATE_CURRENT_USER: only offer the signed-in account.
    private const val ENUMERATE_CURRENT_USER = 0x200

    // Buffer size, in UTF-16 characters, for each unpacked field.
    private const val CHARS = 1024

    /**
     * hwnd may be null for a dialog with no owner; authError is passed to the dialog so it can
     * show why an earlier attempt failed.
     */
    override fun ask(hwnd: Pointer?, message: String, authError: Int): WindowsUserCheck.Prompted {
        val info = Info().apply {
            this.hwndParent = hwnd
            this.pszCaptionText = WString("ZenmeRex")
            this.pszMessageText = WString(message)
        }.also { it.cbSize = it.size() }

        // Package 0 lets Windows choose the authentication package.
        val pkg = IntByReference(0)
        val out = PointerByReference()
        val outSize = IntByReference()
        val r = credui.CredUIPromptForWindowsCredentialsW(
            info, authError, pkg, null, 0, out, outSize, null, ENUMERATE_CURRENT_USER)
        // 1223 is ERROR_CANCELLED.
        if (r == 1223) return WindowsUserCheck.Prompted.Cancelled
        if (r != 0) return WindowsUserCheck.Prompted.Failed(r)

        // The dialog allocated this buffer; it is released with CoTaskMemFree in the finally
        // block.
        val buf = out.value
        // Each field gets 2048 bytes, room for 1024 UTF-16 characters, and is zeroed first so
        // getWideString finds a terminator even if less is written.
        val user = Memory(CHARS * 2L)
        user.clear()
        val domain = Memory(CHARS * 2L)
        domain.clear()
        val password = Memory(CHARS * 2L)
        password.clear()
        try {
            val uChars = IntByReference(CHARS)
            val dChars = IntByReference(CHARS)
            // Each count goes in as a capacity and comes back as the length written; for example,
            // a pChars of 9 gives a password length of 8.
            val pChars = IntByReference(CHARS)
            if (!credui.CredUnPackAuthenticationBufferW(
                    0, buf!!, outSize.value, user, uChars, domain, dChars, password, pChars)) {
                // This Memory is not handed on, so anything written to it is erased.
                password.clear()
                return WindowsUserCheck.Prompted.Failed(Kernel32.INSTANCE.GetLastError())
            }
            var account = user.getWideString(0)
            var dom: String? = domain.getWideString(0).takeIf { it.isNotBlank() }
            // Without a separate domain, split a DOMAIN\user name.
            if (dom == null && account.contains('\\')) {
                // For example, "PC\alice" becomes domain "PC" and account "alice".
                dom = account.substringBefore('\\')
                account = account.substringAfter('\\')
            }
            // The returned count includes the terminating zero.
            return WindowsUserCheck.Prompted.Given(account, dom, password, (pChars.value - 1).coerceAtLeast(0))
        } finally {
            // Wipe the packed credentials before freeing them.
            buf.clear(outSize.value.toLong())
            Ole32.INSTANCE.CoTaskMemFree(buf)
        }
    }
}
