/*
 * Wraps a private SharedPreferences file as a SharedPreferences whose keys and values are both
 * stored as BrickCipher-encrypted strings. Every value is first written as text: a one-letter type
 * tag, four random digits, then the value, with string sets turned into JSON. The Editor builds
 * that text and encrypts it before handing it to the underlying editor. The getters encrypt the
 * requested key, read the stored string, decrypt it and use parse to rebuild the typed value. The
 * cipher key is derived once in init from the app's signing signature, or from the package name if
 * there is none.
 */
package dev.pelmerix.bricksharepref

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import dev.pelmerix.security.BrickCipher
import kotlin.random.Random
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The backing file is named "brick_" plus mFile and is opened in MODE_PRIVATE.
 */
class EncryptedSharedPreferenceUnder23(private val mContext: Context, private val mFile: String) : SharedPreferences {
    private val mSharedPreferences: SharedPreferences
    private val mKey: ByteArray
    /**
     * Maps each caller's listener to the wrapper registered on the backing prefs, so that
     * unregistering can find that same wrapper again.
     */
    private val mListeners = HashMap<Any?, SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun contains(key: String?): Boolean {
        // Lookups by key only match if encrypting the same key gives the same stored text each
        // time.
        return mSharedPreferences.contains(encrypt(key))
    }

    private operator fun get(key: String?): String? {
        return mSharedPreferences.getString(encrypt(key), null)
    }

    override fun edit(): Editor {
        return Editor()
    }

    override fun getAll(): Map<String, *> {
        val map: MutableMap<String, Any> = LinkedHashMap()
        for ((key, value) in mSharedPreferences.all) {
            // Only String entries are read back, so anything in the backing file not written by
            // the Editor is left out.
            if (value is String) {
                map[decrypt(key)] = parse(decrypt(value))
            }
        }
        return map.toMap()
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        // An absent key gives null here, which falls through to defValue; a stored value of
        // another type fails the cast instead.
        return get(key)?.let {
            parse(decrypt(it)) as Boolean?
        } ?: defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return get(key)?.let {
            parse(decrypt(it)) as Float?
        } ?: defValue
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return get(key)?.let {
            parse(decrypt(it)) as Int?
        } ?: defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return get(key)?.let {
            parse(decrypt(it)) as Long?
        } ?: defValue
    }

    override fun getString(key: String?, defValue: String?): String? {
        return get(key)?.let {
            parse(decrypt(it)) as String?
        } ?: defValue
    }

    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? {
        return get(key)?.let {
            parse(decrypt(it)) as MutableSet<String>?
        } ?: defValues
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mListeners.getOrPut(listener) {
            // The wrapper reports this object, not the backing prefs, and decrypts the key before
            // passing it on, so listeners see plain keys.
            SharedPreferences.OnSharedPreferenceChangeListener { _, key -> listener?.onSharedPreferenceChanged(this, key?.let(::decrypt)) }
        })
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) {
        // A listener that was never registered gives null from remove, and that null is passed on
        // to the backing prefs.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mListeners.remove(listener))
    }

    private fun decrypt(str: String): String {
        return cipher.decrypt(str)
    }

    // Stored values are a type prefix char, four random digits, then the value text
    private fun parse(str: String): Any {
        // The first five characters are skipped, for example "I004217" gives substring "17" and
        // then the Int 17.
        return when (str[0]) {
            'B' -> str.substring(5).toBoolean()
            'F' -> str.substring(5).toFloat()
            'I' -> str.substring(5).toInt()
            'L' -> str.substring(5).toLong()
            'S' -> str.substring(5)
            'T' -> str.substring(5).toStringSet()
            else -> throw Exception()
        }
    }

    inner class Editor : SharedPreferences.Editor {
        private val delegate: SharedPreferences.Editor

        override fun clear(): SharedPreferences.Editor {
            delegate.clear()
            return this
        }

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
            return put(key, "B${randomTxt()}$value")
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            return put(key, "F${randomTxt()}$value")
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            return put(key, "I${randomTxt()}$value")
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            return put(key, "L${randomTxt()}$value")
        }

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            // A null string deletes the entry rather than storing anything.
            return if (value == null) remove(key) else put(key, "S${randomTxt()}$value")
        }

        override fun putStringSet(key: String?, values: Set<String>?): SharedPreferences.Editor {
            // A null or empty key makes this call do nothing, unlike the other put methods.
            if (key.isNullOrEmpty()) return this
            if (values == null) return remove(key)

            val jsonObject = JSONObject()
            // Elements are keyed by their iteration index, for example the set {"a","b"} becomes
            // {"0":"a","1":"b"}.
            values.forEachIndexed { index, s ->
                jsonObject.put(index.toString(), s)
            }

            return put(key, "T${randomTxt()}$jsonObject")
        }

        override fun remove(key: String?): SharedPreferences.Editor {
            delegate.remove(encrypt(key))
            return this
        }

        override fun commit(): Boolean {
            return delegate.commit()
        }

        override fun apply() {
            delegate.apply()
        }

        /**
         * One backing editor per Editor instance collects every change until commit or apply.
         */
        init {
            delegate = mSharedPreferences.edit()
        }

        private fun put(key: String?, value: String): SharedPreferences.Editor {
            // The key and the whole tagged value text are each encrypted separately.
            delegate.putString(encrypt(key), encrypt(value))
            return this
        }

        /**
         * Gives a number from 0 to 9999, zero-padded to four digits, for example 7 becomes "0007".
         */
        private fun randomTxt() = "%04d".format(Random.nextInt(10000))
    }

    private fun encrypt(plain: String?): String {
        // A null key is treated as an empty string.
        return cipher.encrypt(plain ?: "")
    }

    private fun String.toStringSet(): Set<String> {
        var cnt = 0
        val jsonObject = JSONObject(this)
        val stringSet = mutableSetOf<String>()
        // Reads indices upward from "0" and stops at the first one that is missing.
        while (jsonObject.has(cnt.toString())) {
            stringSet += jsonObject.getString(cnt++.toString())
        }
        return stringSet
    }

    // Key is the SHA digest of the app signature, or of the package name as a fallback
    private fun getKey(): ByteArray {
        var info: PackageInfo? = null
        try {
            info = mContext.packageManager.getPackageInfo(
                mContext.packageName, PackageManager.GET_SIGNATURES
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Returns the digest of the first signature whose digest can be computed.
        for (signature in info!!.signatures.orEmpty()) {
            try {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                return md.digest()
            } catch (e: NoSuchAlgorithmException) {
                // try the next signature
            }
        }

        // This is reached only when there are no signatures, or when every digest attempt failed.
        return MessageDigest.getInstance("SHA").digest(info.packageName.toByteArray())
    }

    private val cipher: BrickCipher

    /**
     * The order matters here: getKey needs mContext, and the cipher needs mKey.
     */
    init {
        mSharedPreferences = mContext.getSharedPreferences("brick_" + mFile, Context.MODE_PRIVATE)
        mKey = getKey()
        cipher = BrickCipher.getInstance(mKey)
    }
}
