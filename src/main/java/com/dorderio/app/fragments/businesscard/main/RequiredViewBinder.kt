/*
 * Each call finds the view with the stored id in the holder's itemView and throws
 * NullPointerException when it is missing.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RequiredViewBinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke() = holder.itemView.findViewById<View>(id)!!
}
