/*
 * Runs under Robolectric to check both encrypted preference classes, each opened on the file name
 * "f". The helpers take a lambda that opens the preferences again, so a value written through one
 * instance is read back through another. The round trip stores one value of each SharedPreferences
 * type, reads all of them back, then searches the text of the raw "brick_f" preferences for any
 * plain key or value. Other tests cover removal, clear, listeners, and how BrickCipher spreads a
 * change.
 */
package dev.pelmerix.bricksharepref

import android.content.Context
import android.content.SharedPreferences
import dev.pelmerix.security.BrickCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedSharedPreferenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val under23 = { EncryptedSharedPreferenceUnder23(context, "f") }
    private val over23 = { BrickSharePref.create(context, "f") }

    private fun roundTrip(open: () -> SharedPreferences) {
        open().edit().putString("k_s", "Alice Smith").putInt("k_i", 424242).putLong("k_l", 1234567890123)
            .putFloat("k_f", 0.125f).putBoolean("k_b", true).putStringSet("k_t", setOf("a b", "c d")).apply()
        val prefs = open()
        assertEquals("Alice Smith", prefs.getString("k_s", null))
        assertEquals(424242, prefs.getInt("k_i", 0))
        assertEquals(1234567890123, prefs.getLong("k_l", 0))
        assertEquals(0.125f, prefs.getFloat("k_f", 0f))
        assertTrue(prefs.getBoolean("k_b", false))
        assertEquals(setOf("a b", "c d"), prefs.getStringSet("k_t", null))
        val raw = context.getSharedPreferences("brick_f", Context.MODE_PRIVATE).all.toString()
        // Each probe is also the failure message, and "k_" would catch any key name kept in clear
        // text.
        listOf("k_", "Alice", "424242", "1234567890123", "0.125", "true", "a b").forEach { assertFalse(it, it in raw) }
    }

    private fun removeAndClear(prefs: SharedPreferences) {
        prefs.edit().putInt("a", 1).putString("b", "x").apply()
        assertTrue(prefs.contains("a"))
        assertEquals(mapOf("a" to 1, "b" to "x"), prefs.all)
        prefs.edit().remove("a").apply()
        // The default 7 comes back only if "a" is really gone, since it held 1.
        assertEquals(7, prefs.getInt("a", 7))
        // Clear takes effect before the puts in the same edit, whatever order they are called in,
        // so only "c" is left.
        prefs.edit().clear().putInt("c", 3).apply()
        assertEquals(mapOf("c" to 3), prefs.all)
    }

    @Test
    fun under23RoundTripsAndStoresEmptyOrNull() {
        roundTrip(under23)
        // A null set or string removes its key, while an empty set is stored and read back as
        // empty.
        under23().edit().putStringSet("e", emptySet()).putStringSet("k_t", null).putString("k_s", null).apply()
        val prefs = under23()
        assertEquals(emptySet<String>(), prefs.getStringSet("e", null))
        assertFalse(prefs.contains("k_t") || prefs.contains("k_s"))
    }

    @Test
    fun createGivesOver23ThatRoundTrips() {
        assertTrue(over23() is EncryptedSharedPreferenceOver23)
        roundTrip(over23)
    }

    @Test
    fun under23RemovesAndClears() = removeAndClear(under23())

    @Test
    fun over23RemovesAndClears() = removeAndClear(over23())

    @Test
    fun under23CallsListenerOnlyWhileRegistered() {
        val prefs = under23()
        val seen = mutableListOf<Any?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k -> seen.addAll(listOf(p, k)) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        prefs.edit().putInt("a", 1).commit()
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        prefs.edit().putInt("a", 2).commit()
        // Exactly one callback is expected, passing the wrapper itself and the plain key.
        assertEquals(listOf(prefs, "a"), seen)
    }

    @Test
    fun brickCipherChangesWholeOutputWithItsFront() {
        val cipher = BrickCipher.getInstance(ByteArray(20))
        val tail = "x".repeat(40)
        // "A" plus 40 bytes pads to three 16-byte blocks, which is 64 Base64 characters. The last
        // 24 characters come from the final blocks, which CBC chains to the first block.
        assertNotEquals(cipher.encrypt("A$tail").takeLast(24), cipher.encrypt("B$tail").takeLast(24))
    }
}
