/*
 * Hosts a full-screen pager whose pages are child ScreenFragments, kept in fragments by position,
 * with paging behaviour from the PagerFeatures defaults. Screen events such as visibility, app bar
 * offset, display and readiness are passed on to the child pages, mostly only to the one at
 * currentPosition. A page chosen before the view exists is kept in pendingIndex or pendingPage and
 * applied in onResume after the pager's next global layout.
 */
package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import androidx.core.util.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.PagerFeatures
import com.dorderio.core.base.PagerPage
import com.dorderio.core.util.LazyViewById
import com.dorderio.core.util.isViewCreated
import com.dorderio.core.util.onGlobalLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

abstract class PagerScreenFragment : ScreenFragment(), PagerFeatures {
    override var toolbar: ToolbarActivity? = null
    override var pageCount = 0
    override var currentPosition = 0
    override var firstPage = 0
    override var scrollable = false
    override var ready: Boolean = false
    override var hidden = false
    override var locked = false

    /** Page to show once the view is ready */
    var pendingPage: PagerPage? = null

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

    override val showToolbarElevation: Boolean
        get() = false

    override val hasChildScreens: Boolean
        get() = true

    override val layoutId: Int
        get() = if (!showTabs) R.layout.fragment_pager
        else if (fixedTabs) R.layout.fragment_tab_pager_fixed
        else R.layout.fragment_tab_pager

    override fun createAdapter(): PagerAdapter = PagesAdapter(this)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateLayout()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super<PagerFeatures>.onViewCreated(savedInstanceState)
    }

    override fun onVisibleToUser(isVisibleToUser: Boolean) {
        // Only the child at currentPosition hears about the visibility change; other cached pages
        // keep their previous hint.
        fragments[currentPosition]?.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser && !hidden && isWrapContent)
            runWhenVisible { parentPager?.offscreenPageLimit == 0 }
    }

    /**
     * The screen counts as ready when either it or its current child page is ready. A missing
     * child counts as not ready.
     */
    override fun isReadyForDisplay(): Boolean =
            super.isReadyForDisplay() || fragments[currentPosition]?.isReadyForDisplay() == true

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every cached child gets the offset, not just the current one, so pages that are off
        // screen still follow the app bar.
        fragments.forEach { _, fragment ->
            fragment.onOffsetChanged(appBarLayout, verticalOffset)
        }
    }

    override fun onPageDisplayed() {
        super.onPageDisplayed()

        // The current child is told it is displayed only when this screen has no containerScreen;
        // otherwise nothing is forwarded.
        if (containerScreen == null)
            fragments[currentPosition]?.onPageDisplayed()
    }

    /**
     * The screen may close if either side allows it. The PagerFeatures check runs only when the
     * ScreenFragment check returns false.
     */
    override fun canClose(): Boolean =
            super<ScreenFragment>.canClose() || super<PagerFeatures>.canClose()

    override fun onResume() {
        super<ScreenFragment>.onResume()

        // skipResume skips both the pager resume and the pending-page step, so a pending request
        // waits for a later resume.
        if (skipResume)
            return

        super<PagerFeatures>.onResume()

        if (pendingIndex > -1 || pendingPage != null)
            // The jump waits for layout so that the pager has its pages. pendingIndex takes
            // precedence, and pendingPage is used only when no index is pending. Each value is
            // cleared after use so that it is applied only once.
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
        // The pager part pauses before the screen part, which reverses the order used in onResume.
        super<PagerFeatures>.onPause()

        super<ScreenFragment>.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }

    override fun reload() {
        refresh()
    }

    override fun selectPage(page: Int, smoothScroll: Boolean) {
        if (isViewCreated)
            super.selectPage(page, smoothScroll)
        else
            pendingIndex = page
    }

    override fun showPage(page: PagerPage, smoothScroll: Boolean) {
        // Without a view the page is stored, and only the latest call made before onResume is
        // kept.
        if (isViewCreated)
            super.showPage(page, smoothScroll)
        else
            pendingPage = page
    }

    override fun restoreFirstPage(savedInstanceState: Bundle?, passedFirstPage: Int) {
        // passedFirstPage is ignored; first_page is read from the arguments, defaulting to -1 when
        // it is absent.
        super.restoreFirstPage(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun onPageChanged(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

}
