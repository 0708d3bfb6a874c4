/*
 * Hosts a WebView2 browser inside an AWT canvas and runs every browser call on one thread of its
 * own. Public methods and AWT callbacks only queue closures through post, which wakes that thread
 * with a private thread message; loop drains the queue between ordinary window messages. open
 * builds an environment and then a controller through chained completion handlers. opened wires up
 * the view, the folder mapping, the watch script and the event handlers before navigating; close
 * undoes this, and restart runs close then open.
 */
package com.zenmerex.desktop

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import java.awt.Canvas
import java.awt.Color
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A page in WebView2 (Windows only), drawn into this heavyweight AWT component. The files of
 * [folder] are served under `https://[host]/`, [base] is opened first; the page's messages go to
 * [onMessage], failures to [onError].
 *
 * WebView2 wants one single-threaded COM apartment with a message loop: every call runs on the
 * panel's own thread, which lives from [addNotify] to [removeNotify].
 */
internal class WebView2Panel(
    private val folder: () -> File,
    private val host: String,
    private val base: String,
    background: Color,
    private val onMessage: (String) -> Unit,
    private val onError: (String) -> Unit,
) : Canvas() {

    /** Started with [WebView2Mode.SAFE_ARGUMENTS]. */
    @Volatile var safe: Boolean = WebView2Mode.startSafe()
        private set

    // Calls wait here until the panel's thread runs them; those posted while it is not running
    // run once it starts.
    private val calls = LinkedBlockingQueue<() -> Unit>()
    /**
     * Zero while the loop is not running; post then only queues, and the loop drains the queue
     * once it starts.
     */
    @Volatile private var threadId = 0
    /**
     * Set in addNotify and cleared in removeNotify; restart and keepClipped do nothing while it is
     * null.
     */
    private var hwnd: WinDef.HWND? = null
    /**
     * The last region applied, so an unchanged clip does not create and set a new region.
     */
    private var lastClip: Rectangle? = null

    // Touched on the panel's thread only.
    private var controller: Pointer? = null
    private var webview: Pointer? = null
    /**
     * True from a completed navigation until close; execute holds scripts back while it is false.
     */
    private var loaded = false
    /**
     * Scripts from execute awaiting a completed navigation; close does not clear them, so after a
     * restart they run on the new page.
     */
    private val pending = mutableListOf<String>()
    private val handlers = mutableListOf<ComHandler>()

    init {
        setBackground(background)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = resized()
        })
    }

    override fun addNotify() {
        super.addNotify()
        val own = WinDef.HWND(Native.getComponentPointer(this))
        hwnd = own
        // A new thread starts on each addNotify; the open call queued next runs once that thread
        // starts draining.
        Thread(::loop, "WebView2").apply { isDaemon = true }.start()
        post { open(own) }
    }

    override fun removeNotify() {
        // The page is closed before its parent window goes away.
        val closed = CountDownLatch(1)
        post {
            close()
            User32.INSTANCE.PostQuitMessage(0)
            closed.countDown()
        }
        // Waits at most two seconds; if the thread is stuck, removal goes on without it.
        closed.await(2, TimeUnit.SECONDS)
        hwnd = null
        lastClip = null
        super.removeNotify()
    }

    /** Runs [script] in the page; scripts sent before the page has loaded wait for it. */
    fun execute(script: String) = post {
        val view = webview
        if (view == null || !loaded) pending.add(script) else Com.call(view, EXECUTE_SCRIPT, WString(script), null)
    }

    /** Hides and shows the page once, which gets a stalled renderer drawing again. */
    fun wake() = post {
        controller?.let {
            Com.call(it, PUT_IS_VISIBLE, 0)
            Com.call(it, PUT_IS_VISIBLE, 1)
            Com.call(it, NOTIFY_PARENT_MOVED)
        }
    }

    /** Closes the page and opens it again, [safe] or as is. */
    fun restart(safe: Boolean) {
        // Set before posting so the queued open reads the new mode; with no window yet, only the
        // flag changes and the next addNotify opens with it.
        this.safe = safe
        val own = hwnd ?: return
        post {
            close()
            open(own)
        }
    }

    /** The page as PNG bytes, or null when it cannot be taken; [done] runs on the panel's thread. */
    fun capture(done: (ByteArray?) -> Unit) = post {
        val view = webview ?: return@post done(null)
        val stream = PointerByReference()
        // CreateStreamOnHGlobal with a null handle and delete-on-release gives a growable memory
        // stream that frees its memory when released.
        if (createStream.invokeInt(arrayOf(null, true, stream)) != 0) return@post done(null)
        // lateinit lets the completion body release its own handler; this handler is not kept in
        // handlers, so only its body or the failure branch below releases it.
        lateinit var handler: ComHandler
        handler = ComHandler(CAPTURE_DONE) { hr, _ ->
            done(if (hr.toInt() == 0) readAll(stream.value) else null)
            Com.release(stream.value)
            handler.release()
            0
        }
        // If the call fails, the handler and stream are released here and done still gets null, so
        // the caller hears back either way.
        if (Com.call(view, CAPTURE_PREVIEW, 0, stream.value, handler.pointer) != 0) {
            handler.release()
            Com.release(stream.value)
            done(null)
        }
    }

    /** Lets the page draw, or tells it that it is not seen. */
    fun showPage(on: Boolean) = post { controller?.let { Com.call(it, PUT_IS_VISIBLE, if (on) 1 else 0) } }

    /** Takes the panel's window off the screen while something covers the scene. */
    fun stepAside(on: Boolean) {
        // Hiding the canvas hides its native window, which would otherwise draw over lightweight
        // content placed above it.
        isVisible = !on
    }

    /**
     * Clips the panel's window to what its containers show: a heavyweight window is not clipped
     * by the layout that moves it, so the part outside is cut away here.
     */
    fun keepClipped() {
        val own = hwnd ?: return
        // Works in the panel's own coordinates: each ancestor's bounds are shifted by the panel's
        // offset within it, up to the window. Example: a 200×100 panel at x = 50 in a 150×100
        // parent gives (0,0,200,100) ∩ (−50,0,150,100) = (0,0,100,100), cutting its right half.
        var shown = Rectangle(0, 0, width, height)
        var dx = x
        var dy = y
        var p = parent
        while (p != null && p !is Window) {
            shown = shown.intersection(Rectangle(-dx, -dy, p.width, p.height))
            dx += p.x
            dy += p.y
            p = p.parent
        }
        if (shown == lastClip) return
        lastClip = shown
        val s = scale()
        // Corners are device pixels: at scale 1.5 that clip becomes 0,0 to 150,150. A panel wholly
        // outside gets a negative size from intersection, clamped to 0 for an empty region.
        val region = GDI32.INSTANCE.CreateRectRgn(
            (shown.x * s).toInt(), (shown.y * s).toInt(),
            ((shown.x + maxOf(shown.width, 0)) * s).toInt(), ((shown.y + maxOf(shown.height, 0)) * s).toInt(),
        )
        // The window owns the region once it is set.
        if (User32.INSTANCE.SetWindowRgn(own, region, true) == 0) GDI32.INSTANCE.DeleteObject(region)
    }

    private fun scale(): Double = graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0

    private fun resized() {
        val s = scale()
        // Sizes are converted on the AWT side, where width and height are read; e.g. 400×300 at
        // scale 1.25 posts 500×375.
        val w = (width * s).toInt()
        val h = (height * s).toInt()
        post { controller?.let { Com.call(it, PUT_BOUNDS, Rect(w, h)) } }
    }

    /**
     * The call is queued before the wake-up message, so the loop never finds the message without
     * its call.
     */
    private fun post(call: () -> Unit) {
        calls.add(call)
        val id = threadId
        if (id != 0) User32.INSTANCE.PostThreadMessage(id, WM_RUN, WinDef.WPARAM(0), WinDef.LPARAM(0))
    }

    private fun runPosted() {
        while (true) {
            val call = calls.poll() ?: break
            // A throwing call, including a failed ok check, is reported through fail and the
            // remaining calls still run.
            runCatching(call).onFailure { fail(it.message ?: it.toString()) }
        }
    }

    private fun loop() {
        Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
        val msg = WinUser.MSG()
        // The first PeekMessage gives the thread its message queue, so posts to it arrive.
        User32.INSTANCE.PeekMessage(msg, null, 0, 0, 0)
        // Published only after the queue exists, so post never targets a thread without one; calls
        // posted before this are drained by the runPosted just below.
        threadId = Kernel32.INSTANCE.GetCurrentThreadId()
        try {
            runPosted()
            while (User32.INSTANCE.GetMessage(msg, null, 0, 0) > 0) {
                // WM_RUN is posted to the thread, not to a window, so it has no hWnd; every other
                // message, including the browser's own window messages, is dispatched normally.
                if (msg.hWnd == null && msg.message == WM_RUN) {
                    runPosted()
                } else {
                    User32.INSTANCE.TranslateMessage(msg)
                    User32.INSTANCE.DispatchMessage(msg)
                }
            }
        } finally {
            threadId = 0
            Ole32.INSTANCE.CoUninitialize()
        }
    }

    private fun open(parent: WinDef.HWND) {
        val loader = WebView2Loader.instance ?: return fail("WebView2 is not installed")
        // The environment reads its extra browser arguments from here; the safe way keeps its own
        // data folder, since one folder serves one set of arguments.
        Kernel32.INSTANCE.SetEnvironmentVariable(ARGUMENTS, if (safe) WebView2Mode.SAFE_ARGUMENTS else null)
        val data = File(DesktopPaths.cacheDir, if (safe) "webview2-safe" else "webview2")
        // The environment's completion creates the controller, whose completion calls opened; a
        // failed result at either step goes to fail, and both handlers stay in handlers until
        // close.
        val created = handler(ENVIRONMENT_DONE) { hr, env ->
            if (hr.toInt() != 0 || env == null) fail("environment: ${hex(hr)}")
            else ok(Com.call(env, CREATE_CONTROLLER, parent, handler(CONTROLLER_DONE) { r, c ->
                if (r.toInt() != 0 || c == null) fail("controller: ${hex(r)}") else opened(c)
            }.pointer), "create controller")
        }
        ok(loader.CreateCoreWebView2EnvironmentWithOptions(null, WString(data.path), null, created.pointer), "create environment")
    }

    private fun opened(c: Pointer) {
        // The controller is lent to the handler; this reference keeps it.
        Com.call(c, 1)
        controller = c
        resized()
        // Slot 0 of every COM interface is QueryInterface; without the second controller interface
        // the default background is left as is.
        query(c, CONTROLLER2)?.let {
            // COREWEBVIEW2_COLOR {A, R, G, B} passed by value; only an opaque colour is allowed.
            val c = getBackground()
            // Example: colour (0x20, 0x40, 0x60) packs to 0x604020FF, whose bytes in memory read
            // A, R, G, B in that order.
            Com.call(it, PUT_DEFAULT_BACKGROUND, 0xFF or (c.red shl 8) or (c.green shl 16) or (c.blue shl 24))
            Com.release(it)
        }
        val out = PointerByReference()
        ok(Com.call(c, GET_CORE_WEBVIEW, out), "webview")
        val view = out.value
        webview = view
        // Folder mapping needs the third webview interface; without it the page cannot load its
        // files, so opening stops here with an error.
        val mapping = query(view, WEBVIEW3) ?: return fail("WebView2 is too old to serve the page's files")
        try {
            ok(Com.call(mapping, SET_HOST_MAPPING, WString(host), WString(folder().path), 1), "serve $host")
        } finally {
            Com.release(mapping)
        }
        // Added before navigating, so the watch script runs on the first document as well as later
        // ones.
        Com.call(view, ADD_SCRIPT_ON_CREATED, WString(WATCH), null)
        val token = LongByReference()
        // Messages arrive on this thread and reach onMessage as text; a message that yields no
        // text is dropped.
        Com.call(view, ADD_WEB_MESSAGE, handler(MESSAGE_RECEIVED) { _, args -> args?.let { text(it)?.let(onMessage) } }.pointer, token)
        // Every completed navigation marks the page loaded and runs the queued scripts in order,
        // then empties the queue.
        Com.call(view, ADD_NAVIGATION_COMPLETED, handler(NAVIGATION_DONE) { _, _ ->
            loaded = true
            pending.forEach { Com.call(view, EXECUTE_SCRIPT, WString(it), null) }
            pending.clear()
        }.pointer, token)
        Com.call(view, ADD_PROCESS_FAILED, handler(PROCESS_FAILED) { _, _ -> fail("the page's process failed") }.pointer, token)
        ok(Com.call(view, NAVIGATE, WString(base)), "open $base")
    }

    private fun close() {
        // Cleared first so that execute calls from here on queue until the next navigation
        // completes.
        loaded = false
        webview?.let { Com.release(it) }
        webview = null
        controller?.let {
            // The view is released first, then the controller is closed before its reference is
            // dropped, and the handlers go last.
            Com.call(it, CLOSE)
            Com.release(it)
        }
        controller = null
        handlers.forEach { it.release() }
        handlers.clear()
    }

    /** The message as the page posted it: a string as is, anything else as JSON. */
    private fun text(args: Pointer): String? {
        val out = PointerByReference()
        if (Com.call(args, TRY_GET_STRING, out) != 0 && Com.call(args, GET_JSON, out) != 0) return null
        val p = out.value ?: return null
        return try {
            p.getWideString(0)
        } finally {
            // The callee allocates the string with the COM task allocator, so it is freed here
            // after copying.
            Ole32.INSTANCE.CoTaskMemFree(p)
        }
    }

    private fun readAll(stream: Pointer): ByteArray? {
        val size = LongByReference()
        // Seeking 0 from the end (origin 2) yields the length, and an empty or unreadable stream
        // gives null; the next seek returns to the start (origin 0) before reading.
        if (Com.call(stream, STREAM_SEEK, 0L, 2, size) != 0 || size.value <= 0) return null
        Com.call(stream, STREAM_SEEK, 0L, 0, null)
        val buffer = Memory(size.value)
        val read = IntByReference()
        if (Com.call(stream, STREAM_READ, buffer, size.value.toInt(), read) != 0) return null
        return buffer.getByteArray(0, read.value)
    }

    /**
     * Every handler made here is kept in handlers for close to release, and it returns 0 to the
     * caller.
     */
    private fun handler(iid: Guid.GUID, body: (Long, Pointer?) -> Unit): ComHandler =
        ComHandler(iid) { a, b -> body(a, b); 0 }.also { handlers += it }

    private fun query(obj: Pointer, iid: Guid.GUID): Pointer? {
        val out = PointerByReference()
        return if (Com.call(obj, 0, iid, out) == 0) out.value else null
    }

    private fun ok(hr: Int, what: String) = check(hr == 0) { "$what: ${hex(hr.toLong())}" }

    private fun hex(hr: Long) = "0x%08x".format(hr.toInt())

    private fun fail(message: String) {
        AppLog.w("WebView2", message)
        onError(message)
    }

    /** RECT {left, top, right, bottom}, passed by value. */
    @Structure.FieldOrder("left", "top", "right", "bottom")
    class Rect(@JvmField var right: Int = 0, @JvmField var bottom: Int = 0) : Structure(), Structure.ByValue {
        @JvmField var left = 0
        @JvmField var top = 0
    }

    private companion object {
        /**
         * 0x8000 is WM_APP, the start of the range free for application messages; only loop reads
         * this id.
         */
        const val WM_RUN = 0x8000 + 1
        const val ARGUMENTS = "WEBVIEW2_ADDITIONAL_BROWSER_ARGUMENTS"

        // vtable slots: ICoreWebView2Environment, ICoreWebView2Controller(2), ICoreWebView2(_3),
        // ICoreWebView2WebMessageReceivedEventArgs, IStream.
        const val CREATE_CONTROLLER = 3
        const val PUT_IS_VISIBLE = 4
        const val PUT_BOUNDS = 6
        const val NOTIFY_PARENT_MOVED = 23
        const val CLOSE = 24
        const val GET_CORE_WEBVIEW = 25
        const val PUT_DEFAULT_BACKGROUND = 27
        const val NAVIGATE = 5
        const val ADD_NAVIGATION_COMPLETED = 15
        const val ADD_PROCESS_FAILED = 25
        const val ADD_SCRIPT_ON_CREATED = 27
        const val EXECUTE_SCRIPT = 29
        const val CAPTURE_PREVIEW = 30
        const val ADD_WEB_MESSAGE = 34
        const val SET_HOST_MAPPING = 71
        const val GET_JSON = 4
        const val TRY_GET_STRING = 5
        const val STREAM_READ = 3
        const val STREAM_SEEK = 5

        val ENVIRONMENT_DONE = Guid.GUID("{4e8a3389-c9d8-4bd2-b6b5-124fee6cc14d}")
        val CONTROLLER_DONE = Guid.GUID("{6c4819f3-c9b7-4260-8127-c9f5bde7f68c}")
        val MESSAGE_RECEIVED = Guid.GUID("{57213f19-00e6-49fa-8e07-898ea01ecbd2}")
        val NAVIGATION_DONE = Guid.GUID("{d33a35bf-1c49-4f98-93ab-006e0533fe1c}")
        val PROCESS_FAILED = Guid.GUID("{79e0aea4-990b-42d9-aa1d-0fcc2e5bc7f1}")
        val CAPTURE_DONE = Guid.GUID("{697e05e9-3d8f-45fa-96f4-8ffe1ededaf5}")
        val CONTROLLER2 = Guid.GUID("{c979903e-d4ca-4228-92eb-47ee3fa96eab}")
        val WEBVIEW3 = Guid.GUID("{a0d6df20-3b92-416d-aa0c-437a9c727857}")

        val createStream: Function by lazy { Function.getFunction("ole32", "CreateStreamOnHGlobal") }

        /**
         * Tells the app when the page first draws ("drawn", with the stalls before it as
         * "after"), and every 4 s until then that it has not ("stalled", with the step and the
         * page's visibility).
         */
        const val WATCH = """(function(){
  if (window.top !== window || !window.chrome || !window.chrome.webview) return;
  var step = 0, drawn = false;
  function say(m, p) { window.chrome.webview.postMessage(JSON.stringify({method: m, payload: p})); }
  requestAnimationFrame(function () { requestAnimationFrame(function () { drawn = true; say('drawn', {after: step}); }); });
  (function wait() { setTimeout(function () {
    if (drawn) return;
    step++;
    say('stalled', {step: step, visible: document.visibilityState});
    wait();
  }, 4000); })();
})();"""
    }
}
