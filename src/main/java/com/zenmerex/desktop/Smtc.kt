/*
 * Connects a player to the Windows system media transport controls through raw WinRT calls over
 * JNA. open initializes the runtime and gets the controls for the window handle. It then registers
 * two COM handlers whose callbacks turn button presses and position requests into calls of the
 * command lambda. update pushes each NowState, sending metadata and timeline again only when their
 * cached snapshot lists differ, and close unregisters, releases and uninitializes. Methods on
 * these objects are reached by numeric slot through Com.call, and a negative HRESULT throws
 * through checked.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayerCommand
import com.zenmerex.desktop.lock.Com
import com.zenmerex.desktop.lock.WinRtIid
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

/**
 * command receives either a PlayerCommand with a null position, for a button press, or a null
 * command with a position in milliseconds, for a position request.
 */
internal class Smtc(
    private val hwnd: Pointer,
    private val command: (PlayerCommand?, Long?) -> Unit,
) : AutoCloseable {
    private val runtime = Native.load("combase", Runtime::class.java)
    /**
     * Set only after RoInitialize succeeds, so close uninitializes only a runtime that this
     * instance initialized.
     */
    private var initialized = false
    private var controls: Pointer? = null
    private var controls2: Pointer? = null
    private var updater: Pointer? = null
    private var button: ComHandler? = null
    private var position: ComHandler? = null
    /**
     * The tokens are kept so close can unregister; the Registered flags tell close which
     * registrations exist when open failed partway.
     */
    private var buttonToken = 0L
    private var positionToken = 0L
    private var buttonRegistered = false
    private var positionRegistered = false
    /**
     * Snapshots of the last pushed metadata and timeline; null forces the next update to push
     * them.
     */
    private var metadata: List<Any?>? = null
    private var lastTimeline: List<Any?>? = null

    fun open() {
        // A failing result throws here, before any field is set.
        checked(runtime.RoInitialize(1))
        initialized = true
        // The controls for a desktop window are obtained through the interop factory.
        val interop = factory(CONTROL_CLASS, guid("ddb0472d-c911-4a1f-86d9-dc3d71a95f5a"))
        val out = PointerByReference()
        try {
            call(interop, 6, hwnd, guid("99fa3ff4-1742-42a6-902e-087d41f965ec"), out)
            controls = out.value
        } finally { Com.release(interop) }

        val value = checkNotNull(controls)
        controls2 = query(value, "ea98d2f6-7f3c-4af2-a586-72889808efb1")
        updater = objectAt(value, 8)

        button = ComHandler(
            WinRtIid.of(
                "pinterface({9de1c535-6ae1-11e0-84e1-18a905bcc53f};${CONTROL_RC};rc(Windows.Media.SystemMediaTransportControlsButtonPressedEventArgs;{b7f47116-a56f-4dc8-9e11-92031f4a87c2}))"
            ),
            true
        ) { _, args ->
            if (args != null) {
                val raw = IntByReference()
                call(args, 6, raw)
                // Raw values that map to null are dropped without calling command.
                windowsPlayerCommand(raw.value)?.let { command(it, null) }
            }
            // Both handlers return 0, the success HRESULT, whether or not args was present.
            0
        }
        // One LongByReference serves both registrations, so each token is copied out before the
        // next call overwrites it.
        val token = LongByReference()
        call(value, 32, button!!.pointer, token)
        buttonToken = token.value
        buttonRegistered = true

        position = ComHandler(
            WinRtIid.of(
                "pinterface({9de1c535-6ae1-11e0-84e1-18a905bcc53f};${CONTROL_RC};rc(Windows.Media.PlaybackPositionChangeRequestedEventArgs;{b4493f88-eb28-4961-9c14-335e44f3e125}))"
            ),
            true
        ) { _, args ->
            if (args != null) {
                val ticks = LongByReference()
                call(args, 6, ticks)
                // Ticks become milliseconds with truncation: 12,345,678 ticks gives 1234 ms.
                command(null, ticks.value / 10_000)
            }
            0
        }
        call(checkNotNull(controls2), 13, position!!.pointer, token)
        positionToken = token.value
        positionRegistered = true
    }

    fun update(state: NowState?) {
        // Does nothing before open or after close.
        val controls = controls ?: return
        call(controls, 11, (if (state != null) 1 else 0).toByte())
        // A null state clears both caches, so a later state is pushed in full even if it equals
        // the one before.
        if (state == null) {
            updater?.let {
                call(it, 16)
                call(it, 17)
            }
            metadata = null
            lastTimeline = null
            return
        }

        call(controls, 13, 1.toByte())
        call(controls, 15, 1.toByte())
        call(controls, 17, 1.toByte())
        call(controls, 25, 1.toByte())
        call(controls, 27, (if (state.hasNext) 1 else 0).toByte())
        // Loading takes precedence: a state that is both loading and playing still sends 1.
        call(controls, 7, if (state.loading) 1 else if (state.playing) 3 else 4)

        // The cover ByteArray is compared by reference inside the list, so a new array with
        // identical bytes still counts as a change and sends the thumbnail again.
        val nextMetadata = listOf(state.item.id, state.title, state.tags?.artist, state.tags?.cover)
        if (metadata != nextMetadata) {
            val updaterValue = checkNotNull(updater)
            // Slots 16 and 17 bracket the metadata writes, the same pair issued when the state
            // becomes null.
            call(updaterValue, 16)
            call(updaterValue, 7, 1)
            val music = objectAt(updaterValue, 12)
            try {
                // Each HSTRING exists only inside the lambda, so the setter must run there.
                text(state.title) { value -> call(music, 7, value) }
                text(state.tags?.artist.orEmpty()) { value -> call(music, 11, value) }
            } finally { Com.release(music) }
            // A cover that fails to convert is skipped, since thumbnail returns null.
            state.tags?.cover?.let { cover ->
                thumbnail(cover)?.let { stream ->
                    try { call(updaterValue, 11, stream) } finally { Com.release(stream) }
                }
            }
            call(updaterValue, 17)
            metadata = nextMetadata
        }

        // Position is cut to whole seconds, so 1500 ms and 1900 ms both give 1 and do not push the
        // timeline again.
        val timeline = listOf(
            state.item.id,
            state.positionMs / 1_000,
            state.durationMs,
            state.playing,
            state.speed
        )
        if (timeline != lastTimeline) {
            val instance = PointerByReference()
            text("Windows.Media.SystemMediaTransportControlsTimelineProperties") {
                checked(runtime.RoActivateInstance(it, instance))
            }
            // Timeline values are given in 100-nanosecond ticks.
            try {
                // With durationMs 180000 the end values are 1,800,000,000 ticks; a position of
                // 1500 ms becomes 15,000,000.
                call(instance.value, 7, 0L)
                call(instance.value, 9, state.durationMs * 10_000)
                call(instance.value, 11, 0L)
                call(instance.value, 13, state.durationMs * 10_000)
                call(instance.value, 15, state.positionMs * 10_000)
                call(checkNotNull(controls2), 12, instance.value)
                call(checkNotNull(controls2), 11, state.speed.toDouble())
            } finally { Com.release(instance.value) }
            lastTimeline = timeline
        }
    }

    /**
     * Wraps the image bytes in a memory stream, adapts it to a random-access stream and asks the
     * reference factory for a reference to it. Any thrown error becomes null, and the return null
     * inside runCatching leaves thumbnail directly because runCatching is inline. The returned
     * pointer belongs to the caller, which releases it.
     */
    private fun thumbnail(bytes: ByteArray): Pointer? = runCatching {
        val shell = Native.load("shlwapi", ShellStreams::class.java)
            .SHCreateMemStream(bytes, bytes.size) ?: return null
        val random = PointerByReference()
        try {
            checked(Native.load("shcore", Streams::class.java)
                .CreateRandomAccessStreamOverStream(shell, 0, guid("905a0fe1-bc53-11df-8c49-001e4fc686da"), random))
            val statics = factory(
                "Windows.Storage.Streams.RandomAccessStreamReference",
                guid("857309dc-3fbf-4e7d-986f-ef3b1a07a964")
            )
            try {
                PointerByReference().also { call(statics, 8, random.value, it) }.value
            } finally { Com.release(statics) }
        } finally {
            // The intermediate streams are released whether or not the reference was created.
            Com.release(random.value)
            Com.release(shell)
        }
    }.getOrNull()

    override fun close() {
        controls?.let {
            // Failures are swallowed so that the releases below still run.
            runCatching {
                call(it, 11, 0.toByte())
                if (buttonRegistered) call(it, 33, buttonToken)
            }
        }
        controls2?.let { runCatching { if (positionRegistered) call(it, 14, positionToken) } }
        Com.release(updater)
        Com.release(controls2)
        Com.release(controls)
        // Clearing the fields makes later update calls return at once.
        updater = null
        controls2 = null
        controls = null
        button?.release()
        position?.release()
        button = null
        position = null
        // RoUninitialize is paired with the RoInitialize in open only.
        if (initialized) {
            runtime.RoUninitialize()
            initialized = false
        }
    }

    private fun text(value: String, use: (Pointer) -> Unit) {
        val out = PointerByReference()
        // The length is the count of UTF-16 units, which is what Kotlin's String.length gives.
        checked(runtime.WindowsCreateString(WString(value), value.length, out))
        try { use(out.value) } finally { runtime.WindowsDeleteString(out.value) }
    }

    private fun factory(name: String, iid: Guid.GUID): Pointer {
        val out = PointerByReference()
        // The class name string is deleted right after the lookup; the returned factory must be
        // released by the caller.
        text(name) { checked(runtime.RoGetActivationFactory(it, iid, out)) }
        return out.value
    }

    private fun call(target: Pointer, slot: Int, vararg args: Any?) = checked(Com.call(target, slot, *args))

    /**
     * Reads an out pointer from the given slot; the caller owns the result and releases it.
     */
    private fun objectAt(target: Pointer, slot: Int): Pointer = PointerByReference()
        .also { call(target, slot, it) }.value

    private fun query(target: Pointer, iid: String): Pointer {
        val out = PointerByReference()
        // Slot 0 is IUnknown QueryInterface.
        call(target, 0, guid(iid), out)
        return out.value
    }

    private fun guid(value: String) = Guid.GUID("{$value}")

    private fun checked(result: Int) {
        // A result of -2147467259 is reported as 0x80004005.
        if (result < 0) error("SMTC HRESULT 0x${result.toUInt().toString(16)}")
    }

    private interface Runtime : Library {
        fun RoInitialize(type: Int): Int
        fun RoUninitialize()
        fun WindowsCreateString(source: WString, length: Int, value: PointerByReference): Int
        fun WindowsDeleteString(value: Pointer?): Int
        fun RoGetActivationFactory(name: Pointer, iid: Guid.GUID, value: PointerByReference): Int
        fun RoActivateInstance(name: Pointer, value: PointerByReference): Int
    }

    private interface ShellStreams : Library {
        fun SHCreateMemStream(data: ByteArray, size: Int): Pointer?
    }

    private interface Streams : Library {
        fun CreateRandomAccessStreamOverStream(
            stream: Pointer,
            options: Int,
            iid: Guid.GUID,
            value: PointerByReference
        ): Int
    }

    private companion object {
        const val CONTROL_CLASS = "Windows.Media.SystemMediaTransportControls"
        const val CONTROL_RC =
            "rc(Windows.Media.SystemMediaTransportControls;{99fa3ff4-1742-42a6-902e-087d41f965ec})"
    }
}
