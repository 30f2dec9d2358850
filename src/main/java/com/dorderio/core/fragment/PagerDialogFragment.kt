/*
 * Hosts a ViewPager of pages in a full-width dialog, taking paging behaviour from the
 * PagerFeatures default methods and the dialog lifecycle from DialogScreenFragment. A page chosen
 * before the view exists is kept in pendingIndex or pendingPage and applied in onResume after the
 * pager's next global layout. Resume and pause call both supertypes in mirrored order. Saved state
 * is written through saveState after the base class saves its own.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.PagerFeatures
import com.dorderio.core.base.PagerPage
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.util.LazyViewById
import com.dorderio.core.util.isViewCreated
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.setEdgeColor
import com.google.android.material.tabs.TabLayout

abstract class PagerDialogFragment : DialogScreenFragment(), PagerFeatures {
    override var pageCount = 0
    override var currentPosition = 0
    override var firstPage = 0
    override var scrollable = false
    override var ready: Boolean = false
    override var hidden = false
    override var locked = false

    /** Page to show once the view is ready */
    var pendingPage: PagerPage? = null

    override var toolbar: ToolbarActivity? = null

    override val pager: ViewPager by LazyViewById(this, R.id.vp)
    override val tabs: TabLayout? by LazyViewById(this, R.id.tl, true)

    override val fragments: SparseArray<ScreenFragment> = SparseArray()

    override val pages: MutableList<PagerPage> = mutableListOf()

    override val titles: MutableList<String> = mutableListOf()

    override val iconIds: MutableList<Int> = mutableListOf()

    override val layoutIds: MutableList<Int> = mutableListOf()

    override val contentDescriptions: MutableList<String> = mutableListOf()

    /** Page index to select once the view is ready */
    var pendingIndex = -1

    override val type get() = DialogScreenFragment.Type.NATIVE

    /**
     * The non-null assertion throws if this is read before an adapter has been set on the pager.
     */
    override val adapter: PagerAdapter
        get() = pager.adapter!!

    override val fragment: Fragment
        get() = this

    override val showTabs: Boolean
        get() = false

    override val offscreenPageLimit: Int
        get() = 1

    override val isWrapContent: Boolean
        get() = false

    override val externalTabs: TabLayout?
        get() = null

    override val count: Int
        get() = pages.size

    override val dialogLayoutId: Int
        get() = R.layout.fragment_wrap_content_pager

    override fun createAdapter(): PagerAdapter = PagesAdapter(this)

    override fun configureDialog(d: Dialog) {
        // The width fills the screen and the height follows the content, so the dialog grows and
        // shrinks with the pager layout.
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateLayout()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super<PagerFeatures>.onViewCreated(savedInstanceState)

        // The same background colour goes on the root view and the pager's edge colour, and flat
        // tabs keep the strip level with that background.
        val color = backgroundColor(this)
        view?.setBackgroundColor(color)
        setEdgeColor(pager, color)
        tabs?.elevation = 0f
    }

    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        // When the base class asks to ignore this resume, the pager resume and the pending-page
        // step are both skipped, so a pending request waits for a later resume.
        if (ignoreResume)
            return

        super<PagerFeatures>.onResume()

        if (pendingIndex > -1 || pendingPage != null)
            // The jump waits for layout so that the pager has measured its pages. An index wins
            // over a page: if both are set, only pendingIndex is applied and reset to -1. For
            // example, pendingIndex 2 selects item 2 with no animation.
            pager.onGlobalLayout(this) {
                if (pendingIndex > -1) {
                    pager.setCurrentItem(pendingIndex, false)
                    pendingIndex = -1
                } else {
                    pendingPage!!.let {
                        super.showPage(it)
                        pendingPage = null
                    }
                }
            }
    }

    override fun onPause() {
        // The pager part pauses before the dialog part, which reverses the order used in onResume.
        super<PagerFeatures>.onPause()

        super<DialogScreenFragment>.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }

    override fun reload() {
        refresh()
    }

    override fun selectPage(page: Int, smoothScroll: Boolean) {
        // Before the view exists there is no pager to move, so the index is kept for onResume, and
        // a later call overwrites an earlier one.
        if (isViewCreated)
            super.selectPage(page, smoothScroll)
        else
            pendingIndex = page
    }

    override fun showPage(page: PagerPage, smoothScroll: Boolean) {
        if (isViewCreated)
            super.showPage(page, smoothScroll)
        else
            pendingPage = page
    }

    override fun restoreFirstPage(savedInstanceState: Bundle?, passedFirstPage: Int) {
        // The passed first page is ignored. The arguments decide it instead, giving -1 when there
        // are no arguments or no first_page entry.
        super.restoreFirstPage(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun onPageChanged(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

}
