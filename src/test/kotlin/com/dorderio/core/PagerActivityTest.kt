/*
 * Drives PagerActivity subclasses through Robolectric. Pages are added in initializeView, and each
 * is a Page that counts onShown calls and stores offsets. launch builds the activity with an
 * optional first_page extra and drains the main looper before returning the controller. Tests
 * check tabs, the start page, navigation, offsets, back presses and recreation.
 */
package com.dorderio.core

import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.PagerPage
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A page that records what its pager tells it. */
class Page : ScreenFragment() {
    var shown = 0
    var offset = 0
    var handlesBack = false
    override val layoutId get() = R.layout.item_empty
    override fun onShown() { shown++ }
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) { offset = verticalOffset }
    override fun onBackPressed() = handlesBack
}

/**
 * These are shared page descriptors. goToPage and showPage also take these objects to find a page,
 * and the fragment tests reuse them.
 */
val pageA = PagerPage { Page() }
val pageB = PagerPage { Page() }
val pageC = PagerPage { Page() }

open class Pages : PagerActivity() {
    override val hasTabs get() = true
    override fun initializeView(savedInstanceState: Bundle?) {
        addPage(pageA, "One")
        addPage(pageC, R.string.search)
        // pageB is inserted at position 1, so the expected order is One, Two, Search even though
        // pageC was added second.
        addPage(pageB, "Two", position = 1)
        super.initializeView(savedInstanceState)
    }
}

class FixedPages : Pages() {
    /**
     * This is set in init, so it holds before any lifecycle callback runs. The test expects fixed
     * tabs here and scrollable tabs otherwise.
     */
    init { fixedTabs = true }
}

@RunWith(RobolectricTestRunner::class)
class PagerActivityTest {
    private fun <A : PagerActivity> launch(type: Class<A>, firstPage: Int? = null) =
        Robolectric.buildActivity(type, Intent().apply { firstPage?.let { putExtra("first_page", it) } }).setup()
            .also { shadowOf(getMainLooper()).idle() }

    private fun PagerActivity.page(position: Int) = screenFragments[position] as Page

    @Test
    fun addedPagesShowWithTheirTitlesInTabs() {
        val activity = launch(Pages::class.java).get()
        assertEquals(3, activity.viewPager.adapter!!.count)
        assertSame(activity.viewPager, activity.page(0).view!!.parent)
        val tabs = activity.tabLayout!!
        assertEquals(listOf("One", "Two", "Search"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.tabMode)
        assertEquals(TabLayout.MODE_FIXED, launch(FixedPages::class.java).get().tabLayout!!.tabMode)
    }

    @Test
    fun firstPageComesFromTheIntentElseIsTheFirst() {
        assertEquals(2, launch(Pages::class.java, 2).get().viewPager.currentItem)
        assertEquals(0, launch(Pages::class.java).get().currentPosition)
    }

    @Test
    fun navigationMovesThePager() {
        val activity = launch(Pages::class.java).get()
        activity.next()
        assertEquals(1, activity.viewPager.currentItem)
        activity.goToPage(pageC, false)
        assertEquals(2, activity.currentPosition)
        activity.previous()
        assertEquals(1, activity.viewPager.currentItem)
        activity.goToPage(0, false)
        assertEquals(0, activity.currentPosition)
    }

    @Test
    fun pagesAreToldWhenShownAndGetOffsetsAndBackPresses() {
        val activity = launch(Pages::class.java).get()
        // The first page is told once at launch. After next only page 1 gains a call, so page 0
        // stays at 1.
        assertEquals(1, activity.page(0).shown)
        activity.next()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(1, 1), listOf(activity.page(0).shown, activity.page(1).shown))
        activity.onOffsetChanged(activity.appBar, -7)
        // The offset is expected to reach every page, not only the current one.
        assertEquals(listOf(-7, -7, -7), (0..2).map { activity.page(it).offset })
        activity.page(1).handlesBack = true
        // Page 1 is current and consumes the back press, so the activity is expected not to
        // finish.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun currentPageSurvivesRecreation() {
        val controller = launch(Pages::class.java)
        controller.get().goToPage(2, false)
        val activity = controller.recreate().get()
        shadowOf(getMainLooper()).idle()
        assertEquals(2, activity.viewPager.currentItem)
        // The restored current page, a new instance after recreation, is expected to be told once
        // that it is shown.
        assertEquals(1, activity.page(2).shown)
    }
}
