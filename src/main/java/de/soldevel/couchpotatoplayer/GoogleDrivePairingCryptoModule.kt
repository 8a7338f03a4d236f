/*
 * Exposes key-pair creation, sealing and opening of text from GoogleDrivePairingCrypto to
 * JavaScript. Keys, nonces and ciphertext cross the bridge as unwrapped Base64 strings; text and
 * context travel as UTF-8, and each input is checked against a size limit before the crypto call.
 * Each bridge method runs through complete, which resolves with the result or rejects with one
 * generic code for any exception, including failed input checks. Byte arrays holding the private
 * key or plaintext are zeroed in finally blocks after use.
 */
package de.soldevel.couchpotatoplayer

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Arrays

class GoogleDrivePairingCryptoModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "CPPGoogleDrivePairingCrypto"

  @ReactMethod
  fun createKeyPair(promise: Promise) = complete(promise) {
    val pair = GoogleDrivePairingCrypto.createKeyPair()
    // The raw private key bytes are wiped once encoded; only the Base64 string handed to
    // JavaScript remains.
    val private = pair.private.encoded
    try {
      Arguments.createMap().apply {
        putString("publicKey", encode(pair.public.encoded))
        putString("privateKey", encode(private))
      }
    } finally {
      Arrays.fill(private, 0)
    }
  }

  @ReactMethod
  fun seal(publicKey: String, context: String, plaintext: String, promise: Promise) =
    complete(promise) {
      val text = utf8(plaintext, GoogleDrivePairingCrypto.MAX_PLAINTEXT_BYTES)
      try {
        val sealed = GoogleDrivePairingCrypto.seal(
          decode(publicKey, GoogleDrivePairingCrypto.MAX_KEY_BYTES),
          utf8(context, GoogleDrivePairingCrypto.MAX_CONTEXT_BYTES),
          text,
        )
        Arguments.createMap().apply {
          putString("publicKey", encode(sealed.publicKey))
          putString("nonce", encode(sealed.nonce))
          putString("ciphertext", encode(sealed.ciphertext))
        }
      } finally {
        // Only the plaintext bytes are wiped; the decoded key and context arrays are not.
        Arrays.fill(text, 0)
      }
    }

  @ReactMethod
  fun open(
    privateKey: String,
    publicKey: String,
    context: String,
    nonce: String,
    ciphertext: String,
    promise: Promise,
  ) = complete(promise) {
    val private = decode(privateKey, GoogleDrivePairingCrypto.MAX_KEY_BYTES)
    try {
      // The nonce may decode to at most 12 bytes, and the ciphertext limit allows 16 bytes beyond
      // the largest plaintext.
      val plaintext = GoogleDrivePairingCrypto.open(
        private,
        decode(publicKey, GoogleDrivePairingCrypto.MAX_KEY_BYTES),
        utf8(context, GoogleDrivePairingCrypto.MAX_CONTEXT_BYTES),
        decode(nonce, 12),
        decode(ciphertext, GoogleDrivePairingCrypto.MAX_PLAINTEXT_BYTES + 16),
      )
      try {
        // REPORT makes malformed bytes throw, producing the generic rejection instead of
        // replacement characters.
        StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(plaintext))
          .toString()
      } finally {
        Arrays.fill(plaintext, 0)
      }
    } finally {
      Arrays.fill(private, 0)
    }
  }

  /**
   * Exceptions are swallowed so no detail reaches JavaScript; finally blocks inside operation
   * still run first.
   */
  private fun complete(promise: Promise, operation: () -> Any?) {
    try {
      promise.resolve(operation())
    } catch (_: Exception) {
      promise.reject(
        "E_GOOGLE_PAIRING_CRYPTO_FAILED",
        "Google Drive pairing cryptography failed",
      )
    }
  }

  private fun encode(value: ByteArray) = Base64.encodeToString(value, Base64.NO_WRAP)

  private fun decode(value: String, maxLength: Int): ByteArray {
    // The bound is the padded Base64 length of maxLength bytes, for example 12 gives ((12 + 2) /
    // 3) * 4 = 16 characters.
    require(value.isNotEmpty() && value.length <= ((maxLength + 2) / 3) * 4)
    // Only the standard alphabet with at most two trailing padding characters is accepted.
    require(value.length % 4 == 0 && Regex("[A-Za-z0-9+/]*={0,2}").matches(value))
    val decoded = Base64.decode(value, Base64.NO_WRAP)
    // Re-encoding must reproduce the input, which rejects non-canonical forms such as "AB==",
    // which decodes to one byte that re-encodes as "AA==".
    require(decoded.size <= maxLength && encode(decoded) == value)
    return decoded
  }

  private fun utf8(value: String, maxLength: Int): ByteArray {
    // Every char yields at least one UTF-8 byte, so this cheap check already rejects strings that
    // could never fit.
    require(value.length <= maxLength)
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    require(bytes.size <= maxLength)
    // The round trip rejects strings containing unpaired surrogates, which UTF-8 encoding
    // replaces.
    require(String(bytes, StandardCharsets.UTF_8) == value)
    return bytes
  }
}
