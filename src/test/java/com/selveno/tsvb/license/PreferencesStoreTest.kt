/*
 * Checks that PreferencesStore keeps values across instances on the same application context and
 * returns an empty string for a key never saved.
 */
package com.selveno.tsvb.license

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {

    @Test
    fun savedValuesLoadBackAndMissingKeysAreEmpty() {
        val store = PreferencesStore(RuntimeEnvironment.getApplication())
        store.saveValue("customer", "c-42")

        // A second, fresh instance reads the value, so the stored data outlives the object that
        // wrote it.
        assertEquals("c-42", PreferencesStore(RuntimeEnvironment.getApplication()).loadValue("customer"))
        assertEquals("", store.loadValue("never-saved"))
    }
}
