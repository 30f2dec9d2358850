/*
 * Keeps one screen's view of the user's subscription: a UserState snapshot that the query methods
 * read, replaced by applyUserState or by a setup intent the server accepts, plus a price string
 * built from the payment repository. Pricing needs an order: the repository's prices must be
 * fetched and updateCurrencyCode called before updatePrices. Without a currency code, updatePrices
 * leaves price unchanged.
 */
package com.dorderio.app.utilities

import android.widget.Toast
import com.dorderio.app.Dorderio
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.server.UserState
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.stripe.android.model.SetupIntent
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The user's subscription on a screen: its state as the server last reported it, the payment method and the price
 * shown.
 */
class SubscriptionIab(private val activity: ToolbarActivity) {

    /**
     * A default state until applyUserState runs, so the queries report the default until then.
     */
    private var state = UserState()

    var configLoaded = false
        private set

    var currencyCode: String? = null
        private set

    var paymentMethod: PaymentMethod? = null
        private set

    /**
     * The price of the last fetched plan in [currencyCode], formatted for the user.
     */
    var price: String? = null
        private set

    fun activity() = activity

    fun logTag() = "SubscriptionIab"

    fun applyUserState(state: UserState) {
        this.state = state
    }

    /**
     * Unlocked while the state lists at least one active subscription.
     */
    fun isUnlocked() = state.active.isNotEmpty()

    fun cancelledSubscriptions() = state.cancelled

    fun subscriptionsOnHold() = state.onHold

    fun canRetainSubscriber() = state.retainable

    fun retentionOffer() = state.retentionOffer

    fun onAlreadyUnlocked(showMessage: Boolean) {
        if (showMessage) Toast.makeText(activity, R.string.already_unlocked, Toast.LENGTH_SHORT).show()
    }

    fun onNoConnection() = Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show()

    fun setConfigLoaded(loaded: Boolean) {
        configLoaded = loaded
    }

    /**
     * Takes the currency of the user's locale.
     */
    fun updateCurrencyCode() {
        currencyCode = Currency.getInstance(Locale.getDefault()).currencyCode
    }

    fun selectPaymentMethod(method: PaymentMethod) {
        paymentMethod = method
    }

    fun updatePrices() {
        val code = currencyCode ?: return
        val amount = Dorderio.paymentRepository().prices[code]
        // For example, a currency code of EUR and a stored price of 9.99 give 9.99 with the euro's
        // symbol, in the default locale's number format. A code missing from the map makes price
        // null.
        price = amount?.let {
            NumberFormat.getCurrencyInstance()
                .apply { currency = Currency.getInstance(code) }.format(it)
        }
    }

    /**
     * Sends the intent to the server for the product; an accepted one unlocks with the state the server then reports.
     */
    fun validateOnServer(intent: SetupIntent, product: String) {
        // When the server rejects the intent, the current state is kept.
        if (Dorderio.server.validateSetupIntent(intent.id, product)) applyUserState(userState())
    }
}

/**
 * The user's subscription state as the server reports it.
 */
fun userState() = Dorderio.server.userState

/**
 * True when the remote config was fetched and activated.
 */
fun fetchRemoteConfig() = Firebase.remoteConfig.fetchAndActivate()
