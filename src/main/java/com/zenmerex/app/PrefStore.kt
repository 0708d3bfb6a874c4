/*
 * Abstracts a key-value settings store whose getters take a key plus a fallback value, while
 * writes are chained on the Editor returned by edit() and finished with apply() or commit().
 */
package com.zenmerex.app

/**
 * Хранилище настроек: примитивы и наборы строк по ключу, со значением по умолчанию.
 */
interface PrefStore {
    fun getString(key: String, def: String?): String?
    fun getBoolean(key: String, def: Boolean): Boolean
    fun getFloat(key: String, def: Float): Float
    fun getInt(key: String, def: Int): Int
    fun getStringSet(key: String, def: Set<String>?): Set<String>?

    fun edit(): Editor

    /**
     * Each put and remove returns the Editor, so several changes can be chained before finishing.
     */
    interface Editor {
        fun putString(key: String, value: String?): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun putFloat(key: String, value: Float): Editor
        fun putInt(key: String, value: Int): Editor
        fun putStringSet(key: String, value: Set<String>?): Editor
        fun remove(key: String): Editor
        fun apply()
        /**
         * Unlike apply(), commit reports success as a Boolean.
         */
        fun commit(): Boolean
    }
}
