/*
 * Turns a dialog or sheet screen into a single vertical list by implementing Recycler, whose
 * default methods (reached through super<Recycler>) do the actual list work. This class supplies
 * the view lookups, the item store, the mutexes and conservative defaults: one span, no header,
 * footer, paging or swiping, and an empty-row holder for every view type. setupViews builds the
 * recycler and then attaches a scroll listener that shows or raises the title divider while
 * content sits under it. The lifecycle hooks forward to the Recycler handlers only while the
 * screen is not inactive, and they order those calls around the dialog's own.
 */
package com.dorderio.core.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.headerElevation
import com.dorderio.core.base.recycler.EmptyListHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.screenWidth
import com.dorderio.core.util.LazyViewById
import com.dorderio.core.util.findToolbarActivity
import com.dorderio.core.util.hasView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

abstract class RecyclerDialogFragment<T> : DialogScreenFragment(), Recycler<T> {

    final override var lastUpdate = 0L

    final override var loading = false
    final override var refreshing = false
    final override var expanded = false

    /**
     * Writes go into lastUpdate, while reads go through Recycler's default getter instead of
     * returning the field directly.
     */
    final override var lastUpdateTime: Long
        get() = super<Recycler>.lastUpdateTime
        set(value) {
            lastUpdate = value
        }

    @SuppressLint("NotifyDataSetChanged")
    override fun refreshList(reload: Boolean) {
        super<Recycler>.refreshList(reload)
    }

    override fun emptyLayoutId() = R.layout.item_empty

    /**
     * Ties each holder to this fragment as its Recycler. holdsItem defaults to true, and only
     * BaseViewHolder turns it off.
     */
    abstract inner class ItemViewHolder(v: View, holdsItem: Boolean = true) :
        RecyclerViewHolder<T>(this@RecyclerDialogFragment, v, holdsItem)

    /**
     * A holder with no item of its own. bind does nothing, and every created view has its margins
     * adjusted in init.
     */
    abstract inner class BaseViewHolder(v: View) : ItemViewHolder(v, false) {
        override fun bind(position: Int, item: T) = Unit

        init {
            fixOutOfBoundsViewMargin(v)
        }
    }

    /**
     * Row shown for an empty list. clear() blanks its text so a recycled empty row does not keep
     * an old message.
     */
    open inner class EmptyViewHolder(v: View) : BaseViewHolder(v), EmptyListHolder {
        override fun bind(position: Int, item: T) = Unit

        override fun clear() {
            emptyTextView().text = null
        }

        /**
         * NONE mode does no locking, so this lookup must only be read on the thread that binds
         * views.
         */
        private val emptyText = lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvEmpty) }

        override fun emptyTextView(): TextView = emptyText.value
    }

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    /**
     * Refresh requests that arrive while the screen is inactive are dropped rather than queued.
     */
    override fun onRefresh() {
        if (!inactive)
            reload()
    }

    /**
     * Every view type gets the empty holder here, so subclasses that show real rows must override
     * this.
     */
    override fun createViewHolder(v: View, viewType: Int): BaseViewHolder = EmptyViewHolder(v)

    /**
     * This type must differ from getItemViewType's 0 so the empty row is never recycled as an item
     * row.
     */
    override fun emptyViewType() = -4

    override fun getItemViewType(index: Int) = 0

    final override var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * The listener is created at most once and then kept in scrollListener. Registration happens
     * on each call, as long as a view exists.
     */
    override fun initScrollListener() {
        if (scrollListener == null && hasView()) {
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Negative direction checks whether the list can still scroll up
                    val canScrollVertically = recyclerView.canScrollVertically(-1)
                    val divider = dividerTitle

                    // When dividerTitle is the layout's own divider line, only its visibility is
                    // toggled. Any other view a subclass supplies gets header elevation instead.
                    // When the list is at the top, both cases fall back to the flat state.
                    if (divider?.id == R.id.vDividerTitle) {
                        // A divider line is shown only while content is scrolled under the title
                        divider.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
                    } else {
                        // Without a divider line the title is raised instead
                        divider?.elevation = if (canScrollVertically) headerElevation() else 0f
                    }
                }
            }
        }

        // The listener is non-null here, because the block above creates it whenever a view
        // exists. The zero-offset onScrolled call sets the divider for the current position
        // without waiting for the first scroll.
        if (hasView()) {
            recyclerView.addOnScrollListener(scrollListener!!)
            scrollListener?.onScrolled(recyclerView, 0, 0)
        }
    }

    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override fun isHorizontal() = false

    override val recyclerView: RecyclerView by LazyViewById(this, R.id.rv)

    override val swipeRefresh: SwipeRefreshLayout? by LazyViewById(this, R.id.srl, true)

    override val refreshButton: View? by LazyViewById(this, R.id.bRefresh, true)

    final override lateinit var scroller: RecyclerView.SmoothScroller

    override fun dataKey() = ""

    final override var selectedIndex = RecyclerView.NO_POSITION

    override fun headerCount() = 0

    override fun footerCount() = 0

    override fun spanCount() = 1

    /**
     * Items may span the host activity's full screen width, and are at least 44 dp tall.
     */
    override fun maxItemWidth(viewType: Int) = screenWidth(hostActivity)

    override fun minItemHeight(viewType: Int) = dpToPx(44)

    override fun itemWidth(viewType: Int) = ViewGroup.LayoutParams.MATCH_PARENT

    override fun itemHeight(viewType: Int) = ViewGroup.LayoutParams.WRAP_CONTENT

    @Dimension
    override fun itemSpacing() = 0

    // The default handling still runs, but no elevation is applied to items here
    override fun elevationFor(view: View): Float {
        super<Recycler>.elevationFor(view)
        return 0f
    }

    override fun isReversed() = false

    final override val inflater: LayoutInflater
        get() = layoutInflater

    final override val scope: CoroutineScope
        get() = lifecycleScope

    final override val hostActivity: Activity?
        get() = activity

    final override val fragment: Fragment
        get() = this

    /**
     * Loading and updating lock separately, so a running load does not block an update's lock and
     * vice versa.
     */
    final override val loadMutex = Mutex()
    final override val updateMutex = Mutex()
    /**
     * Indexes into this list are item positions. The notify methods below convert them with
     * toViewPosition before telling the adapter.
     */
    final override val items: MutableList<T> = ArrayList()

    override fun isDividerAt(position: Int) = false

    override fun isFullWidthAt(position: Int) = false

    override fun hasHeader() = false

    override fun loadsMore() = false

    override fun isSwipeable() = false

    override fun restoresScrollPosition() = false

    override fun animatesItems() = true

    override fun showsEmptyView() = true

    @StringRes
    override fun emptyTextRes() = R.string.no_results

    override fun placeholderItems(): List<T> = emptyList()

    override fun cachedItems(): List<T>? = null

    override fun initialItems(): List<T>? = null

    override fun sectionTitle(position: Int): String? = null

    override fun screenName() = name

    override fun needsRefresh() = isOutdated()

    override fun onItemsLoaded() {}

    /**
     * The refresh-button layout is used only when a subclass returns true from hasRefreshButton.
     */
    override fun layoutId() =
        if (hasRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_list

    /**
     * The recycler must be set up before the scroll listener, because initScrollListener registers
     * on recyclerView and reads its scroll state right away.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        super<Recycler>.setupRecycler(savedInstanceState)
        initScrollListener()
    }

    final override fun setupRecycler(savedInstanceState: Bundle?) {
        super<Recycler>.setupRecycler(savedInstanceState)
    }

    final override fun resetAdapter(recreateAdapter: Boolean, resetItems: Boolean) {
        super<Recycler>.resetAdapter(recreateAdapter, resetItems)
    }

    final override fun toViewPosition(itemPosition: Int) = super<Recycler>.toViewPosition(itemPosition)

    final override fun toItemPosition(viewPosition: Int) = super<Recycler>.toItemPosition(viewPosition)

    /**
     * Each item index is mapped to an adapter position first, so any rows that Recycler places
     * before the items are accounted for.
     */
    override fun notifyItemChanged(index: Int) {
        notifyViewChanged(toViewPosition(index))
    }

    override fun notifyItemsChanged(index: Int, count: Int) {
        notifyViewsChanged(toViewPosition(index), count)
    }

    override fun notifyItemsInserted(index: Int, count: Int) {
        notifyViewsInserted(toViewPosition(index), count)
    }

    override fun notifyItemsRemoved(index: Int, count: Int) {
        notifyViewsRemoved(toViewPosition(index), count)
    }

    override fun isSelected(item: T) = false

    override fun isSelectedAt(index: Int) = isSelected(items[index])

    /**
     * New items go to the front. For example, with items [a, b], add(c) gives [c, a, b] and
     * notifies an insert at item index 0.
     */
    override fun add(item: T) {
        add(0, item)
    }

    /**
     * The change is notified after the list is updated, and the replaced item is returned. An
     * index outside the list throws from ArrayList.set before any notification.
     */
    override fun set(index: Int, item: T): T {
        val previous = items.set(index, item)
        notifyItemChanged(index)
        return previous
    }

    /**
     * For an item that is not in the list, indexOf gives -1, and that value is passed on to
     * remove(Int) unchanged.
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    override fun remove(i: Int): T? = super<Recycler>.remove(i)

    /**
     * Refreshing is refused unless the fragment is resumed, even when Recycler's own checks would
     * allow it.
     */
    override fun canRefresh() = isResumed && super<Recycler>.canRefresh()

    override fun hasCachedItems() = cachedItems() != null

    override fun hasRefreshButton() = false

    override fun isNested() = false

    override fun createScrollListener() = ScrollListener<T>(this)

    final override val isSheet: Boolean
        get() = type == DialogScreenFragment.Type.SHEET

    final override val toolbarActivity: ToolbarActivity?
        get() = findToolbarActivity()

    /**
     * This lookup is optional and may be null. Because it is open, subclasses can point it at
     * another view, which then gets elevation instead of visibility toggling.
     */
    open val dividerTitle: View? by LazyViewById(this, R.id.vDividerTitle, true)

    final override fun reload() {
        super<Recycler>.reload()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super<DialogScreenFragment>.onConfigurationChanged(newConfig)

        if (!inactive)
            super<Recycler>.onRecyclerConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        if (!inactive)
            super<Recycler>.onRecyclerResume()
    }

    /**
     * Pausing mirrors resume in reverse: the recycler pauses before the dialog does, while resume
     * starts the dialog first.
     */
    override fun onPause() {
        if (!inactive)
            super<Recycler>.onRecyclerPause()

        super<DialogScreenFragment>.onPause()
    }

    /**
     * Recycler state is saved after the dialog's own state, and only while the screen is active.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (!inactive)
            saveRecyclerState(outState)
    }

    /**
     * The recycler's view-bound state is torn down before the dialog releases its view.
     */
    override fun onDestroyView() {
        super<Recycler>.onRecyclerDestroyView()
        super<DialogScreenFragment>.onDestroyView()
    }
}
