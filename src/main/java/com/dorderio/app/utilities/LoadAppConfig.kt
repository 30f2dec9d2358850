/*
 * Loads the app config from the repository and returns its success flag.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

class LoadAppConfig {
    suspend operator fun invoke(): Boolean = Dorderio.configRepository().loadConfig()
}
