package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

/** `javax.sound` has every microphone and speaker the computer has — listed
 *  by name only. */
object DesktopAudioDevices : TalkDevices {
    // JavaSound's driver-level default entries, not real devices.
    private val defaults = setOf(
        "Primary Sound Driver",
        "Primary Sound Capture Driver",
        "Default Audio Device",
        "default [default]",
    )

    const val HEADSET_MIC_NOTE = "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0431\u0435\u0441\u043f\u0440\u043e\u0432\u043e\u0434\u043d\u044b\u0445 \u043d\u0430\u0443\u0448\u043d\u0438\u043a\u043e\u0432: \u043f\u043e\u043a\u0430 \u043e\u043d \u043e\u0442\u043a\u0440\u044b\u0442, \u043c\u0443\u0437\u044b\u043a\u0430 \u0432 \u043d\u0438\u0445 \u0437\u0432\u0443\u0447\u0438\u0442 \u0445\u0443\u0436\u0435 \u2014 \u0442\u0430\u043a \u0443\u0441\u0442\u0440\u043e\u0435\u043d Bluetooth. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430 \u2014 \u0437\u0432\u0443\u043a \u043e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f \u043e\u0431\u044b\u0447\u043d\u044b\u043c."

    /**
     * Probe formats only: 16-bit mono signed little-endian, at 16 kHz for microphones and 24 kHz
     * for speakers. A mixer is listed only if it supports a line in this format.
     */
    private val micFormat = AudioFormat(16_000f, 16, 1, true, false)
    private val voiceFormat = AudioFormat(24_000f, 16, 1, true, false)

    /** Whether the device name looks like a Bluetooth headset. */
    fun bluetoothHeadset(name: String?): Boolean {
        val n = name?.lowercase() ?: return false
        return listOf("hands-free", "handsfree", "hands free", "bluetooth").any { n.contains(it) }
    }

    /** Whether the device name looks like a loopback or virtual input. */
    private fun virtual(name: String): Boolean {
        val n = name.lowercase()
        return listOf(
            "stereo mix",
            "\u0441\u0442\u0435\u0440\u0435\u043e \u043c\u0438\u043a\u0448\u0435\u0440",
            "what u hear",
            "wave out",
            "cable output",
            "vb-audio",
            "voicemeeter",
            "virtual",
            "steam streaming",
            "loopback",
        ).any { n.contains(it) }
    }

    /** The picked mic wins; with no headset among the devices the system's own
     *  is left (null); otherwise the first mic that is neither a headset nor
     *  a virtual device. */
    fun micToOpen(picked: String?, devices: () -> List<String> = { inputs() }): String? {
        // An explicit pick is returned even when it is not among the devices; [mixer] then logs it
        // and gives null.
        if (picked != null) return picked
        val all = devices()
        // Without a headset the system default is left alone. With one, this can still be null
        // when every other input is a headset or virtual.
        if (all.none { bluetoothHeadset(it) }) return null
        return all.firstOrNull { !bluetoothHeadset(it) && !virtual(it) }
    }

    /** The mic the app takes when nobody says otherwise (see [micToOpen]). */
    override fun systemInput(): String? = micToOpen(null)

    /** The note shown under the microphone when it is a headset's. */
    override fun inputNote(name: String): String? =
        HEADSET_MIC_NOTE.takeIf { bluetoothHeadset(name) }

    /** Microphones. */
    override fun inputs(): List<String> = list(input = true).map { it.name }

    /** Speakers. */
    override fun outputs(): List<String> = list(input = false).map { it.name }

    /**
     * Any enumeration failure is logged and gives an empty list, and a mixer whose probe throws is
     * just left out. distinctBy keeps the first of same-named mixers, which is the one [mixer]
     * finds.
     */
    private fun list(input: Boolean): List<Mixer.Info> = runCatching {
        val line = if (input) DataLine.Info(TargetDataLine::class.java, micFormat)
                   else DataLine.Info(SourceDataLine::class.java, voiceFormat)
        AudioSystem.getMixerInfo().filter { info ->
            info.name !in defaults && !info.name.startsWith("Port ") &&
            runCatching { AudioSystem.getMixer(info).isLineSupported(line) }.getOrDefault(false)
        }.distinctBy { it.name }
    }.onFailure { AppLog.w("Talk", "the computer's sound devices", it) }
        .getOrDefault(emptyList())

    internal fun mixer(name: String?, input: Boolean): Mixer.Info? {
        if (name == null) return null
        // A name no longer listed is logged and gives null, the same result as no name at all.
        return list(input).firstOrNull { it.name == name }.also {
            if (it == null) AppLog.w("Talk", "the ${if (input) "microphone" else "speakers"} «$name» are not there: the system's own instead")
        }
    }
}
