/*
 * Backs SharedPreferences with an encrypted file named "brick_" plus the given name; keys use
 * AES256-SIV, values AES256-GCM.
 */
package dev.pelmerix.bricksharepref

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

// for api >= 23
internal
/**
 * Every SharedPreferences call is delegated to the encrypted instance, whose master key is
 * fetched, or created on first use, at each construction.
 */
class EncryptedSharedPreferenceOver23(
    private val mContext: Context,
    file: String
) : SharedPreferences by EncryptedSharedPreferences.create(
    "brick_${file}",
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    mContext,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)
