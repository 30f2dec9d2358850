/*
 * An abstract toolbar activity that shows a ViewPager, optionally with a TabLayout, and hands most
 * pager behaviour to the default methods of PagerFeatures through qualified super calls. Page data
 * lives in five parallel lists (pages, titles, icons, layouts, descriptions), and count is taken
 * from pages alone. A SparseArray maps page positions to ScreenFragments, and it is read with
 * currentPosition for shown, back and app-bar offset events. Lifecycle hooks are layered: resume
 * runs the toolbar step then the pager step, pause runs them in reverse, and saving writes the
 * activity state before the pager state.
 */
package com.dorderio.core.activity

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.base.PagerFeatures
import com.dorderio.core.base.PagerPage
import com.dorderio.core.fragment.PagerAdapterImpl
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.dorderio.core.R

abstract class PagerActivity : ToolbarActivity(), PagerFeatures {
    override var tabIndex = 0
    private var currentFragment: Fragment? = null
    final override var currentPosition = 0
    final override var pendingPage = 0
    final override var smoothScroll = false
    final override var fixedTabs = false
    final override var tabsVisible = false
    final override var hasSearch = false
    /**
     * Keyed by page position; get returns null for a position with no fragment, so the lookups
     * below use safe calls.
     */
    final override val screenFragments = SparseArray<ScreenFragment>()

    /**
     * Resolved once on first access, with no locking, so it must first be read after a layout
     * containing R.id.vp has been set.
     */
    override val viewPager: ViewPager by lazy(LazyThreadSafetyMode.NONE) { findViewById<ViewPager>(R.id.vp) }
    /**
     * The safe cast gives null when the layout has no R.id.tl view or it is not a TabLayout, which
     * lets the tabless layout share this code.
     */
    override val tabLayout: TabLayout? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View?>(R.id.tl) as? TabLayout }

    final override val pages = mutableListOf<PagerPage>()
    final override val pageTitles = mutableListOf<String>()
    final override val pageIconIds = mutableListOf<Int>()
    final override val pageLayoutIds = mutableListOf<Int>()
    final override val pageDescriptions = mutableListOf<String?>()

    /**
     * The not-null assertion throws if this is read before the pager has an adapter.
     */
    override val adapter: PagerAdapter get() = viewPager.adapter!!

    @CallSuper
    override fun initializeView(savedInstanceState: Bundle?) {
        // Runs only when hasTabs is true, so with the default of false the tab layout is left
        // untouched.
        if (hasTabs) tabLayout?.elevation = 0f
        setupPager(savedInstanceState)
    }

    override fun onResume() {
        // Toolbar work runs before pager work here, and onPause reverses that order so teardown
        // mirrors setup.
        super<ToolbarActivity>.onResume()
        super<PagerFeatures>.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        onSavePagerState(outState)
    }

    override val count get() = pages.size

    override fun createAdapter(): PagerAdapter = PagerAdapterImpl(this)

    override val offscreenPageLimit: Int get() = 1
    override val hasTabs: Boolean get() = false
    /**
     * Example: hasTabs false gives activity_pager whatever isFixedTabs is; hasTabs true with
     * isFixedTabs true gives activity_tab_pager_fixed, otherwise activity_tab_pager.
     */
    override val layoutResourceId get() =
        if (!hasTabs) {
            R.layout.activity_pager
        } else if (isFixedTabs) {
            R.layout.activity_tab_pager_fixed
        } else {
            R.layout.activity_tab_pager
        }

    @CallSuper
    override fun updatePages(invalidated: Boolean, manualRefresh: Boolean) {
        super<PagerFeatures>.updatePages(invalidated, manualRefresh)
    }

    final override fun addPage(
        page: PagerPage,
        title: String,
        iconId: Int,
        layoutId: Int,
        contentDescription: String?,
        position: Int
    ) {
        super<PagerFeatures>.addPage(page, title, iconId, layoutId, contentDescription, position)
    }

    final override fun addPage(
        page: PagerPage,
        titleId: Int,
        iconId: Int,
        layoutId: Int,
        contentDescription: String?,
        position: Int
    ) {
        super<PagerFeatures>.addPage(page, titleId, iconId, layoutId, contentDescription, position)
    }

    final override fun positionOf(page: PagerPage): Int = super<PagerFeatures>.positionOf(page)

    final override fun pageAt(position: Int): PagerPage? = super<PagerFeatures>.pageAt(position)

    override fun onPause() {
        super<PagerFeatures>.onPause()
        super<ToolbarActivity>.onPause()
    }

    override fun onPageSelected(position: Int) {
        super<PagerFeatures>.onPageSelected(position)
    }

    /**
     * The first page is always taken from the launching intent.
     */
    final override fun setupPager(savedInstanceState: Bundle?, passedFirstPage: Int) {
        super<PagerFeatures>.setupPager(savedInstanceState, intent.getIntExtra("first_page", -1))
    }

    final override val screenFragment: Fragment? get() = currentFragment

    override fun refresh() {
        super<PagerFeatures>.refresh()
    }

    override fun reload() {
        // Reload has no separate path and does the same work as refresh.
        refresh()
    }

    override fun next() = super<PagerFeatures>.next()

    override fun previous() = super<PagerFeatures>.previous()

    override fun goToPage(position: Int, smoothScroll: Boolean) {
        super<PagerFeatures>.goToPage(position, smoothScroll)
    }

    final override fun goToPage(page: PagerPage, smoothScroll: Boolean) {
        super<PagerFeatures>.goToPage(page, smoothScroll)
    }

    final override val toolbarActivity: ToolbarActivity get() = this

    /**
     * Reports busy when either the toolbar side or the pager side is busy.
     */
    override fun isBusy() = super<ToolbarActivity>.isBusy() || super<PagerFeatures>.isBusy()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The pager layout is recomputed after the superclass has applied the new configuration.
        updatePagerLayout()
    }

    override val openPagesInSeparateScreens: Boolean
        get() = false

    override val secondaryTabLayout: TabLayout?
        get() = null

    override fun onPageChanged(position: Int) {}

    override fun onScreenShown() {
        super.onScreenShown()
        // The current page's fragment is told it is shown only when no overlay screen covers it.
        if (overlayScreen == null) screenFragments.get(currentPosition)?.onShown()
    }

    override fun handleBackPress(): Boolean =
        super.handleBackPress() || screenFragments.get(currentPosition)?.onBackPressed() == true

    override fun navigateBack(andClear: Boolean): Boolean = super<PagerFeatures>.navigateBack(andClear)

    override fun setPullToRefresh(pullToRefresh: () -> Boolean) {
        super<PagerFeatures>.setPullToRefresh(pullToRefresh)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every stored fragment gets the offset, not just the current one, so off-screen pages
        // stay in step with the app bar.
        for (i in 0 until screenFragments.size())
            screenFragments.valueAt(i).onOffsetChanged(appBarLayout, verticalOffset)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
