/*
 * Optionally refreshes the currency code and fetches prices for the plan from the payment
 * repository. It then updates prices on the iab object, even when both options are off, and runs
 * the optional follow-up.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

class SetPaymentMethodAndFetch(
    private val updateCurrencyCode: Boolean,
    private val iab: SubscriptionIab,
    private val fetchPrices: Boolean,
    private val plan: String,
    private val andDo: (() -> Unit)?
) {
    suspend operator fun invoke() {
        if (updateCurrencyCode)
            iab.updateCurrencyCode()
        if (fetchPrices)
            Dorderio.paymentRepository().fetchPrices(plan)
        iab.updatePrices()
        andDo?.invoke()
    }
}
