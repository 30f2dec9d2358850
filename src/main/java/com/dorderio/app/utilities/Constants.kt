/*
 * Holds postcode regexes keyed by country code, built on first access.
 */
package com.dorderio.app.utilities

import java.util.Locale

object Constants {

    val POSTCODE_FORMAT_BY_COUNTRY by lazy {
        // US pattern is five digits, optional hyphen, optional four more digits.
        mapOf(
            Locale.US.country to "[0-9]{5}-?([0-9]{4})?".toRegex()
        )
    }
}
