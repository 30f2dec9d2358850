/*
 * Robolectric tests for RecyclerDialogFragment, run through NamesDialog, whose loadItems returns
 * sixty names and counts its calls in loads. One test shows the dialog from a bare
 * AppCompatActivity and checks that the title divider follows the list's scroll position. The
 * other calls onRefresh on a dialog that was never shown and expects no load.
 */
package com.dorderio.core

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.core.fragment.RecyclerDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class NamesDialog : RecyclerDialogFragment<String>() {
    /**
     * Sixty rows let the list scroll, which the divider test depends on.
     */
    var source = (1..60).map { "name $it" }
    var loads = 0

    override suspend fun loadItems() = source.also { loads++ }

    override fun itemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1

    override fun createViewHolder(v: View, viewType: Int): BaseViewHolder =
        if (viewType == emptyViewType()) super.createViewHolder(v, viewType) else Row(v)

    inner class Row(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: String) {
            (itemView as TextView).text = item
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class RecyclerDialogFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun titleDividerShowsWhileTheListCanScrollUp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = NamesDialog()
        dialog.show(activity.supportFragmentManager, "names")
        idle()
        val divider = dialog.requireView().findViewById<View>(R.id.vDividerTitle)
        // Showing the dialog loads the items exactly once.
        assertEquals(1, dialog.loads)
        assertEquals("name 1", (dialog.recyclerView.getChildAt(0) as TextView).text)
        assertEquals(View.INVISIBLE, divider.visibility)
        // Scrolling down 300 pixels lets the list scroll up, so the divider shows. Scrolling back
        // to the top hides it again as INVISIBLE, which keeps its space in the layout.
        dialog.recyclerView.scrollBy(0, 300)
        assertEquals(View.VISIBLE, divider.visibility)
        dialog.recyclerView.scrollBy(0, -300)
        assertEquals(View.INVISIBLE, divider.visibility)
    }

    @Test
    fun refreshIsIgnoredWhileInactive() {
        val dialog = NamesDialog()
        // The fragment was never added, and even after the looper drains, loadItems has not run.
        dialog.onRefresh()
        idle()
        assertEquals(0, dialog.loads)
    }
}
