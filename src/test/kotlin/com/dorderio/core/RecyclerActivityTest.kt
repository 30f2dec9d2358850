/*
 * Robolectric tests for RecyclerActivity, run through NamesActivity, a subclass whose loadItems
 * returns the mutable source list and whose first headers adapter positions get view type 1. Each
 * test builds the activity with start and changes items through the activity's add, set, remove
 * and notify methods. It then drains the main looper and reads the laid-out TextViews with rows,
 * so each assertion sees what the RecyclerView actually shows.
 */
package com.dorderio.core

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.RecyclerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class NamesActivity : RecyclerActivity<String>() {
    var source = listOf<String>()
    var headers = 0

    override suspend fun loadItems() = source

    override fun itemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1

    override fun getHeaderOffset() = headers

    /**
     * Positions below headers get view type 1, so with headers = 1 adapter position 0 is the
     * header and item 0 sits at position 1.
     */
    override fun getItemViewType(position: Int) = if (position < headers) 1 else 0

    /**
     * The empty row keeps the base class's holder, while every other type, headers included, binds
     * through Row.
     */
    override fun createHolder(v: View, viewType: Int): ContentHolder =
        if (viewType == emptyViewType()) super.createHolder(v, viewType) else Row(v)

    inner class Row(v: View) : ContentHolder(v) {
        override fun bind(position: Int, item: String) {
            (itemView as TextView).text = item
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class RecyclerActivityTest {
    private fun start(vararg names: String): NamesActivity {
        val controller = Robolectric.buildActivity(NamesActivity::class.java)
        // source is set before setup(), so the items shown once start returns already come from
        // these names.
        controller.get().source = names.toList()
        return controller.setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(activity: NamesActivity): List<String> {
        // Draining the looper first lets pending loads and adapter notifications reach the layout.
        // Only attached children are read, and each one is cast to TextView, the empty row
        // included.
        idle()
        val list = activity.recyclerView
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun rowsShowTheItemsOrTheEmptyRow() {
        // An empty source shows the single empty row, and items keep the order that loadItems
        // returned, unsorted.
        assertEquals(listOf("No results"), rows(start()))
        assertEquals(listOf("b", "a"), rows(start("b", "a")))
    }

    @Test
    fun pullToRefreshReloadsAndStopsTheSpinner() {
        val activity = start("a")
        activity.source = listOf("a", "b")
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.srl)
        // The spinner is turned on first, so the assertion below proves the activity switched it
        // off.
        layout.isRefreshing = true
        // SwipeRefreshLayout has no getter for its listener, so the private field is read and
        // onRefresh is fired as a pull would fire it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(listOf("a", "b"), rows(activity))
        assertFalse(layout.isRefreshing)
        assertFalse(activity.refreshing)
    }

    @Test
    fun updatesNotifyTheirPositionsAfterTheHeaders() {
        // headers is raised after the load, so the items stay a, b while every notification shifts
        // by one position.
        val activity = start("a", "b").apply { headers = 1 }
        val events = mutableListOf<String>()
        activity.recyclerView.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { events += "all" }
            override fun onItemRangeChanged(start: Int, count: Int) { events += "changed $start" }
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events += "changed $start" }
            override fun onItemRangeInserted(start: Int, count: Int) { events += "inserted $start" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "removed $start" }
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) { events += "moved $from $to" }
        })
        // add puts z first, giving z, a, b, so set(1) replaces a. Each expected event is the item
        // index plus one: the insert at 0 gives 1, the set at 1 gives 2, and both removals at
        // index 1 give 2. Removing an absent item notifies nothing.
        activity.add("z")
        assertEquals("a", activity.set(1, "y"))
        assertEquals("y", activity.remove("y"))
        assertNull(activity.remove("absent"))
        assertEquals("b", activity.remove(1))
        assertEquals(listOf("inserted 1", "changed 2", "removed 2", "removed 2"), events)
        // Position 0 is the header row, whose text stays empty.
        assertEquals(listOf("", "z"), rows(activity))
        activity.add("w")
        // notifyItemMoved takes item indices, so a move from 0 to 1 reaches observers as 1 to 2.
        activity.notifyItemMoved(0, 1)
        assertEquals("moved 1 2", events.last())
    }

    @Test
    fun theEmptyRowSwapsWithTheFirstAndLastItem() {
        val activity = start()
        // Adding to an empty list replaces the empty row instead of appearing beside it, and
        // removing the last item brings the empty row back.
        activity.add("a")
        assertEquals(listOf("a"), rows(activity))
        activity.remove(0)
        assertEquals(listOf("No results"), rows(activity))
    }
}
