/*
 * Adapts a PagerFeatures owner to a pager. The count, the titles and new page fragments come from
 * the owner, and each live page is kept in owner.fragments under its position. The current page
 * gets onShown once each time it changes.
 */
@file:Suppress("DEPRECATION")

package com.dorderio.core.fragment

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dorderio.core.base.PagerFeatures

/**
 * Shows the owner's pages: each page's screen fragment, created by its PagerPage, is in the
 * owner's fragments while it exists, and is told when it becomes the page shown. A fragment owner
 * holds the pages as child fragments, an activity in its own fragment manager.
 */
open class PagesAdapter(private val owner: PagerFeatures) : FragmentStatePagerAdapter(
    owner.fragment?.childFragmentManager ?: owner.toolbarActivity!!.supportFragmentManager
) {
    /**
     * finishUpdate compares these two by identity, so onShown runs once per change.
     */
    private var primary: ScreenFragment? = null
    private var shown: ScreenFragment? = null

    override fun getCount() = owner.count

    override fun getItem(position: Int): Fragment = owner.pages[position].createFragment()

    override fun getPageTitle(position: Int) = owner.titles.getOrNull(position)

    /**
     * The cast requires every page fragment to be a ScreenFragment. The base class may return a
     * fragment it already holds for the position, so registering here covers both new and kept
     * fragments.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { owner.fragments.put(position, it as ScreenFragment) }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        owner.fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        primary = item as ScreenFragment
    }

    /**
     * The new current page is told only here, once the pager has added its fragment.
     */
    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        // Example: moving from page 0 to page 1 makes primary page 1 while shown is still page 0,
        // so page 1 gets onShown. Later calls with the same primary do nothing.
        if (primary !== shown) primary.also { shown = it }?.onShown()
    }
}

typealias PagerAdapterImpl = PagesAdapter
