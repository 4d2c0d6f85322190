/*
 * Picks the SharedPreferences class by API level: EncryptedSharedPreferenceOver23 from 23 (M) up,
 * EncryptedSharedPreferenceUnder23 below that.
 */
package dev.pelmerix.bricksharepref

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object BrickSharePref {
    @JvmStatic
    fun create(context: Context, file: String): SharedPreferences =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) EncryptedSharedPreferenceOver23(context, file)
        else EncryptedSharedPreferenceUnder23(context, file)
}
