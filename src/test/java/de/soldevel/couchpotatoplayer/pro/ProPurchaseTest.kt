/*
 * Checks that a Pro purchase record passes only when it is signed with the matching RSA key and
 * names this app's package, the lifetime product, the expected token and purchaseState 0. One test
 * feeds a test key pair straight to ProPurchaseVerifier. The other starts MainActivity under
 * Robolectric and shows that the app's own module reports no key and rejects even a correctly
 * signed record.
 */
package de.soldevel.couchpotatoplayer.pro

import com.facebook.react.bridge.ReactContext
import de.soldevel.couchpotatoplayer.MainActivity
import de.soldevel.couchpotatoplayer.MainApplication
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProPurchaseTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh pair.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val verifier = ProPurchaseVerifier(keys.public.encoded)

    /**
     * The verifier accepts the token under either field name, purchaseToken or token.
     */
    private fun purchase(
        packageName: String = "de.soldevel.couchpotatoplayer",
        productId: String = "cpp_pro_lifetime",
        tokenField: String = "purchaseToken",
        state: Int = 0,
    ) = """{"packageName":"$packageName","productId":"$productId","$tokenField":"tok","purchaseState":$state}"""

    private fun sign(data: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(data.toByteArray())
        sign()
    }

    /**
     * The signature defaults to one over the same data, so each case changes a single thing.
     */
    private fun verify(data: String, signature: ByteArray = sign(data), token: String = "tok") =
        verifier.verify(data, signature, "de.soldevel.couchpotatoplayer", token)

    @Test
    fun theAppHasNoKeySoNothingPassesTheCheck() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide
        assertEquals(false, js.expoConstants("CPPProPurchaseVerification")["isConfigured"])
        val data = purchase()
        val signature = android.util.Base64.encodeToString(sign(data), android.util.Base64.NO_WRAP)
        assertEquals(false, js.callExpo("CPPProPurchaseVerification", "verifyPurchase", data, signature, "tok"))
    }

    @Test
    fun acceptsOnlyACompletedSignedPurchaseOfTheProProduct() {
        assertTrue(verify(purchase()))
        assertTrue(verify(purchase(tokenField = "token")))
        // The signature covers state 1 but the data says state 0, so the bytes no longer match.
        assertFalse(verify(purchase(), signature = sign(purchase(state = 1))))
        assertFalse(verify(purchase(packageName = "other.app")))
        assertFalse(verify(purchase(productId = "cpp_pro_monthly")))
        assertFalse(verify(purchase(), token = "other"))
        assertFalse(verify(purchase(state = 4)))
    }
}
