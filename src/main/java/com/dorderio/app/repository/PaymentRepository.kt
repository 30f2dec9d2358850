/*
 * Each fetchPrices replaces the whole price map, so only the last requested plan's prices stay
 * readable.
 */
package com.dorderio.app.repository

import com.dorderio.server.AppServer
import java.math.BigDecimal

/**
 * The prices of the last plan fetched from the server, keyed by currency code.
 */
class PaymentRepository(private val server: AppServer) {

    var prices = emptyMap<String, BigDecimal>()
        private set

    fun fetchPrices(plan: String) {
        prices = server.prices(plan)
    }
}
