/*
 * A list screen whose rows are brand kit item names. While its view is started, it collects the
 * app-wide event flow and passes every brand kit item found there, with the entity, to
 * handleBrandKitItem, which by default adds it to the list.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BrandKitItem
import com.dorderio.app.model.BusEvent
import com.dorderio.core.fragment.RecyclerDialogFragment

/**
 * Lists the brand kit elements placed in an entity's placeholders. While the list is shown, brand
 * kit items posted on the bus are handled for the entity.
 */
abstract class BrandKitElementsWithPlaceholders<E> : RecyclerDialogFragment<BrandKitItem>() {
    abstract val entity: E

    /**
     * Places the item in the entity and shows it at the head of the list.
     */
    open suspend fun handleBrandKitItem(item: BrandKitItem, entity: E) = add(item)

    /**
     * Returns a copy of the current items, so a reload that clears items before adding the loaded
     * ones keeps what was already added.
     */
    override suspend fun loadItems() = items.toList()

    override fun itemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1

    override fun createViewHolder(v: View, viewType: Int): BaseViewHolder =
        if (viewType == emptyViewType()) super.createViewHolder(v, viewType) else ElementHolder(v)

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        // Collection lives in the view's lifecycle scope: it is suspended below STARTED and ends
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted { BusEvent.posted.collect { onEventMainThread(it) } }
    }

    inner class ElementHolder(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: BrandKitItem) {
            (itemView as TextView).text = item.name
        }
    }
}

// Passes a brand kit item carried by the event on to the placeholders screen
suspend fun BrandKitElementsWithPlaceholders<*>.onEventMainThread(event: BusEvent) {
    // Safe cast yields null for any other payload, so such events are ignored.
    val item = event.data as? BrandKitItem

    if (item != null)
        handleBrandKitItem(item, entity)
}
