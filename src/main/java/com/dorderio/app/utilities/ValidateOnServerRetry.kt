/*
 * Holds a setup intent and product so that the same server validation can be run again by invoking
 * this object.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent

class ValidateOnServerRetry(private val iab: SubscriptionIab, private val setupIntent: SetupIntent, private val product: String) {
    suspend operator fun invoke() {
        iab.validateOnServer(setupIntent, product)
    }
}
