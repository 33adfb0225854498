/*
 * Seals and opens JSON messages with AES-GCM under a 32-byte key, binding each one to an id string
 * as authenticated data. seal writes a random 12-byte IV followed by ciphertext and tag as
 * unpadded Base64url, and open reads back that same layout, so both sides need the same key and
 * id.
 */
package com.sollelor.launcher

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object KeyboardSeal {
    private const val TAG_BYTES = 16
    private const val IV_BYTES = 12

    fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun keyText(key: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(key)

    /** Returns null when the data can't be decoded, authenticated or parsed. */
    fun open(key: ByteArray, id: String, data: String): JSONObject? = runCatching {
        val sealed = Base64.getUrlDecoder().decode(data)
        // The input must hold the IV, the 16-byte tag and at least one more byte (29 bytes
        // minimum); anything shorter gives null.
        require(sealed.size > IV_BYTES + TAG_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, sealed, 0, IV_BYTES),
        )
        // An id different from the one used at sealing makes doFinal fail authentication, so open
        // returns null.
        cipher.updateAAD(id.toByteArray())
        JSONObject(String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)))
    }.getOrNull()

    fun seal(key: ByteArray, id: String, message: JSONObject): String {
        // Each message gets a fresh random IV, placed in front of the ciphertext so open can read
        // it back.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, iv))
        cipher.updateAAD(id.toByteArray())
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(iv + cipher.doFinal(message.toString().toByteArray()))
    }
}
