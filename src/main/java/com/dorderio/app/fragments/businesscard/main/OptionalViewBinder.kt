/*
 * Searches holder.itemView for the id on each call and returns null, not an exception, when no
 * view has that id.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionalViewBinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View? {
    override fun invoke() = holder.itemView.findViewById<View?>(id)
}
