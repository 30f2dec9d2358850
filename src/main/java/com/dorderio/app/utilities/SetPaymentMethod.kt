/*
 * Refreshes the currency code before selecting the given payment method, then runs the optional
 * follow-up unless it is null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

class SetPaymentMethod(
    private val iab: SubscriptionIab,
    private val paymentMethod: PaymentMethod,
    private val andDo: (() -> Unit)?
) {
    suspend operator fun invoke() {
        iab.updateCurrencyCode()
        iab.selectPaymentMethod(paymentMethod)
        andDo?.invoke()
    }
}
