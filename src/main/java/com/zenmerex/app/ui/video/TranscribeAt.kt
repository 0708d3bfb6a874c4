/*
 * A closed set of exactly three placements: Left, Right and Inside.
 */
package com.zenmerex.app.ui.video

enum class TranscribeAt { Left, Right, Inside }
