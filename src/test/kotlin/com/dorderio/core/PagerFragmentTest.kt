/*
 * Checks pager screens hosted in a fragment or a dialog, reusing the page descriptors from the
 * activity test. host adds a fragment to the activity's content with its arguments, commits it at
 * once and drains the looper. The tests expect correct tab titles and fixed mode, and a first_page
 * argument to choose the start page. Selections made before the view exists should apply when it
 * appears, and the dialog should fill the width and hide its tabs.
 */
package com.dorderio.core

import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.PagerDialogFragment
import com.dorderio.core.fragment.PagerScreenFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class ScreenPages : PagerScreenFragment() {
    override val showTabs get() = true
    override val fixedTabs get() = true
    /**
     * Pages are added after the base onCreate, so they exist before the view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPage(pageA, "One")
        addPage(pageB, "Two")
        addPage(pageC, "Three")
    }
}

class DialogPages : PagerDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPage(pageA, "One")
        addPage(pageB, "Two")
    }
}

@RunWith(RobolectricTestRunner::class)
class PagerFragmentTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun <F : Fragment> host(fragment: F, arguments: Bundle? = null) = fragment.also {
        it.arguments = arguments
        // commitNow takes the fragment through its lifecycle before host returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun screenShowsItsPagesInFixedTabsFromTheFirstPageArgument() {
        val screen = host(ScreenPages(), bundleOf("first_page" to 2))
        val tabs = screen.tabs!!
        assertEquals(listOf("One", "Two", "Three"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(TabLayout.MODE_FIXED, tabs.tabMode)
        assertEquals(2, screen.pager.currentItem)
        assertSame(screen.pager, screen.fragments[2].view!!.parent)
        assertEquals(0, host(ScreenPages()).currentPosition)
    }

    @Test
    fun selectionBeforeTheViewIsAppliedOnResumeIndexFirst() {
        // Both a page and an index are chosen before hosting. The test expects the index, 2, to
        // win over pageB at position 1.
        val both = ScreenPages().apply { showPage(pageB); selectPage(2, true) }
        assertEquals(2, host(both).pager.currentItem)
        val page = ScreenPages().apply { showPage(pageB) }
        // A page chosen before hosting is expected to win over the first_page argument, giving 1
        // rather than 2.
        assertEquals(1, host(page, bundleOf("first_page" to 2)).currentPosition)
        val screen = host(ScreenPages())
        screen.next()
        assertEquals(1, screen.pager.currentItem)
    }

    @Test
    fun dialogIsFullWidthAndShowsItsPages() {
        val dialog = DialogPages()
        dialog.show(activity.supportFragmentManager, "pages")
        shadowOf(getMainLooper()).idle()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.dialog!!.window!!.attributes.width)
        assertEquals(2, dialog.pager.adapter!!.count)
        // DialogPages does not ask for tabs, so the tab layout is expected to exist but not be
        // shown.
        assertFalse(dialog.tabs!!.isShown)
        dialog.showPage(pageB, false)
        assertEquals(1, dialog.currentPosition)
    }
}
