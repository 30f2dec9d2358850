/*
 * Serves as the base for a list controller that owns one RecyclerView and keeps its shared state:
 * the backing items, page index, loading and refresh flags, a timestamp, and two coroutine
 * mutexes. Most hooks return neutral defaults, so a subclass overrides only what differs: no
 * header or footer, one span, no pagination, no filtering, refresh enabled. Item changes flow from
 * the items list through notify methods that convert data indices to adapter positions. Callers
 * start it with start(), which runs onCreate and then onResume.
 */
package com.dorderio.core.base.recycler

import android.view.View
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.base.dp
import com.dorderio.core.base.screenWidth
import kotlinx.coroutines.sync.Mutex

abstract class AbstractRecycler<T>(private val recyclerView: RecyclerView) : Recycler<T> {

    final override var swipeRefreshLayout: SwipeRefreshLayout? = null
    final override var placeholderView: View? = null
    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null
    override var initialized = false
        protected set
    final override var timestamp = 0L
    final override var isScrollLocked = false
    final override var isLoading = false
    final override var isRefreshing: Boolean = false
    final override var scrollListener: RecyclerView.OnScrollListener? = null
    final override lateinit var scroller: RecyclerView.SmoothScroller
    final override var isEndless = false
    /**
     * kotlinx Mutex is not reentrant, so a coroutine already holding one of these must not lock it
     * again.
     */
    final override val loadMutex = Mutex()
    final override val updateMutex = Mutex()

    final override val items: MutableList<T> = mutableListOf()

    @StringRes
    override fun getNoResultsResId(): Int = R.string.no_results

    final override var pageIndex = -1

    /**
     * A collection of filtered items. If it is not `null`, then this is the data set that is visible.
     */
    override val filteredItems: List<T>?
        get() = null

    final override fun getRecyclerView(): RecyclerView = recyclerView

    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    override fun getLayoutManagerOrNull(): RecyclerView.LayoutManager? = getLayoutManager()

    override fun isFullSpan(position: Int): Boolean = false

    override fun isReverseLayout(): Boolean = false

    override fun getItemWidth(viewType: Int): Int = screenWidth(getActivity())

    override fun getItemHeight(viewType: Int): Int = dp(44)

    /**
     * Calls the inherited implementation but ignores its result, so elevation is always 0f here.
     */
    override fun getItemElevation(view: View): Float {
        super.getItemElevation(view)
        return 0f
    }

    override fun getLoadThreshold(): Int = -4

    override fun getQuery(): String = ""

    override fun hasFooter(): Boolean = false

    override fun getHeaderCount(): Int = 0

    override fun getEmptyLayoutId(): Int = R.layout.item_empty

    override fun getSpanCount(): Int = 1

    override fun hasHeader(): Boolean = false

    /** Notifies the adapter position that corresponds to the data [index]. */
    override fun notifyItemChanged(index: Int) {
        // Data indices and adapter positions can differ, so every notify method converts the start
        // index through getAdapterPosition and passes any count unchanged.
        notifyAdapterItemChanged(getAdapterPosition(index))
    }

    override fun notifyItemsChanged(index: Int, count: Int) {
        notifyAdapterItemsChanged(getAdapterPosition(index), count)
    }

    override fun notifyItemsInserted(index: Int, count: Int) {
        notifyAdapterItemsInserted(getAdapterPosition(index), count)
    }

    override fun notifyItemsRemoved(index: Int, count: Int) {
        notifyAdapterItemsRemoved(getAdapterPosition(index), count)
    }

    override fun isHighlighted(item: T): Boolean = false

    /**
     * Reads items directly, so position is an index into items, not filteredItems. An index out of
     * range throws IndexOutOfBoundsException.
     */
    override fun isHighlightedAt(position: Int): Boolean = isHighlighted(items[position])

    override fun isStaggered(): Boolean = false

    override fun getDefaultItems(): List<T> = emptyList()

    override fun isSticky(position: Int): Boolean = false

    override fun add(item: T) {
        // Inserts at index 0 through the indexed overload, so new items appear at the front.
        add(0, item)
    }

    fun start() {
        // onCreate gets no saved state, and it must run before onResume.
        onCreate(null)
        onResume()
    }

    override fun getItemLayoutWidth(viewType: Int): Int = -1

    override fun isPaginated(): Boolean = false

    /** Lays the items out vertically. */
    override fun setUpRecyclerView() {
        // The base setup runs first. Orientation is then set to vertical on any
        // LinearLayoutManager, including GridLayoutManager, which extends it. Other layout
        // managers are left untouched.
        super.setUpRecyclerView()
        (getLayoutManager() as? LinearLayoutManager)?.apply {
            orientation = LinearLayoutManager.VERTICAL
            // The prefetch count only takes effect when this RecyclerView is nested inside another
            // scrolling list.
            initialPrefetchItemCount = 5
        }
    }

    override fun getSectionTitle(position: Int): String? = null

    override fun getPendingItems(): List<T>? = null

    override fun showsDividers(): Boolean = false

    override fun getName(): String = javaClass.simpleName

    override fun isSelectionEnabled(): Boolean = false

    override fun onDataChanged() {}

    override fun onRefresh() {
        // Pull-to-refresh uses the same path as a refresh started in code.
        refresh()
    }

    override fun updateTimestamp(time: Long) {
        timestamp = time
    }

    /**
     * indexOf matches the first equal element, so with duplicates only that one is removed. When
     * the item is absent, -1 is passed to remove(Int).
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    @Dimension
    override fun getItemSpacing(): Int = 0

    override fun set(position: Int, item: T): T {
        // Replaces the item in place, then notifies through notifyItemChanged so the adapter
        // position is mapped. The replaced value is returned.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * -2 and -1 match the Android layout constants WRAP_CONTENT and MATCH_PARENT: items wrap their
     * height and fill their width.
     */
    override fun getItemLayoutHeight(viewType: Int): Int = -2

    override fun isRefreshEnabled(): Boolean = true

    override fun getFooterCount(): Int = 0

    /**
     * The base filteredItems getter always returns null, so this is false unless a subclass
     * overrides filteredItems.
     */
    override fun isFiltered(): Boolean = filteredItems != null

    override fun isDragEnabled(): Boolean = false

    override fun isSwipeEnabled(): Boolean = false

    override fun getItemViewType(position: Int): Int = 0
}
