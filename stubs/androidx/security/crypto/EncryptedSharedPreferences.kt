// Stand-in for androidx.security:security-crypto, which no registry here serves: the members that
// EncryptedSharedPreferenceOver23 calls, on Tink. With no Android keystore, keysets are kept unwrapped.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import org.json.JSONArray

object MasterKeys {
    /**
     * The library's spec also sets GCM block mode, no padding and a 256-bit key. This one sets
     * only an alias and the two purposes.
     */
    val AES256_GCM_SPEC: KeyGenParameterSpec =
        KeyGenParameterSpec.Builder("master_key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).build()

    /**
     * Only returns the alias and creates nothing, whereas the library generates the key in the
     * Android keystore when it is missing.
     */
    fun getOrCreate(spec: KeyGenParameterSpec): String = spec.keystoreAlias
}

class EncryptedSharedPreferences private constructor(
    private val mPrefs: SharedPreferences, private val mKeyAead: DeterministicAead, private val mValueAead: Aead
) : SharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val mListeners = mutableSetOf<OnSharedPreferenceChangeListener>()

    // held here, as the preferences underneath hold it weakly
    private val mListener = OnSharedPreferenceChangeListener { _, name ->
        mListeners.toList().forEach { it.onSharedPreferenceChanged(this, name?.let(::decryptKey)) }
    }.also(mPrefs::registerOnSharedPreferenceChangeListener)

    /**
     * A null key becomes the empty string and no associated data is bound. The library uses a
     * "__NULL__" placeholder and binds the file name.
     */
    private fun encryptKey(key: String?) =
        Base64.encodeToString(mKeyAead.encryptDeterministically((key ?: "").toByteArray(), ByteArray(0)), Base64.NO_WRAP)

    private fun decryptKey(name: String) = String(mKeyAead.decryptDeterministically(Base64.decode(name, Base64.NO_WRAP), ByteArray(0)))

    // a type letter and text, sealed with the key's sealed name
    private fun decode(name: String, value: String): Any {
        val text = String(mValueAead.decrypt(Base64.decode(value, Base64.NO_WRAP), name.toByteArray()))
        val str = text.substring(1)
        return when (text[0]) {
            'B' -> str.toBoolean()
            'F' -> str.toFloat()
            'I' -> str.toInt()
            'L' -> str.toLong()
            'T' -> JSONArray(str).let { array -> (0 until array.length()).map(array::getString).toSet() }
            else -> str
        }
    }

    private fun get(key: String?) = encryptKey(key).let { name -> mPrefs.getString(name, null)?.let { decode(name, it) } }

    override fun contains(key: String?) = mPrefs.contains(encryptKey(key))
    override fun getAll() = mPrefs.all.entries.associate { (name, value) -> decryptKey(name) to decode(name, value as String) }
    override fun getBoolean(key: String?, defValue: Boolean) = get(key) as Boolean? ?: defValue
    override fun getFloat(key: String?, defValue: Float) = get(key) as Float? ?: defValue
    override fun getInt(key: String?, defValue: Int) = get(key) as Int? ?: defValue
    override fun getLong(key: String?, defValue: Long) = get(key) as Long? ?: defValue
    override fun getString(key: String?, defValue: String?) = get(key) as String? ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: Set<String>?) = get(key) as Set<String>? ?: defValues

    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        mListeners += listener
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        mListeners -= listener
    }

    override fun edit(): SharedPreferences.Editor = Editor(mPrefs.edit())

    private inner class Editor(private val mEditor: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun put(key: String?, text: String) = also {
            val name = encryptKey(key)
            mEditor.putString(name, Base64.encodeToString(mValueAead.encrypt(text.toByteArray(), name.toByteArray()), Base64.NO_WRAP))
        }

        override fun putBoolean(key: String?, value: Boolean) = put(key, "B$value")
        override fun putFloat(key: String?, value: Float) = put(key, "F$value")
        override fun putInt(key: String?, value: Int) = put(key, "I$value")
        override fun putLong(key: String?, value: Long) = put(key, "L$value")
        override fun putString(key: String?, value: String?) = if (value == null) remove(key) else put(key, "S$value")
        override fun putStringSet(key: String?, values: Set<String>?) = if (values == null) remove(key) else put(key, "T${JSONArray(values)}")
        override fun remove(key: String?) = also { mEditor.remove(encryptKey(key)) }
        override fun clear() = also { mEditor.clear() }
        override fun commit() = mEditor.commit()
        override fun apply() = mEditor.apply()
    }

    companion object {
        fun create(fileName: String, masterKeyAlias: String, context: Context,
                   keyScheme: PrefKeyEncryptionScheme, valueScheme: PrefValueEncryptionScheme): SharedPreferences {
            TinkConfig.register()
            fun keyset(scheme: Enum<*>) = AndroidKeysetManager.Builder()
                .withSharedPref(context, "${masterKeyAlias}_${scheme.name}", "${fileName}_keysets")
                .withKeyTemplate(KeyTemplates.get(scheme.name)).build().keysetHandle
            return EncryptedSharedPreferences(
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                keyset(keyScheme).getPrimitive(RegistryConfiguration.get(), DeterministicAead::class.java),
                keyset(valueScheme).getPrimitive(RegistryConfiguration.get(), Aead::class.java)
            )
        }
    }
}
