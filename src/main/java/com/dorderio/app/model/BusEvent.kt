/*
 * Events share one flow with no replay, so only collectors active when post runs receive them.
 */
package com.dorderio.app.model

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * An app-wide event carrying any data; screens receive those posted while they are open.
 */
class BusEvent(val data: Any?) {
    companion object {
        val posted = MutableSharedFlow<BusEvent>(extraBufferCapacity = 64)

        fun post(data: Any?) = posted.tryEmit(BusEvent(data))
    }
}
