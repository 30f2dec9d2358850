// Stand-in for the app's server (user subscription state, setup-intent validation, prices, app config), which cannot be had here.
package com.dorderio.server

import java.math.BigDecimal
import java.util.Properties

/**
 * Answers as the server does for an unpaid user (no subscription, no setup intent accepted) until a caller sets
 * otherwise. Config and prices come from server.properties beside this file.
 */
class AppServer {

    private val data = Properties().apply { AppServer::class.java.getResourceAsStream("server.properties")?.use(::load) }

    private val acceptedSetupIntents = mutableSetOf<String>()

    /**
     * The user's subscription state.
     */
    var userState = UserState()

    /**
     * Lets the setup intent with this id pass validation.
     */
    fun acceptSetupIntent(id: String) {
        acceptedSetupIntents += id
    }

    fun appConfig(): Map<String, String> = section("config.")

    /**
     * The plan's prices keyed by currency code.
     */
    fun prices(plan: String): Map<String, BigDecimal> = section("price.$plan.").mapValues { BigDecimal(it.value) }

    /**
     * True when the intent is accepted; the product is then subscribed.
     */
    fun validateSetupIntent(id: String?, product: String): Boolean {
        if (id !in acceptedSetupIntents) return false
        userState = userState.copy(active = userState.active + product)
        return true
    }

    private fun section(prefix: String) = data.stringPropertyNames().filter { it.startsWith(prefix) }
        .associate { it.removePrefix(prefix) to data.getProperty(it) }
}

/**
 * Products by subscription status, and whether a leaving subscriber may be kept with an offer.
 */
data class UserState(
    val active: List<String> = emptyList(),
    val cancelled: List<String> = emptyList(),
    val onHold: List<String> = emptyList(),
    val retainable: Boolean = false,
    val retentionOffer: String? = null
)
