/*
 * Passes a Stripe setup intent, with the product fixed at construction, to the iab object for
 * server validation.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent

class ShowStripePaymentSheet(
    private val iab: SubscriptionIab,
    private val product: String
) {
    suspend operator fun invoke(intent: SetupIntent) {
        iab.validateOnServer(intent, product)
    }
}
