/*
 * Tests the native sealing module through the React bridge's JS side: texts are sealed to a public
 * key under a context string, then opened with the private key plus the ephemeral public key and
 * nonce the seal returned. One key pair is created per test instance. The seal and open helpers
 * default to the "pairing" context and that pair, so each case overrides only the input it means
 * to break. Every rejection must carry the same error code.
 */
package de.soldevel.couchpotatoplayer

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleDrivePairingCryptoTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide
    /**
     * Holds "publicKey" and "privateKey"; JUnit builds a new instance per test, so each test gets
     * a fresh pair.
     */
    private val keys = map(call("createKeyPair").value)

    private fun call(method: String, vararg args: Any?) = js.call("CPPGoogleDrivePairingCrypto", method, *args)

    /**
     * Every value is cast to String, so a non-string entry in the resolved map throws
     * ClassCastException.
     */
    private fun map(value: Any?) = (value as ReadableMap).toHashMap().mapValues { it.value as String }

    private fun seal(text: String, context: String = "pairing", publicKey: String = keys.getValue("publicKey")) =
        call("seal", publicKey, context, text)

    /**
     * The sender's ephemeral publicKey and nonce always come from the sealed map; only the context
     * and ciphertext can be swapped.
     */
    private fun open(sealed: Map<String, String>, context: String = "pairing", ciphertext: String = sealed.getValue("ciphertext")) =
        call("open", keys["privateKey"], sealed["publicKey"], context, sealed["nonce"], ciphertext)

    /**
     * The promise's toString is the assertion message, so an unexpected resolve shows what it
     * resolved to.
     */
    private fun assertFailed(vararg results: com.facebook.react.bridge.JsPromise) =
        results.forEach { assertEquals(it.toString(), "E_GOOGLE_PAIRING_CRYPTO_FAILED", it.code) }

    @Test
    fun sealedTextsOpenWithTheKeyPair() {
        // The first text holds non-ASCII characters; the empty string checks that a zero-length
        // plaintext round-trips.
        for (text in listOf("Drive folder 42 · ✓", "")) {
            val sealed = map(seal(text).value)
            assertEquals(text, open(sealed).value)
        }
        // Each seal takes its own ephemeral key and nonce.
        assertNotEquals(map(seal("x").value)["nonce"], map(seal("x").value)["nonce"])
    }

    @Test
    fun tamperedInputsReject() {
        val sealed = map(seal("secret").value)
        val bytes = Base64.getDecoder().decode(sealed["ciphertext"])
        // Flipping the lowest bit of the first ciphertext byte must fail authentication on open.
        bytes[0] = (bytes[0].toInt() xor 1).toByte()
        val point = Base64.getDecoder().decode(keys["publicKey"])
        // Flipping the last byte of the decoded public key must make seal reject that key.
        point[point.size - 1] = (point[point.size - 1].toInt() xor 1).toByte()
        // 91 key bytes end in "==": the char before carries 4 padding bits that must be zero.
        val key = keys.getValue("publicKey")
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // That char's low 4 bits are zero, so its alphabet index is a multiple of 16 and +1 stays
        // in range. It sets only the lowest padding bit, leaving the decoded bytes unchanged, yet
        // the key must still be refused.
        val loose = key.dropLast(3) + chars[chars.indexOf(key[key.length - 3]) + 1] + "=="
        assertFailed(
            open(sealed, context = "other"),
            open(sealed, ciphertext = Base64.getEncoder().encodeToString(bytes)),
            seal("x", publicKey = Base64.getEncoder().encodeToString(point)),
            seal("x", publicKey = loose),
            seal("x", publicKey = key.dropLast(2)),
            seal("x", publicKey = ""),
            seal("x", context = ""),
        )
    }

    @Test
    fun sizeLimitsReject() {
        val mib = 1 shl 20
        // Exactly 1 MiB (1,048,576) of ASCII must round-trip whole.
        assertEquals(mib, open(map(seal("a".repeat(mib)).value)).value.let { (it as String).length })
        assertFailed(
            seal("a".repeat(mib + 1)),
            seal("é".repeat(mib / 2 + 1)),
            seal("x", context = "c".repeat(4097)),
            seal("x", publicKey = "A".repeat(1372)),
        )
    }
}
