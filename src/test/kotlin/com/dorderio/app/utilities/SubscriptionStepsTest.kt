/*
 * Runs the subscription steps against a toolbar activity and one SubscriptionIab shared by each
 * test's steps. The gate runs its action, counted in ran, only when the user's state does not
 * block it. Other tests expect configs to be marked loaded while offline, and the payment method
 * and currency to be set before a callback. Prices are expected to show in the region's currency,
 * and a setup intent to unlock only after server validation.
 */
package com.dorderio.app.utilities

import android.app.Dialog
import android.net.ConnectivityManager
import com.dorderio.app.Dorderio
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.server.UserState
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.stripe.android.model.SetupIntent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class PlainActivity : ToolbarActivity()

@RunWith(RobolectricTestRunner::class)
class SubscriptionStepsTest {

    /**
     * JUnit creates a new instance for each test method, so these fields are rebuilt and ran
     * starts at zero every time.
     */
    private val activity = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
    private val iab = SubscriptionIab(activity)
    private var ran = 0
    private val gate = IfNotUnlocked(iab) { ran++ }

    @Test
    fun unpaidUserPassesTheGate() = runBlocking {
        gate(true)
        assertEquals(1, ran)
    }

    @Test
    fun gateBranches() = runBlocking {
        // Each copy keeps pro active but adds one of cancelled, on hold or retainable. The test
        // expects the gate to run its action for all three.
        val paid = UserState(active = listOf("pro"))
        for (state in listOf(
            paid.copy(cancelled = listOf("pro")), paid.copy(onHold = listOf("pro")), paid.copy(retainable = true)
        )) {
            Dorderio.server.userState = state
            gate(true)
        }
        assertEquals(3, ran)

        // With a retention offer the action is expected not to run. Instead the progress dialog is
        // dismissed and cleared, and a toast says the user is already unlocked.
        Dorderio.server.userState = paid.copy(retainable = true, retentionOffer = "half price")
        activity.progressDialog = Dialog(activity).apply { show() }
        gate(true)
        assertEquals(3, ran)
        assertNull(activity.progressDialog)
        assertEquals("Already unlocked", ShadowToast.getTextOfLatestToast())

        // Unlock state is not read without a check: offline stops the action, online runs it.
        gate(false)
        assertEquals(4, ran)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        gate(false)
        assertEquals(4, ran)
        assertEquals("No connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eitherConfigMarksConfigLoaded() = runBlocking {
        // Remote config is taken offline so LoadConfigs must still mark configs loaded. The
        // finally block restores it even if the step throws.
        FirebaseRemoteConfig.instance.offline = true
        try {
            LoadConfigs(iab)()
        } finally {
            FirebaseRemoteConfig.instance.offline = false
        }
        assertTrue(iab.configLoaded)
        assertEquals("7", Dorderio.configRepository().config["trial_days"])
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun paymentMethodIsSetBeforeTheCallback() = runBlocking {
        SetPaymentMethod(iab, PaymentMethod.CARD) {
            assertEquals("GBP", iab.currencyCode)
            assertEquals(PaymentMethod.CARD, iab.paymentMethod)
            ran++
        }()
        assertEquals(1, ran)
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun pricesAreFetchedAndShownInTheCurrency() = runBlocking {
        SetPaymentMethodAndFetch(true, iab, true, "yearly") {
            assertEquals("£34.99", iab.price)
            ran++
        }()
        assertEquals(1, ran)
    }

    @Test
    fun setupIntentIsValidatedOnTheServer() = runBlocking {
        val intent = SetupIntent.fromJson(
            JSONObject("""{"id":"seti_1","object":"setup_intent","status":"succeeded","created":0,"livemode":false}""")
        )!!
        ShowStripePaymentSheet(iab, "pro")(intent)
        assertFalse(iab.isUnlocked())

        Dorderio.server.acceptSetupIntent("seti_1")
        ValidateOnServerRetry(iab, intent, "pro")()
        assertTrue(iab.isUnlocked())
    }
}
