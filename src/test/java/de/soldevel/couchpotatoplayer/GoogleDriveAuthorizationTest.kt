/*
 * Exercises the CPPGoogleDriveAuth module through jsSide and answers the consent screen by hand.
 * The module starts an intent sender, and the test feeds the user's answer back through
 * onActivityResult with the request code it recorded. call idles the main looper after every call,
 * so promise results have settled before the asserts. connect runs an interactive authorize,
 * grants the scope held in drive, and returns the token.
 */
package de.soldevel.couchpotatoplayer

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.google.android.gms.auth.api.identity.ConsentScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleDriveAuthorizationTest {
    private val drive = "https://www.googleapis.com/auth/drive.appdata"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The returned handle reports settled, value and code for the promise as they stand after
     * idling.
     */
    private fun call(method: String, vararg args: Any?) = js.call("CPPGoogleDriveAuth", method, *args).also { idle() }

    /** The request code of the consent screen the module started last. */
    private fun consent() = shadowOf(activity).lastIntentSenderRequest.requestCode

    /** The user's answer on the consent screen comes back as the activity's result. */
    private fun answer(code: Int, result: Int, data: Intent?) {
        activity.onActivityResult(code, result, data)
        idle()
    }

    private fun connect(): String {
        val interactive = call("authorize", true)
        // Without prior consent, an interactive authorize stays pending until the consent answer
        // arrives.
        assertFalse(interactive.settled)
        answer(consent(), RESULT_OK, ConsentScreen.grant(drive))
        return interactive.value as String
    }

    @Test
    fun consentGrantedThenSilentAuthorizeAndClearToken() {
        val token = connect()
        // Once consent exists, a silent authorize resolves with the same token.
        assertEquals(token, call("authorize", false).value)
        assertTrue(call("clearToken", token).settled)
        val fresh = call("authorize", false).value as String
        // Clearing the token makes the next silent call resolve with a different one.
        assertNotEquals(token, fresh)
        // Consent stays: an interactive call resolves without a consent screen.
        assertEquals(fresh, call("authorize", true).value)
    }

    @Test
    fun silentCallsNeedConsentAndRespectDisconnect() {
        // A silent call never shows a consent screen, so without consent it rejects with
        // E_GOOGLE_AUTH_REQUIRED.
        assertEquals("E_GOOGLE_AUTH_REQUIRED", call("authorize", false).code)
        connect()
        assertTrue(call("disconnect").settled)
        // disconnect withdraws consent, so silent calls need an interactive grant again.
        assertEquals("E_GOOGLE_AUTH_REQUIRED", call("authorize", false).code)
        // The casts fail the test if either call rejects instead of resolving with a token.
        call("authorize", true).value as String
        call("authorize", false).value as String
    }

    @Test
    fun cancelledOrDeniedConsentRejects() {
        val cancelled = call("authorize", true)
        // Three ways to refuse: a cancel from the consent screen, RESULT_CANCELED from the
        // activity, and a grant for a scope other than drive, which gives E_GOOGLE_SCOPE_DENIED
        // instead of a cancel.
        answer(consent(), RESULT_OK, ConsentScreen.cancel())
        assertEquals("E_GOOGLE_AUTH_CANCELLED", cancelled.code)
        val backedOut = call("authorize", true)
        answer(consent(), RESULT_CANCELED, null)
        assertEquals("E_GOOGLE_AUTH_CANCELLED", backedOut.code)
        val denied = call("authorize", true)
        answer(consent(), RESULT_OK, ConsentScreen.grant("https://www.googleapis.com/auth/drive.file"))
        assertEquals("E_GOOGLE_SCOPE_DENIED", denied.code)
    }

    @Test
    fun oneRequestAtATimeAndOnlyItsOwnResult() {
        val first = call("authorize", true)
        // A second interactive call while one is pending rejects at once with E_GOOGLE_AUTH_BUSY.
        assertEquals("E_GOOGLE_AUTH_BUSY", call("authorize", true).code)
        val code = consent()
        // An answer carrying another request code is ignored, and the first request stays pending.
        answer(code + 1, RESULT_OK, ConsentScreen.grant(drive))
        assertFalse(first.settled)
        // disconnect also cancels a pending interactive request.
        call("disconnect")
        assertEquals("E_GOOGLE_AUTH_CANCELLED", first.code)
        // The cancelled request's late answer is ignored; the next request takes a new code.
        answer(code, RESULT_OK, ConsentScreen.grant(drive))
        val second = call("authorize", true)
        assertNotEquals(code, consent())
        // A second MainActivity is built while the request is pending. The request then rejects
        // with E_GOOGLE_AUTH_NO_ACTIVITY, and the answer sent to the first activity does not
        // change that.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        answer(consent(), RESULT_OK, ConsentScreen.grant(drive))
        assertEquals("E_GOOGLE_AUTH_NO_ACTIVITY", second.code)
    }
}
