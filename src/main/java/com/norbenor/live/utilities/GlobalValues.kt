/*
 * Every instance opens the same private preferences file, so all instances share values. Writes
 * use apply, which updates memory at once and writes to disk in the background. Missing keys read
 * as "" or 0, so has is the only way to tell them from stored empty or zero values.
 */
package com.norbenor.live.utilities

import android.content.Context
import android.content.SharedPreferences

// The app's stored values (language, token, user details), kept in SharedPreferences
class GlobalValues(context: Context?) {

    private val preferences: SharedPreferences =
        context!!.getSharedPreferences("com.norbenor.live.values", Context.MODE_PRIVATE)

    fun put(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getString(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

    fun has(key: String): Boolean {
        return preferences.contains(key)
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
