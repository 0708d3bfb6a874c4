package com.zenmerex.app.core.voice

/** The device menu: the available inputs and outputs. */
interface TalkDevices {
	/** Input names. */
	fun inputs(): List<String>

	/** Output names. */
	fun outputs(): List<String>

	/** The platform's system default input, or null. */
	fun systemInput(): String? = null

	/** Extra words for a chosen input, or null. */
	fun inputNote(name: String): String? = null
}
