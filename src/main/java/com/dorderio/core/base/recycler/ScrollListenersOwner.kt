/*
 * Lets a holder rebuild its scroll listeners when asked, with no arguments.
 */
package com.dorderio.core.base.recycler

/**
 * Owns scroll listeners that must be built again, for example after its list was replaced.
 */
interface ScrollListenersOwner {
    fun recreateScrollListeners()
}
