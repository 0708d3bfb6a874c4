/*
 * Declares the VoicePart enum, whose four constants carry no data or behavior.
 */
package com.zenmerex.app.ui.chat

enum class VoicePart { All, Main, Model, Voices }
