/*
 * Each call runs findViewById on the holder's itemView, so the lookup repeats every time and fails
 * with NullPointerException when the id is absent.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderH(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke() = holder.itemView.findViewById<View>(id)!!
}
