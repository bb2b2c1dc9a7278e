/*
 * Decrypts Base64-encoded AES ciphertext back into a UTF-8 string.
 */
package app.domain

import android.annotation.SuppressLint
import android.util.Base64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object CipherUtil {
    /** ECB(PKCS5)でAES復号します。 */
    @SuppressLint("GetInstance")
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decryptAes(encryptedText: String, key: String, urlSafe: Boolean = false): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key's UTF-8 bytes are the raw AES key, so they must be 16, 24 or 32 bytes or init
        // throws InvalidKeyException; for example, a 16-character ASCII key gives AES-128.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        // URL-safe mode expects the '-' and '_' alphabet without '=' padding or line breaks.
        val flags = if (urlSafe) Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING else Base64.DEFAULT
        // A wrong key or corrupted input usually fails here with BadPaddingException.
        return cipher.doFinal(Base64.decode(encryptedText, flags)).toString(Charsets.UTF_8)
    }
}
