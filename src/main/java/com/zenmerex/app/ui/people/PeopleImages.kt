/*
 * Caches people images by string key in a bounded map; get and put lock on the object so callers
 * on several threads can share it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.platform.LruMap

// ограниченный LRU-кэш картинок
object PeopleImages {
    private val map = object : LruMap<String, ImageBitmap>(16) {
        // Returning true once size passes 12 drops the eldest entry, so at most twelve images
        // stay.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 12
    }
    fun get(key: String): ImageBitmap? = synchronized(this) { map[key] }
    fun put(key: String, image: ImageBitmap) {
        synchronized(this) { map.put(key, image) }
    }
}
