package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitItem
import com.dorderio.app.model.BusEvent

// Passes a brand kit item carried by the event on to the placeholders screen
suspend fun BrandKitElementsWithPlaceholders<*>.onEventMainThread(event: BusEvent) {
    // Safe cast yields null for any other payload, so such events are ignored.
    val item = event.data as? BrandKitItem

    if (item != null)
        handleBrandKitItem(item, entity)
}
