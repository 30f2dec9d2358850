// Stand-in for Firebase Remote Config (not served by any registry): only what the app calls.
package com.google.firebase.remoteconfig

import java.util.Properties

/**
 * Fetches its values from remote_config.properties beside this file, unless [offline], and records the outcome.
 */
class FirebaseRemoteConfig {

    class Info(var lastFetchStatus: Int = LAST_FETCH_STATUS_NO_FETCH_YET)

    val info = Info()

    private val values = Properties()

    /**
     * True while the config server cannot be reached.
     */
    var offline = false

    /**
     * True when values were fetched and activated.
     */
    fun fetchAndActivate(): Boolean {
        // This stub returns the outcome synchronously, unlike Firebase, whose fetchAndActivate
        // returns a Task that completes asynchronously.
        val fetched = !offline && javaClass.getResourceAsStream("remote_config.properties")?.use(values::load) != null
        info.lastFetchStatus = if (fetched) LAST_FETCH_STATUS_SUCCESS else LAST_FETCH_STATUS_FAILURE
        return fetched
    }

    companion object {
        const val LAST_FETCH_STATUS_SUCCESS = -1
        const val LAST_FETCH_STATUS_NO_FETCH_YET = 0
        const val LAST_FETCH_STATUS_FAILURE = 1

        val instance = FirebaseRemoteConfig()
    }
}
