/*
 * Robolectric tests for SearchContainerActivity. They check that a subclass's createScreen
 * fragment lands in R.id.container while the toolbar carries the search action. They also check
 * that the SearchView and the activity's query stay in step in both directions, and that a query
 * survives recreation with the search action expanded again.
 */
package com.dorderio.core

import android.os.Looper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.SearchContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class SearchScreenActivity : SearchContainerActivity() {
    /**
     * A single instance is kept, so assertSame can compare it with the fragment found in the
     * container.
     */
    val screen = Fragment()

    override fun createScreen() = screen
}

@RunWith(RobolectricTestRunner::class)
class SearchContainerActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun searchAction(activity: SearchContainerActivity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)

    @Test
    fun hostsItsScreenUnderTheSearchToolbar() {
        val activity = Robolectric.buildActivity(SearchScreenActivity::class.java).setup().get()
        idle()
        assertSame(activity.screen, activity.supportFragmentManager.findFragmentById(R.id.container))
        assertSame(activity.searchAction, searchAction(activity))
    }

    @Test
    fun typingAndSubmittingSetTheQuery() {
        // The base class is launched directly, so these tests need no screen of their own.
        val activity = Robolectric.buildActivity(SearchContainerActivity::class.java).setup().get()
        idle()
        // A query set while the search is collapsed is copied into the SearchView when the action
        // expands.
        activity.query = "tea"
        val item = searchAction(activity)
        item.expandActionView()
        idle()
        val view = item.actionView as SearchView
        assertEquals("tea", view.query.toString())
        // Typed text updates query without a submit, and a submit sets it as well.
        view.setQuery("coffee", false)
        assertEquals("coffee", activity.query)
        view.setQuery("cake", true)
        assertEquals("cake", activity.query)
        item.collapseActionView()
        assertFalse(item.isActionViewExpanded)
    }

    @Test
    fun theQuerySurvivesRecreation() {
        val controller = Robolectric.buildActivity(SearchContainerActivity::class.java).setup()
        controller.get().query = "cake"
        // After recreation, the saved query both reopens the search action and fills the new
        // SearchView.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals("cake", activity.query)
        assertTrue(searchAction(activity).isActionViewExpanded)
        assertEquals("cake", activity.searchView!!.query.toString())
    }
}
