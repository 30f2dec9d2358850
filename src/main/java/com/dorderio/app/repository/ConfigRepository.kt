/*
 * Keeps the server's last config; loadConfig replaces it, even with an empty map, then reports
 * whether it holds entries.
 */
package com.dorderio.app.repository

import com.dorderio.server.AppServer

/**
 * The app config as the server sent it.
 */
class ConfigRepository(private val server: AppServer) {

    var config = emptyMap<String, String>()
        private set

    /**
     * True when the server sent a config.
     */
    fun loadConfig(): Boolean {
        config = server.appConfig()
        return config.isNotEmpty()
    }
}
