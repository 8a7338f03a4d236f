/*
 * Exposes the Expo module "CPPProPurchaseVerification" with an isConfigured constant and an async
 * verifyPurchase function. Both rely on verifier(), which reads the base64 RSA key from a string
 * resource and builds a ProPurchaseVerifier. verifyPurchase rejects oversized input, decodes the
 * base64 signature and delegates to the verifier with the running app's package name. Every
 * failure reaches JS as false rather than as an exception.
 */
package de.soldevel.couchpotatoplayer.pro

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Verifies Google Play purchase signatures using the base64-encoded RSA public key in
 * [R.string.cpp_google_play_billing_public_key].
 */
class ProPurchaseVerificationModule : Module() {
    /**
     * A new verifier is built on each call. It returns null when there is no React context
     * (orEmpty then yields a blank string), when the resource is blank, or when base64 decoding or
     * key parsing throws.
     */
    private fun verifier(): ProPurchaseVerifier? {
        return try {
            val b64 =
                appContext.reactContext
                    ?.getString(R.string.cpp_google_play_billing_public_key)
                    .orEmpty()
            if (b64.isBlank()) {
                null
            } else {
                val der = Base64.decode(b64, Base64.DEFAULT)
                ProPurchaseVerifier(der)
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun definition() =
        ModuleDefinition {
            Name("CPPProPurchaseVerification")

            Constant("isConfigured") {
                // This is computed when the module definition evaluates it, so a malformed key
                // reports false here instead of failing later.
                verifier() != null
            }

            AsyncFunction(
                "verifyPurchase",
                fun(
                    signedData: String,
                    signatureB64: String,
                    purchaseToken: String,
                ): Boolean {
                    return try {
                        val ctx = appContext.reactContext ?: return false
                        // These length limits are checked before any decoding: at most 65,536
                        // characters for the payload and 8,192 each for the signature and token.
                        // Exceeding any one returns false.
                        if (signedData.length > 65_536 || signatureB64.length > 8_192 || purchaseToken.length > 8_192) {
                            return false
                        }
                        val v = verifier() ?: return false
                        // Base64.decode throws on malformed input; the catch below turns that into
                        // false.
                        val sig = Base64.decode(signatureB64, Base64.DEFAULT)
                        v.verify(
                            data = signedData,
                            signature = sig,
                            packageName = ctx.packageName,
                            purchaseToken = purchaseToken,
                        )
                    } catch (_: Exception) {
                        false
                    }
                },
            )
        }
}
