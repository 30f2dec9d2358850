/*
 * Gives activities, fragments and dialogs one pager setup: setupPager attaches the adapter from
 * createAdapter, links the tabs, decorates them and selects the first page. Pages live in five
 * index-aligned lists (pages, titles, icon ids, layout ids and descriptions) that addPage fills
 * together and decorateTabs reads by tab position. Pages added before setup only change the lists;
 * after setup each addition notifies the adapter and decorates the tabs again. currentPosition
 * follows the pager through onPageSelected and goes into the saved state.
 */
package com.dorderio.core.base

import android.os.Bundle
import android.util.SparseArray
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.findToolbarActivity
import com.dorderio.core.util.isViewCreated
import com.google.android.material.tabs.TabLayout

/**
 * Bundle key under which saveState writes the page and restoreFirstPage reads it.
 */
private const val POSITION = "pager_position"

/**
 * A page of a pager. It creates the screen fragment shown for it, again whenever the pager needs
 * the page after dropping its fragment.
 */
fun interface PagerPage {
    fun createFragment(): ScreenFragment
}

/**
 * Paged screens: an activity, a screen fragment or a dialog showing the screen fragments of its
 * pages in a ViewPager, with optional tabs. Activities and fragments name some members differently;
 * each name reads the other, so overriding either one is enough.
 */
interface PagerFeatures : ViewPager.OnPageChangeListener {
    /**
     * Here it is written by restoreFirstPage and onPageSelected; moving the pager does not set it
     * directly.
     */
    var currentPosition: Int
    val pages: MutableList<PagerPage>
    val count: Int
    val adapter: PagerAdapter
    val offscreenPageLimit: Int
    fun createAdapter(): PagerAdapter
    fun reload()
    fun onPageChanged(position: Int)

    val viewPager: ViewPager get() = pager
    val pager: ViewPager get() = viewPager
    val tabLayout: TabLayout? get() = tabs
    val tabs: TabLayout? get() = tabLayout
    val secondaryTabLayout: TabLayout? get() = externalTabs
    val externalTabs: TabLayout? get() = secondaryTabLayout
    val screenFragments: SparseArray<ScreenFragment> get() = fragments
    val fragments: SparseArray<ScreenFragment> get() = screenFragments
    val pageTitles: MutableList<String> get() = titles
    val titles: MutableList<String> get() = pageTitles
    val pageIconIds: MutableList<Int> get() = iconIds
    val iconIds: MutableList<Int> get() = pageIconIds
    val pageLayoutIds: MutableList<Int> get() = layoutIds
    val layoutIds: MutableList<Int> get() = pageLayoutIds
    /** Empty for a page without a description, never null. */
    @Suppress("UNCHECKED_CAST")
    val pageDescriptions: MutableList<String?> get() = contentDescriptions as MutableList<String?>
    @Suppress("UNCHECKED_CAST")
    val contentDescriptions: MutableList<String> get() = pageDescriptions as MutableList<String>
    val hasTabs: Boolean get() = showTabs
    val showTabs: Boolean get() = hasTabs
    val smoothScroll: Boolean get() = scrollable
    val scrollable: Boolean get() = smoothScroll
    /** The page shown first when neither saved state nor the caller names one. */
    val tabIndex: Int get() = firstPage
    val firstPage: Int get() = tabIndex
    val toolbarActivity: ToolbarActivity? get() = toolbar ?: fragment?.findToolbarActivity()
    val toolbar: ToolbarActivity? get() = toolbarActivity
    val fixedTabs: Boolean get() = false
    val isFixedTabs: Boolean get() = fixedTabs

    /** The fragment holding the pager, null in an activity. */
    val fragment: Fragment? get() = null
    /**
     * Null when no fragment is stored for the current position.
     */
    val screenFragment: Fragment? get() = fragments[currentPosition]
    val pageCount: Int get() = count
    val isWrapContent: Boolean get() = false
    val openPagesInSeparateScreens: Boolean get() = false
    val tabsVisible: Boolean get() = false
    val hasSearch: Boolean get() = false
    val hidden: Boolean get() = false
    val ready: Boolean get() = false
    val locked: Boolean get() = false
    fun isBusy(): Boolean = false
    fun canClose(): Boolean = true
    fun navigateBack(andClear: Boolean): Boolean = false
    fun setPullToRefresh(pullToRefresh: () -> Boolean) {}
    fun onResume() {}
    fun onPause() {}
    fun updateLayout() {}
    fun updatePagerLayout() = updateLayout()

    /** The pager's adapter, null until setupPager; the pager view is not read before it exists. */
    private val attachedAdapter: PagerAdapter?
        get() = if (fragment?.isViewCreated ?: (toolbarActivity?.window?.peekDecorView() != null)) pager.adapter else null

    fun onViewCreated(savedInstanceState: Bundle?) = setupPager(savedInstanceState)

    /**
     * Attaches a new adapter and the tabs, then shows the first page (see restoreFirstPage).
     */
    fun setupPager(savedInstanceState: Bundle?, passedFirstPage: Int = -1) {
        pager.offscreenPageLimit = offscreenPageLimit
        pager.adapter = createAdapter()
        pager.addOnPageChangeListener(this)
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, which is why
        // decorateTabs runs only after it and again after each data change.
        listOfNotNull(tabs, externalTabs).forEach { it.setupWithViewPager(pager) }
        // Only the primary tabs follow showTabs; external tabs keep their own visibility.
        tabs?.isVisible = showTabs
        decorateTabs()
        // Runs last, because selecting a page needs the adapter attached.
        restoreFirstPage(savedInstanceState, passedFirstPage)
    }

    /**
     * Shows the saved page, else passedFirstPage unless it is -1, else firstPage.
     */
    fun restoreFirstPage(savedInstanceState: Bundle?, passedFirstPage: Int) {
        val saved = savedInstanceState?.getInt(POSITION, -1) ?: -1
        // For example, a saved 0 wins over everything, since only values above -1 count as saved.
        // With no state and passedFirstPage -1, it falls back to firstPage. The first page is
        // shown without animation.
        pager.setCurrentItem(if (saved > -1) saved else if (passedFirstPage > -1) passedFirstPage else firstPage, false)
        // Read back from the pager, which clamps the index: firstPage 5 with 3 pages leaves it on
        // page 2.
        currentPosition = pager.currentItem
    }

    fun saveState(outState: Bundle) = outState.putInt(POSITION, currentPosition)
    fun onSavePagerState(outState: Bundle) = saveState(outState)

    /**
     * Adds a page at position, or at the end when position is -1. Icons, tab layouts (0 for none)
     * and descriptions go to the tabs.
     */
    fun addPage(page: PagerPage, title: String, iconId: Int = 0, layoutId: Int = 0, contentDescription: String? = null, position: Int = -1) {
        // Any position outside 0..size appends: with 3 pages, -1 or 7 go to index 3, while 1
        // inserts before the old page 1 and shifts the rest.
        val at = if (position in 0..pages.size) position else pages.size
        pages.add(at, page)
        titles.add(at, title)
        iconIds.add(at, iconId)
        layoutIds.add(at, layoutId)
        pageDescriptions.add(at, contentDescription.orEmpty())
        // Before setupPager no adapter is attached, so only the lists change.
        updatePages(true, false)
    }

    fun addPage(page: PagerPage, titleId: Int, iconId: Int = 0, layoutId: Int = 0, contentDescription: String? = null, position: Int = -1) =
        addPage(page, (fragment?.requireContext() ?: toolbarActivity!!).getString(titleId), iconId, layoutId, contentDescription, position)

    /**
     * Tells a set-up pager and its tabs that the pages were invalidated. manualRefresh is true when
     * the user asked for it.
     */
    fun updatePages(invalidated: Boolean, manualRefresh: Boolean) {
        // Does nothing when invalidated is false or the pager is not set up yet.
        if (invalidated) attachedAdapter?.run { notifyDataSetChanged(); decorateTabs() }
    }

    fun refresh() = updatePages(true, true)

    private fun decorateTabs() = listOfNotNull(tabs, externalTabs).forEach {
        // Bounded by both counts, so no list is read past its pages: 4 tabs and 3 pages decorate
        // tabs 0 to 2.
        for (i in 0 until minOf(it.tabCount, count)) it.getTabAt(i)!!.apply {
            // An icon or layout id of 0 leaves the tab's default.
            if (iconIds[i] != 0) setIcon(iconIds[i])
            if (layoutIds[i] != 0) setCustomView(layoutIds[i])
            // Empty descriptions leave the tab's own description.
            if (!pageDescriptions[i].isNullOrEmpty()) contentDescription = pageDescriptions[i]
        }
    }

    /**
     * -1 when the page was not added; matching uses equals.
     */
    fun positionOf(page: PagerPage): Int = pages.indexOf(page)
    fun pageAt(position: Int): PagerPage? = pages.getOrNull(position)

    /**
     * The pager clamps the target, so next on the last page and previous on the first stay put.
     */
    fun next() = goToPage(currentPosition + 1, smoothScroll)
    fun previous() = goToPage(currentPosition - 1, smoothScroll)
    fun goToPage(position: Int, smoothScroll: Boolean) = selectPage(position, smoothScroll)
    fun goToPage(page: PagerPage, smoothScroll: Boolean) = showPage(page, smoothScroll)
    /**
     * currentPosition changes later, through onPageSelected, not here.
     */
    fun selectPage(page: Int, smoothScroll: Boolean) = pager.setCurrentItem(page, smoothScroll)
    fun showPage(page: PagerPage) = showPage(page, false)

    /** Does nothing for a page that was not added. */
    fun showPage(page: PagerPage, smoothScroll: Boolean) {
        positionOf(page).takeIf { it > -1 }?.let { goToPage(it, smoothScroll) }
    }

    override fun onPageSelected(position: Int) {
        // Updated before onPageChanged, so the hook and screenFragment see the new page.
        currentPosition = position
        onPageChanged(position)
    }
}
