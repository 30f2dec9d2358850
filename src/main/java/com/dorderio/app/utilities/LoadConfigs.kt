/*
 * Loads app config and remote config concurrently, and awaits both before marking config loaded.
 */
package com.dorderio.app.utilities

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LoadConfigs(private val iab: SubscriptionIab) {
    suspend operator fun invoke() = coroutineScope {
        val loadAppConfig = async { LoadAppConfig()() }
        val loadRemoteConfig = async { LoadRemoteConfig()() }

        val appConfigSuccess = loadAppConfig.await()
        val remoteConfigSuccess = loadRemoteConfig.await()

        // One success is enough to set the flag; if both fail, the flag is left unchanged.
        if (appConfigSuccess || remoteConfigSuccess)
            iab.setConfigLoaded(true)
    }
}
