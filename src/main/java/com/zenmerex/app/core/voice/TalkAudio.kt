package com.zenmerex.app.core.voice

/**
 * The device audio a [Talk] listens and plays through. Everything the conversation loop knows
 * about sound lives behind this one seam.
 */
interface TalkAudio {

	/** What the input chain came up with. */
	data class Info(
		/** An acoustic echo canceller is active in the chain. */
		val echoCanceller: Boolean,
		/** A noise suppressor is in the chain. */
		val noiseSuppressor: Boolean,
		/** Whether the conversation can talk over itself. */
		val voiceGoesOn: Boolean = false,
	)

	/** Which input chain to listen through; [wire] is its name on the wire. */
	enum class MicMode(val wire: String) { Clean("clean"), Phone("phone") }

	val player: AudioPlayer

	/**
	 * Begins listening through the chosen chain and hands each mic window to onSamples. The
	 * returned Info reports what the chain actually came up with, so read it rather than assume
	 * the request was honoured.
	 */
	fun start(
		mode: MicMode,
		echoCanceller: Boolean,
		onSamples: (ShortArray) -> Unit,
	): Info

	/** Swap the input chain live, mid-talk. Same result shape as [start]. */
	fun setMic(mode: MicMode, echoCanceller: Boolean): Info

	/**
	 * Ends listening started by start.
	 */
	fun stop()

	/** Register a listener for what the user said to barge in. Ignored by default. */
	fun onInterrupted(listener: (spoken: String) -> Unit) {}

	/** The device menu. Null if there is none. */
	val devices: TalkDevices? get() = null

	/** Whether this engine echo cancels the speaker's own voice on every chain. */
	val echoAlways: Boolean get() = false
}
