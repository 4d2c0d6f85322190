package dev.pelmerix.security

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// AES/CBC with key and IV derived from the given key: deterministic, yet a change at the front changes all
class BrickCipher private constructor(key: ByteArray) {
    private val mKey = MessageDigest.getInstance("SHA-256").digest(key)
    private val mIv = MessageDigest.getInstance("SHA-256").digest(mKey).copyOf(16)

    fun encrypt(plain: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray()), Base64.NO_WRAP)

    fun decrypt(str: String): String = String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP)))

    private fun cipher(mode: Int) =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(mKey, "AES"), IvParameterSpec(mIv)) }

    companion object {
        fun getInstance(key: ByteArray) = BrickCipher(key)
    }
}
