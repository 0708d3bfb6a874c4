/*
 * String and ByteArray extensions that delegate to JDK formatting, code point and charset APIs.
 */
package com.zenmerex.app.platform

inline fun String.format(vararg args: Any?): String = java.lang.String.format(this, *args)
inline fun String.format(locale: java.util.Locale?, vararg args: Any?): String = java.lang.String.format(locale, this, *args)
inline fun String.codePointAt(index: Int): Int = Character.codePointAt(this, index)
inline fun String.codePointCount(beginIndex: Int, endIndex: Int): Int =
    Character.codePointCount(this, beginIndex, endIndex)
/**
 * Collects code points, so a surrogate pair becomes one element.
 */
fun String.codePointList(): List<Int> = codePoints().toArray().asList()
inline fun ByteArray.asciiString(offset: Int, length: Int): String =
    String(this, offset, length, Charsets.US_ASCII)
