package com.dorderio.app.model

/**
 * How the user pays for a subscription.
 */
enum class PaymentMethod { GOOGLE_PLAY, CARD }
