/*
 * Creates the single server connection and both repositories when the process starts and shares
 * them through companion members. The lateinit fields throw if read before onCreate has run, so
 * nothing may use them earlier.
 */
package com.dorderio.app

import android.app.Application
import com.dorderio.app.repository.ConfigRepository
import com.dorderio.app.repository.PaymentRepository
import com.dorderio.server.AppServer

/**
 * The application: it connects to the server and creates the repositories the app's steps use.
 */
class Dorderio : Application() {

    override fun onCreate() {
        super.onCreate()
        server = AppServer()
        configs = ConfigRepository(server)
        payments = PaymentRepository(server)
    }

    companion object {
        lateinit var server: AppServer
            private set
        private lateinit var configs: ConfigRepository
        private lateinit var payments: PaymentRepository

        fun configRepository() = configs

        fun paymentRepository() = payments
    }
}
