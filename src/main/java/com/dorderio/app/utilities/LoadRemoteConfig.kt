/*
 * Fetches remote config, then judges success by the last-fetch status that Firebase reports, not
 * by any result of the fetch call.
 */
package com.dorderio.app.utilities

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig

class LoadRemoteConfig {
    // true when the last remote config fetch succeeded
    suspend operator fun invoke(): Boolean {
        fetchRemoteConfig()
        return Firebase.remoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS
    }
}
