/*
 * Decides whether to run a caller-supplied action from the subscription state held by the iab
 * object. When checking is requested, it first applies the user state. It then runs the action for
 * a cancelled, held or retainable subscription, or when locked. Otherwise it reports already
 * unlocked, or no connection when offline.
 */
package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DebugLog

class IfNotUnlocked(private val iab: SubscriptionIab, private val action: () -> Unit) {
    suspend operator fun invoke(showConnectionErrorIfNoInternet: Boolean) {
        if (showConnectionErrorIfNoInternet)
            iab.applyUserState(userState())

        // When the flag is false, every unlocked branch is skipped, so only the offline check and
        // the locked fallback can match.
        val safeToCheck = showConnectionErrorIfNoInternet && iab.isUnlocked()

        when {
            // Branches are tried in order, so cancelled subscriptions win over held ones, and
            // retention is considered only when both lists are empty.
            safeToCheck && iab.cancelledSubscriptions().isNotEmpty() -> {
                DebugLog.d(iab.logTag(), " check subscription cancelled, executing action")
                action.invoke()
            }
            safeToCheck && iab.subscriptionsOnHold().isNotEmpty() -> {
                DebugLog.d(iab.logTag(), " check account hold, executing action")
                action.invoke()
            }
            safeToCheck && iab.canRetainSubscriber() && iab.retentionOffer() == null -> {
                DebugLog.d(iab.logTag(), " check retaining subscriber, executing action")
                action()
            }
            // The action is not run on this path, so the progress dialog is hidden here.
            safeToCheck -> {
                DebugLog.d(iab.logTag(), " check already unlocked, cancelling action")
                iab.activity().hideProgressDialog()
                iab.onAlreadyUnlocked(true)
            }
            iab.activity().isOffline() -> {
                DebugLog.d(iab.logTag(), " check no connection, cancelling action")
                iab.onNoConnection()
            }
            else -> {
                DebugLog.d(iab.logTag(), " check locked, executing action")
                action.invoke()
            }
        }
    }
}
