/*
 * Checks a Google Play purchase in two stages. First, a SHA1withRSA signature over the UTF-8 bytes
 * of the JSON payload is verified against an X.509-encoded public key, which is parsed once at
 * construction. Only if that signature holds is the payload parsed and its package, product, token
 * and purchase state compared.
 */
package de.soldevel.couchpotatoplayer.pro

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Verifies signed Google Play purchase JSON (payload + RSA signature) against a bundled
 * public key, and checks that it is a completed purchase of the lifetime Pro product.
 */
class ProPurchaseVerifier(publicKeyDer: ByteArray) {
    /**
     * The constructor throws if the bytes are not a valid RSA X.509 key;
     * ProPurchaseVerificationModule catches this and treats the verifier as absent.
     */
    private val publicKey: PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))

    fun verify(
        data: String,
        signature: ByteArray,
        packageName: String,
        purchaseToken: String,
    ): Boolean {
        if (
            data.isBlank() ||
            data.length > 65_536 ||
            signature.isEmpty() ||
            purchaseToken.isBlank()
        ) {
            return false
        }
        return try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            sig.update(data.toByteArray(Charsets.UTF_8))
            // The signature is checked before any JSON parsing, so unsigned content is never
            // parsed.
            if (!sig.verify(signature)) return false

            val root = JSONObject(data)
            val tok =
                root.optString("purchaseToken").ifEmpty {
                    root.optString("token")
                }
            // All four checks must hold. purchaseState must equal 0; a missing purchaseState
            // defaults to -1, which fails.
            root.optString("packageName") == packageName &&
                root.optString("productId") == "cpp_pro_lifetime" &&
                tok == purchaseToken &&
                root.optInt("purchaseState", -1) == 0
        } catch (_: Exception) {
            false
        }
    }
}
