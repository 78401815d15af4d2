/*
 * Stores and reads string values by key in a single app-private SharedPreferences file.
 */
package com.selveno.tsvb.license

import android.content.Context
import androidx.core.content.edit

class PreferencesStore(
    context: Context
) {
    private val preferences = context.getSharedPreferences(
        "3a0a4f46-cf91-4784-a874-84604828dfd6",
        Context.MODE_PRIVATE
    )

    /**
     * Absent keys read as an empty string, never null.
     */
    fun loadValue(key: String): String = preferences.getString(key, "") ?: ""

    fun saveValue(key: String, value: String) {
        preferences.edit {
            putString(key, value)
        }
    }
}
