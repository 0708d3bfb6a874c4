package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import dev.onvoid.webrtc.media.audio.AudioProcessing
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig

/**
 * Acoustic echo cancellation for the mic, backed by WebRTC's audio processing module
 * (`webrtc-java`): echo canceller, a high-pass filter, and optional noise suppression.
 *
 * Far-end audio is fed through [render], near-end mic frames through [capture].
 */
class TalkEcho private constructor(private val apm: AudioProcessing) {

	/**
	 * Separate locks let the speaker lane and the mic lane run without blocking each other.
	 */
	private val captureLock = Any()
	private val renderLock = Any()

	/** Both lanes take their lock before checking: a stream must see a live object. */
	@Volatile private var closed = false

	/** The mic: 16k mono, one 10 ms frame. */
	private val micConfig = AudioProcessingStreamConfig(16000, 1)
	private val micIn = ByteArray(FRAME * 2)
	/**
	 * The output must hold a full frame and whatever larger size the module asks for.
	 */
	private val micOut = ByteArray(maxOf(FRAME * 2, apm.getTargetBufferSize(micConfig, micConfig)))

	/** The reverse chain; rebuilt only when the render rate changes. */
	private var renderRate = 0
	private var renderConfig = micConfig
	private var renderIn = ByteArray(0)
	private var renderOut = ByteArray(0)

	/** The stream delay handed to the module before each capture. */
	@Volatile private var delayMs = DEFAULT_DELAY_MS

	/** Stream-level errors seen. */
	@Volatile private var failures = 0

	/**
	 * Turn the noise suppressor on or off WITHOUT rebuilding the module.
	 */
	fun setNoise(on: Boolean) {
		// Always capture lock first, then render, as close does; one fixed order keeps the two
		// from deadlocking.
		synchronized(captureLock) {
			synchronized(renderLock) {
				if (!closed)
					apm.applyConfig(config(on))
			}
		}
	}

	/** Feed a far-end (speaker) window to the canceller as its reference. */
	fun render(frame: ShortArray, rate: Int) {
		synchronized(renderLock) {
			// Only exact 10 ms windows are accepted: at 48000 Hz that is 480 samples. Anything
			// else is dropped silently.
			if (closed || frame.size != rate / 100) return	// 10 ms only
			// Since renderRate starts at 0, the first window always builds these buffers.
			if (rate != renderRate) {
				renderRate = rate
				renderConfig = AudioProcessingStreamConfig(rate, 1)
				renderIn = ByteArray(frame.size * 2)
				renderOut = ByteArray(maxOf(frame.size * 2, apm.getTargetBufferSize(renderConfig, renderConfig)))
			}
			toBytes(frame, renderIn)
			val result = apm.processReverseStream(renderIn, renderConfig, renderConfig, renderOut)
			if (result != 0) {
				failures++
				if (failures % 500 == 1)
					AppLog.w("Talk", "echo canceller: render ${result}")
			}
		}
	}

	/** Run the near-end (mic) window through the canceller and return the result. */
	fun capture(frame: ShortArray): ShortArray {
		synchronized(captureLock) {
			// Wrong-sized frames, or frames after close, pass through unprocessed, so the caller
			// always gets audio back.
			if (closed || frame.size != FRAME) return frame
			toBytes(frame, micIn)
			apm.setStreamDelayMs(delayMs)
			val result = apm.processStream(micIn, micConfig, micConfig, micOut)
			return if (result == 0
				|| result == STREAM_PARAMETER_NOT_SET
			) {
				// "Stream parameter not set" still yields a processed frame.
				fromBytes(micOut, FRAME)
			} else {
				// The count is shared by both lanes. It logs on failures 1, 501, 1001 and so on,
				// and the raw frame is returned.
				failures++
				if (failures % 500 == 1)
					AppLog.w("Talk", "echo canceller: capture ${result}")
				frame
			}
		}
	}

	/** Set the stream delay, clamped to 0..[MAX_DELAY_MS]. */
	fun delay(ms: Int) {
		// For example, -5 becomes 0 and 900 becomes 500.
		delayMs = ms.coerceIn(0, MAX_DELAY_MS)
	}

	/** The module's own estimate of how well it cancels; "-" if it cannot be read. */
	fun stats(): String = synchronized(captureLock) {
		if (!closed) {
			runCatching {
				val s = apm.statistics
				"ERLE ${"%.1f".format(s.echoReturnLossEnhancement)} dB, delay ${s.delayMs} ms"
			}.getOrElse { "-" }
		} else "closed"
	}

	/**
	 * Release the module. Both lanes are waited out first, so no render or capture in flight
	 * reaches a disposed module.
	 */
	fun close(): Any = synchronized(captureLock) {
		synchronized(renderLock) {
			if (!closed) {
				// Marked closed before dispose, and dispose errors are swallowed, so release
				// happens only once.
				closed = true
				runCatching { apm.dispose() }
			}
		}
	}

	companion object {
		/** 10 ms at 16 kHz: the processing module's window. */
		const val FRAME = 160
		const val DEFAULT_DELAY_MS = 120
		const val MAX_DELAY_MS = 500

		private const val STREAM_PARAMETER_NOT_SET = -11

		/** The reason echo cancellation cannot run; null after a successful [open]. */
		@Volatile var missing: String? = null
			private set

		/**
		 * Build the module and apply the config, or record [missing] and return null.
		 */
		fun open(noise: Boolean): TalkEcho? = try {
			TalkEcho(AudioProcessing()).also {
				// This applies the whole config, echo canceller included, not just noise
				// suppression.
				it.setNoise(noise)
				missing = null
			}
		} catch (e: Throwable) {
			// Errors included (the module loads natives), except fatal VM errors.
			if (e is VirtualMachineError && e !is OutOfMemoryError && e !is StackOverflowError) throw e
			AppLog.w("Talk", "echo canceller unavailable", e)
			missing = e.message ?: e.javaClass.simpleName
			null
		}

		/** The processing config: echo canceller and high-pass on, noise suppression per [noise]. */
		private fun config(noise: Boolean): AudioProcessingConfig = AudioProcessingConfig().apply {
			echoCanceller.enabled = true
			echoCanceller.enforceHighPassFiltering = true
			highPassFilter.enabled = true
			noiseSuppression.enabled = noise
			noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.MODERATE
		}

		/** s16 little-endian. */
		private fun toBytes(s: ShortArray, b: ByteArray) {
			// Low byte first: -2 (0xFFFE) becomes FE, FF.
			for (i in s.indices) {
				val v = s[i].toInt()
				b[2 * i] = v.toByte()
				b[2 * i + 1] = (v shr 8).toByte()
			}
		}

		/**
		 * The low byte is masked so its sign does not spread. FE, FF reads back as -2.
		 */
		private fun fromBytes(b: ByteArray, n: Int): ShortArray =
			ShortArray(n) { i -> ((b[2 * i + 1].toInt() shl 8) or (b[2 * i].toInt() and 0xff)).toShort() }
	}
}
