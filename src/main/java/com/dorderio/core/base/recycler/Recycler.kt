/*
 * Holds a list's items in memory and shows them through RecyclerAdapter, which places header rows,
 * the items and footer rows, or one empty row when there are no items. reload() runs loadItems()
 * in scope under loadMutex, swaps the result into items, stamps the time and redraws; add, remove
 * and removeAll change items and notify the adapter themselves. The host wires the lifecycle in:
 * it calls onCreateView once its RecyclerView exists, then forwards onResume, onPause,
 * onConfigurationChanged and onDestroyView from its own callbacks. ScrollListener ties scrolling
 * back to the toolbar's elevation.
 */
package com.dorderio.core.base.recycler

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * A list of items shown in a RecyclerView, with an empty row, pull to refresh and a loader that
 * reload() runs. Activities and fragments host it; where their versions name one thing
 * differently, each name's default reads the other, so overriding either takes effect.
 */
interface Recycler<T> : ScrollListenersOwner, SwipeRefreshLayout.OnRefreshListener {
    var spanSizeLookup: GridLayoutManager.SpanSizeLookup?
    var scrollListener: RecyclerView.OnScrollListener?
    var scroller: RecyclerView.SmoothScroller
    /**
     * Serialises reloads, so two loads never interleave their clearing and filling of items.
     */
    val loadMutex: Mutex
    val updateMutex: Mutex
    /**
     * The list the adapter reads directly; any change made outside the methods here needs a
     * refreshList or notify call before the view reflects it.
     */
    val items: MutableList<T>
    var loading: Boolean
    var refreshing: Boolean
    /**
     * reload launches here and touches views afterwards, so its dispatcher must be the main
     * thread.
     */
    val scope: CoroutineScope
    val recyclerView: RecyclerView
    val refreshButton: View?
    val inflater: LayoutInflater
    val toolbarActivity: ToolbarActivity?
    val fragment: Fragment?

    /**
     * Loads the items that reload() shows.
     */
    suspend fun loadItems(): List<T>

    /**
     * The layout of a row of the given view type.
     */
    fun itemLayoutId(viewType: Int): Int

    fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>>
    fun createScrollListener(): ScrollListener<*>
    /**
     * Asked for adapter positions, header rows included, whenever the list is not showing its
     * empty row.
     */
    fun getItemViewType(position: Int): Int
    fun hasHeader(): Boolean
    fun isReversed(): Boolean
    fun notifyItemChanged(index: Int)
    fun add(item: T)
    fun remove(item: T): T?
    fun set(index: Int, item: T): T

    var timestamp: Long
        get() = lastUpdate
        set(value) { lastUpdate = value }
    var lastUpdate: Long
        get() = timestamp
        set(value) { timestamp = value }
    /**
     * Writes go through updateTimestamp, the same call reload makes, so overriding it sees every
     * new load time.
     */
    var lastUpdateTime: Long
        get() = timestamp
        set(value) { updateTimestamp(value) }
    fun updateTimestamp(value: Long) {
        timestamp = value
    }
    var scrolled: Boolean
        get() = expanded
        set(value) { expanded = value }
    var expanded: Boolean
        get() = scrolled
        set(value) { scrolled = value }
    var pendingPosition: Int
        get() = selectedIndex
        set(value) { selectedIndex = value }
    var selectedIndex: Int
        get() = pendingPosition
        set(value) { pendingPosition = value }
    val swipeRefreshLayout: SwipeRefreshLayout? get() = swipeRefresh
    val swipeRefresh: SwipeRefreshLayout? get() = swipeRefreshLayout
    /**
     * The fragment's activity when hosted in a fragment, otherwise toolbarActivity.
     */
    val activity: Activity? get() = fragment?.activity ?: toolbarActivity
    val hostActivity: Activity? get() = activity
    val contentLayout: View? get() = recyclerView
    val spanCount: Int get() = spanCount()
    fun spanCount(): Int = spanCount
    val isGrid: Boolean get() = false
    fun isHorizontal() = false
    val isEditable: Boolean get() = isNested()
    fun isNested(): Boolean = isEditable
    val canShowFastScroll: Boolean get() = true
    val emptyItemLayoutId: Int get() = emptyLayoutId()
    fun emptyLayoutId(): Int = emptyItemLayoutId
    /**
     * The type of the single empty row. It must differ from every item view type, since the
     * adapter picks the empty layout by this value.
     */
    fun emptyViewType(): Int
    /**
     * String resource the adapter sets on the empty row's text view.
     */
    val noResultsResId: Int get() = emptyTextRes()
    fun emptyTextRes(): Int = noResultsResId
    fun getEmptyText(): String = dataKey()
    fun dataKey(): String = getEmptyText()
    /**
     * Header rows are counted in the adapter size and subtracted when converting positions to item
     * indices.
     */
    fun getHeaderOffset(): Int = headerCount()
    fun headerCount(): Int = getHeaderOffset()
    /**
     * Footer rows follow the items; the adapter counts them but binds no item to them.
     */
    val footerCount: Int get() = footerCount()
    fun footerCount(): Int = footerCount
    fun hasFooter() = false
    fun isDividerEnabled() = false
    fun isSpanEnabled(position: Int): Boolean = isDividerAt(position)
    fun isDividerAt(position: Int): Boolean = isSpanEnabled(position)
    fun isFullSpan(position: Int): Boolean = isFullWidthAt(position)
    fun isFullWidthAt(position: Int): Boolean = isFullSpan(position)
    fun getItemWidth(position: Int): Int = maxItemWidth(position)
    fun maxItemWidth(viewType: Int): Int = getItemWidth(viewType)
    fun getItemHeight(position: Int): Int = minItemHeight(position)
    fun minItemHeight(viewType: Int): Int = getItemHeight(viewType)
    fun itemWidth(viewType: Int): Int
    fun itemHeight(viewType: Int): Int
    fun getItemSpacing(): Int = itemSpacing()
    fun itemSpacing(): Int = getItemSpacing()
    fun getScrollFraction(view: View) = 0f
    fun elevationFor(view: View): Float = getScrollFraction(view)
    fun isItemSelectable(item: T): Boolean = isSelected(item)
    fun isSelected(item: T): Boolean = isItemSelectable(item)
    fun isItemSelectableAt(position: Int): Boolean = isSelectedAt(position)
    fun isSelectedAt(index: Int): Boolean = isItemSelectableAt(index)
    fun getItemTitle(position: Int): String? = sectionTitle(position)
    fun sectionTitle(position: Int): String? = getItemTitle(position)
    val initialItems: List<T> get() = placeholderItems()
    fun placeholderItems(): List<T> = initialItems
    val filteredItems: List<T>? get() = cachedItems()
    fun cachedItems(): List<T>? = filteredItems
    val hasFilteredItems: Boolean get() = hasCachedItems()
    fun hasCachedItems(): Boolean = hasFilteredItems
    val pendingItems: List<T>? get() = initialItems()
    fun initialItems(): List<T>? = pendingItems
    fun isAutoLoading(): Boolean = loadsMore()
    fun loadsMore(): Boolean = isAutoLoading()
    fun hasRefreshButton(): Boolean
    fun getName(): String = screenName()
    fun screenName(): String = getName()
    fun shouldRefresh(): Boolean = needsRefresh()
    fun needsRefresh(): Boolean = shouldRefresh()
    /**
     * reload calls onItemsLoaded after redrawing the new items; override one of the two.
     */
    fun onCleanup(): Unit = onItemsLoaded()
    fun onItemsLoaded(): Unit = onCleanup()
    fun isScrollEnabled() = true
    fun animatesItems() = true
    /**
     * When false, an empty list shows only its header and footer rows, without an empty row.
     */
    fun showsEmptyView() = true
    fun isSwipeable() = false
    fun restoresScrollPosition() = false
    fun hasPendingUpdates() = false
    fun onRecyclerCreated() {}
    fun saveRecyclerState(outState: Bundle) {}

    fun getLoadError(savedInstanceState: Bundle): Throwable? {
        saveRecyclerState(savedInstanceState)
        return null
    }

    /**
     * True once setupRecycler has attached an adapter.
     */
    fun isInitialized() = recyclerView.adapter != null
    fun isEmpty() = items.isEmpty()
    fun getTimeSinceRefresh() = System.currentTimeMillis() - timestamp
    /**
     * For example, items loaded six minutes ago give 360000 ms, above the 300000 ms limit, so the
     * list is outdated; at exactly five minutes it is not.
     */
    fun isOutdated() = getTimeSinceRefresh() > TimeUnit.MINUTES.toMillis(5)
    /**
     * More can be loaded only in auto loading mode and while no reload is running.
     */
    fun canLoadMore() = isAutoLoading() && !loading
    fun canRefresh() = !loading

    fun createHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createViewHolder(v, viewType)
    fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createHolder(v, viewType)

    fun onCreateView(savedInstanceState: Bundle?) {
        setupRecycler(savedInstanceState)
        initScrollListener()
    }

    fun createRecycler(savedInstanceState: Bundle?) = onCreateView(savedInstanceState)

    /**
     * Lays the list out, attaches the adapter and connects pull to refresh and the refresh button.
     */
    fun setupRecycler(savedInstanceState: Bundle?) {
        val orientation = if (isHorizontal()) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        // A linear layout here; isReversed() makes it start from the far end.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, orientation, isReversed())
        recyclerView.adapter = createAdapter()
        // The recycler itself is the refresh listener, so pulling down calls its onRefresh.
        swipeRefreshLayout?.setOnRefreshListener(this)
        refreshButton?.setOnClickListener { onRefresh() }
    }

    fun initScrollListener() = recreateScrollListeners()

    override fun recreateScrollListeners() {
        // The previous listener is removed first, so repeated calls leave exactly one attached;
        // the field keeps the reference needed for that removal.
        scrollListener?.let(recyclerView::removeOnScrollListener)
        scrollListener = createScrollListener().also(recyclerView::addOnScrollListener)
    }

    /**
     * Replaces the items with those loadItems() gives. A reload started by pull to refresh counts
     * as refreshing, and the spinner stops when it ends.
     */
    fun reload() {
        // Returns at once; items change later, when the launched coroutine finishes loading.
        scope.launch {
            // A reload called while another runs waits for it, then loads again, so results land
            // in call order.
            loadMutex.withLock {
                loading = true
                // True only when the swipe spinner was already showing, that is, when the user
                // pulled to refresh.
                refreshing = swipeRefreshLayout?.isRefreshing == true
                try {
                    // If loading throws or is cancelled, items and timestamp keep their old
                    // values. The finally block still resets the flags and the spinner, and the
                    // exception then goes to scope's handling.
                    val loaded = loadItems()
                    // Cleared only after loading, so the old rows stay visible while it runs.
                    items.clear()
                    items.addAll(loaded)
                    // Stamped only on success, so a failed load does not reset the outdated check.
                    updateTimestamp(System.currentTimeMillis())
                    refreshList(false)
                    onItemsLoaded()
                } finally {
                    loading = false
                    refreshing = false
                    // Stops the spinner however the load ended.
                    swipeRefreshLayout?.isRefreshing = false
                }
            }
        }
    }

    fun refreshList(reload: Boolean) {
        // true starts an asynchronous reload; false only redraws the current items.
        if (reload) reload() else recyclerView.adapter?.notifyDataSetChanged()
    }
    fun refreshItems() = refreshList(false)
    fun reloadItems() = refreshList(true)
    fun clearItems() = updateState(false, true)

    fun updateState(recreateAdapter: Boolean, resetItems: Boolean) {
        if (resetItems) items.clear()
        // A new adapter from createAdapter rebinds every row; otherwise the current adapter is
        // only told its data changed.
        if (recreateAdapter) recyclerView.adapter = createAdapter() else refreshList(false)
    }

    fun resetAdapter(recreateAdapter: Boolean, resetItems: Boolean) = updateState(recreateAdapter, resetItems)

    /**
     * The first item that fills the empty list, and the last one to leave it, swap the empty row
     * for rows, so the whole list is refreshed then.
     */
    fun add(index: Int, item: T) {
        items.add(index, item)
        // For example, with no header or footer, the first item replaces the empty row and the
        // count stays 1, so an insert notice would claim 2 rows; a full refresh avoids that.
        if (items.size == 1 && showsEmptyView()) refreshList(false) else notifyItemsInserted(index, 1)
    }

    fun remove(index: Int): T? {
        // An index outside the list returns null and changes nothing.
        if (index !in items.indices) return null
        val removed = items.removeAt(index)
        // Removing the last item turns its row into the empty row, which keeps the count at 1,
        // hence the full refresh.
        if (items.isEmpty() && showsEmptyView()) refreshList(false) else notifyItemsRemoved(index, 1)
        return removed
    }

    fun removeAll(predicate: (T) -> Boolean): List<T> {
        // Collected before removal, since removeAll only reports whether anything went; the list
        // redraws only when something did.
        val removed = items.filter(predicate)
        if (items.removeAll(predicate)) refreshList(false)
        return removed
    }

    fun requestLayout() = recyclerView.requestLayout()

    fun setSwipeEnabled(enabled: Boolean) {
        swipeRefreshLayout?.isEnabled = enabled
    }

    /**
     * Header rows come before the items, so an item index plus the header count is its position.
     */
    fun toViewPosition(itemPosition: Int) = itemPosition + headerCount()
    fun toDataPosition(itemPosition: Int) = toViewPosition(itemPosition)
    /**
     * The inverse: with 2 header rows, view position 2 is item 0, and header positions give
     * negative indices.
     */
    fun toItemPosition(viewPosition: Int) = viewPosition - headerCount()

    /**
     * These do nothing while no adapter is attached.
     */
    fun notifyViewChanged(position: Int) = recyclerView.adapter?.notifyItemChanged(position) ?: Unit
    fun notifyViewsChanged(position: Int, count: Int) = recyclerView.adapter?.notifyItemRangeChanged(position, count) ?: Unit
    fun notifyViewsInserted(position: Int, count: Int) = recyclerView.adapter?.notifyItemRangeInserted(position, count) ?: Unit
    fun notifyViewsRemoved(position: Int, count: Int) = recyclerView.adapter?.notifyItemRangeRemoved(position, count) ?: Unit
    fun notifyItemMovedTo(from: Int, to: Int) = recyclerView.adapter?.notifyItemMoved(from, to) ?: Unit
    fun notifyDataItemChanged(position: Int) = notifyViewChanged(position)
    fun notifyRangeInsertedAt(start: Int, count: Int) = notifyViewsInserted(start, count)
    fun notifyRangeRemoved(start: Int, count: Int) = notifyViewsRemoved(start, count)
    /**
     * Item indices are shifted past the header rows before notifying.
     */
    fun notifyItemsChanged(index: Int, count: Int) = notifyViewsChanged(toViewPosition(index), count)
    fun notifyItemMoved(from: Int, to: Int) = notifyItemMovedTo(toViewPosition(from), toViewPosition(to))
    fun notifyItemsInserted(index: Int, count: Int): Unit = notifyItemInserted(index, count)
    fun notifyItemInserted(position: Int, count: Int): Unit = notifyItemsInserted(position, count)
    fun notifyItemsRemoved(index: Int, count: Int): Unit = notifyItemRangeRemoved(index, count)
    fun notifyItemRangeRemoved(start: Int, count: Int): Unit = notifyItemsRemoved(start, count)

    /**
     * The host forwards its own lifecycle callbacks here.
     */
    fun onResume() = onRecyclerResume()
    fun onPause() = onRecyclerPause()
    fun onConfigurationChanged(newConfig: Configuration) = onRecyclerConfigurationChanged(newConfig)
    fun onDestroyView() = onRecyclerDestroyView()

    /**
     * Loads the items when they are missing or outdated.
     */
    fun onRecyclerResume() {
        // Reloads on every resume for which needsRefresh is true.
        if (needsRefresh()) reload()
    }

    /**
     * Stops any fling, so the list is not left scrolling while paused.
     */
    fun onRecyclerPause() = recyclerView.stopScroll()

    /**
     * Rows are laid out again for the new screen size.
     */
    fun onRecyclerConfigurationChanged(newConfig: Configuration) = refreshList(false)

    fun onRecyclerDestroyView() {
        scrollListener?.let(recyclerView::removeOnScrollListener)
    }
}

typealias BaseHolder<T> = RecyclerViewHolder<T>

/**
 * A row of a recycler, bound to the item at its index.
 */
abstract class RecyclerViewHolder<T>(val recycler: Recycler<T>, v: View, val holdsItem: Boolean) : RecyclerView.ViewHolder(v) {
    // position is the item index, not the adapter position: RecyclerAdapter subtracts the header
    // rows first.
    abstract fun bind(position: Int, item: T)

    open fun clear() {}

    /**
     * Negative margins would put the row outside the list's bounds: they become zero.
     */
    fun fixOutOfBoundsViewMargin(v: View) {
        (v.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            // For example, margins of -8, 4, 0 and -2 become 0, 4, 0 and 0.
            setMargins(max(leftMargin, 0), max(topMargin, 0), max(rightMargin, 0), max(bottomMargin, 0))
        }
    }
}

/**
 * An empty-row holder can expose its text view in either of two ways; the adapter sets the empty
 * text through whichever of the two it implements.
 */
interface EmptyHolder {
    val emptyText: TextView
    fun clear()
}

interface EmptyListHolder {
    fun emptyTextView(): TextView
    fun clear()
}

/**
 * Shows the recycler's items after its header rows, or a single empty row when there are none.
 */
class RecyclerAdapter<T>(private val recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
    /**
     * The empty row replaces the headers and footers too, and it appears only when
     * showsEmptyView() allows it.
     */
    private val showsEmpty get() = recycler.items.isEmpty() && recycler.showsEmptyView()

    /**
     * For example, 1 header, 3 items and no footer give 4 rows; no items give the single empty
     * row.
     */
    override fun getItemCount() =
        if (showsEmpty) 1 else recycler.headerCount() + recycler.items.size + recycler.footerCount()

    override fun getItemViewType(position: Int) =
        if (showsEmpty) recycler.emptyViewType() else recycler.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<T> {
        val layout = if (viewType == recycler.emptyViewType()) recycler.emptyLayoutId() else recycler.itemLayoutId(viewType)
        // Inflated without attaching, since RecyclerView attaches rows itself.
        return recycler.createViewHolder(recycler.inflater.inflate(layout, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) {
        // With 1 header, position 0 gives index -1 and position 1 gives item 0. Indices outside
        // items, such as headers and footers, are not bound here.
        val index = recycler.toItemPosition(position)
        if (showsEmpty) {
            (holder as? EmptyHolder)?.emptyText?.setText(recycler.noResultsResId)
            (holder as? EmptyListHolder)?.emptyTextView()?.setText(recycler.noResultsResId)
        } else if (index in recycler.items.indices) {
            holder.bind(index, recycler.items[index])
        }
    }

    /**
     * Lets each row release what it holds before it is reused for another item.
     */
    override fun onViewRecycled(holder: RecyclerViewHolder<T>) = holder.clear()
}

/**
 * Raises the toolbar of the list's screen while the list is scrolled. A scroll of zero, which
 * only re-evaluates the state, leaves the toolbar alone.
 */
open class ScrollListener<T>(private val recycler: Recycler<T>) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only vertical movement triggers it; the activity then chooses the elevation from
        // isRecyclerEnabled, not from the scroll offset.
        if (dy != 0) recycler.toolbarActivity?.updateToolbarElevation()
    }
}
