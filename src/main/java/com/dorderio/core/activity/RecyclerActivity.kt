/*
 * An abstract activity that shows a RecyclerView list by joining ToolbarActivity with the Recycler
 * interface. It keeps the list state as fields: items, loading flags, timestamp, mutexes and the
 * scroll listener. Most behaviour is routed to Recycler's default implementations through
 * super<Recycler> calls. Subclasses supply the data, and the views are looked up by id in the
 * layout chosen by getLayoutResId. Lifecycle callbacks reach both parents in a fixed order, and
 * adapter positions pass through toDataPosition before the notify helpers run.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.base.displayWidth
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.BaseHolder
import com.dorderio.core.base.recycler.EmptyHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.recycler.ScrollListenersOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.LazyThreadSafetyMode.NONE

abstract class RecyclerActivity<T : Any> : ToolbarActivity(), Recycler<T> {

    /**
     * Must be assigned before it is first read, since reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    final override lateinit var scroller: RecyclerView.SmoothScroller

    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    /**
     * Starts at 0, and in this class it is changed only by updateTimestamp.
     */
    final override var timestamp: Long = 0
    final override var loading: Boolean = false
    final override var scrolled: Boolean = false
    final override var refreshing: Boolean = false

    final override var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Coroutines launched here are cancelled when the activity's lifecycle reaches destroyed.
     */
    final override val scope: CoroutineScope = lifecycleScope

    /**
     * These are two independent locks, so code holding one never blocks code that takes only the
     * other.
     */
    final override val loadMutex = Mutex()

    final override val updateMutex = Mutex()

    /**
     * Backing list that set, remove and isItemSelectableAt index directly, so those indices are
     * data positions.
     */
    final override val items: MutableList<T> = mutableListOf()

    /**
     * lazy(NONE) does no locking, so the first access is expected on the UI thread, after the
     * content view has been set.
     */
    override val recyclerView: RecyclerView by lazy(NONE) { findViewById<RecyclerView>(R.id.rv) }

    /**
     * The as? cast yields null when the layout has no srl view or it is another type, so layouts
     * without pull-to-refresh still work.
     */
    override val swipeRefreshLayout: SwipeRefreshLayout? by lazy(NONE) { findViewById<View>(R.id.srl) as? SwipeRefreshLayout }

    /**
     * Null when the inflated layout has no bRefresh view.
     */
    override val refreshButton: View? by lazy(NONE) { findViewById<View?>(R.id.bRefresh) }

    /**
     * NO_POSITION means no position is waiting to be applied.
     */
    final override var pendingPosition: Int = RecyclerView.NO_POSITION

    override fun isSpanEnabled(position: Int): Boolean {
        return false
    }

    override fun isDividerEnabled(): Boolean {
        return false
    }

    override fun createAdapter(): RecyclerView.Adapter<BaseHolder<T>> = RecyclerAdapter(this)

    override fun getItemWidth(position: Int): Int {
        return displayWidth(activity)
    }

    /**
     * Differs from the 0 returned by getItemViewType, so the empty row never shares a view type
     * with normal items.
     */
    override fun emptyViewType(): Int {
        return -4
    }

    override fun getScrollFraction(view: View): Float {
        return super<Recycler>.getScrollFraction(view)
    }

    /**
     * Short-circuits, so the Recycler check runs only once the activity reports it has been
     * created.
     */
    override fun isInitialized() = created && super<Recycler>.isInitialized()

    override fun getEmptyText(): String = ""

    override fun hasFooter(): Boolean {
        return false
    }

    override fun getHeaderOffset(): Int {
        return 0
    }

    /**
     * These are final so subclasses cannot change the shared refresh, reload and clear logic.
     */
    final override fun refreshItems() {
        super<Recycler>.refreshItems()
    }

    final override fun reloadItems() {
        super<Recycler>.reloadItems()
    }

    final override fun clearItems() {
        super<Recycler>.clearItems()
    }

    final override fun getTimeSinceRefresh(): Long = super<Recycler>.getTimeSinceRefresh()

    final override fun canLoadMore(): Boolean = super<Recycler>.canLoadMore()

    override val emptyItemLayoutId: Int
        get() = R.layout.item_empty

    override val spanCount: Int
        get() = 1

    override val isEditable: Boolean
        get() = false

    /**
     * Final so every notify override below converts positions the same way.
     */
    final override fun toDataPosition(itemPosition: Int): Int = super<Recycler>.toDataPosition(itemPosition)

    final override fun toItemPosition(viewPosition: Int): Int = super<Recycler>.toItemPosition(viewPosition)

    /**
     * With the refresh button off by default, this is activity_list unless a subclass turns it
     * on.
     */
    override fun getLayoutResId() = if (hasRefreshButton()) R.layout.activity_list_with_refresh_button else R.layout.activity_list

    /**
     * Converts the view position to a data position before forwarding, so headers are not counted
     * as items.
     */
    override fun notifyItemChanged(position: Int) {
        notifyDataItemChanged(toDataPosition(position))
    }

    override fun notifyItemRangeRemoved(start: Int, count: Int) {
        notifyRangeRemoved(toDataPosition(start), count)
    }

    override fun notifyItemInserted(position: Int, count: Int) {
        notifyRangeInsertedAt(toDataPosition(position), count)
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        // Both endpoints are converted, since each is a view position.
        notifyItemMovedTo(toDataPosition(from), toDataPosition(to))
    }

    @get:StringRes
    override val noResultsResId: Int
        get() = R.string.no_results

    override fun isItemSelectable(item: T): Boolean {
        return false
    }

    override fun isItemSelectableAt(position: Int): Boolean {
        // The position indexes items directly, so a position outside 0 until items.size throws
        // IndexOutOfBoundsException.
        return isItemSelectable(items[position])
    }

    override val isGrid: Boolean
        get() = false

    override val initialItems: List<T>
        get() = emptyList()

    override fun isFullSpan(position: Int): Boolean {
        return false
    }

    override fun getItemHeight(position: Int): Int {
        return dpToPx(44)
    }

    /**
     * Recreates this recycler's own listeners first, then those of each ScrollListenersOwner.
     */
    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        forEachScrollListenersOwner(ScrollListenersOwner::recreateScrollListeners)
    }

    final override fun updateState(recreateAdapter: Boolean, resetItems: Boolean) {
        super<Recycler>.updateState(recreateAdapter, resetItems)
    }

    override fun isScrollEnabled(): Boolean {
        return true
    }

    /**
     * Inserts at index 0, at the front of the list, not at the end.
     */
    override fun add(item: T) {
        add(0, item)
    }

    override fun add(index: Int, item: T) {
        super<Recycler>.add(index, item)
    }

    override fun updateToolbarElevation() {
        super.updateToolbarElevation()
        // Re-evaluate the scroll dependent state for the current position
        scrollListener?.onScrolled(recyclerView, 0, 0)
    }

    /**
     * Runs Recycler's setup and then the onRecyclerCreated hook; overrides must call super or the
     * list is never built.
     */
    @CallSuper
    override fun onCreateView(savedInstanceState: Bundle?) {
        super<Recycler>.onCreateView(savedInstanceState)
        onRecyclerCreated()
    }

    /**
     * Runs the same Recycler setup as onCreateView but skips onRecyclerCreated.
     */
    final override fun createRecycler(savedInstanceState: Bundle?) {
        super<Recycler>.onCreateView(savedInstanceState)
    }

    override fun itemWidth(viewType: Int): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun hasPendingUpdates(): Boolean {
        return false
    }

    /**
     * Falls back to the RecyclerView when there is no container.
     */
    override val contentLayout: View?
        get() = container ?: recyclerView

    /**
     * Every view type gets an EmptyViewHolder unless a subclass overrides this.
     */
    override fun createHolder(v: View, viewType: Int): ContentHolder {
        return EmptyViewHolder(v)
    }

    override val filteredItems: List<T>?
        get() = null

    /**
     * True whenever filteredItems is non-null, even if the list is empty.
     */
    override val hasFilteredItems: Boolean
        get() = filteredItems != null

    override val pendingItems: List<T>?
        get() = null

    override fun getItemTitle(position: Int): String? {
        return null
    }

    override fun isAutoLoading(): Boolean {
        return false
    }

    override fun isEmpty(): Boolean {
        return super<Recycler>.isEmpty()
    }

    final override val activity: Activity?
        get() = this

    override fun getName() = javaClass.simpleName

    override fun hasHeader(): Boolean {
        return false
    }

    override fun shouldRefresh(): Boolean = isOutdated()

    override fun onCleanup() {
    }

    /**
     * The toolbar reacts first, then the recycler with the same configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super<ToolbarActivity>.onConfigurationChanged(newConfig)
        super<Recycler>.onConfigurationChanged(newConfig)
    }

    /**
     * Re-enables swipe, then runs Recycler's view teardown before the activity's own onDestroy.
     */
    override fun onDestroy() {
        setSwipeEnabled(true)
        onDestroyView()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super<Recycler>.onDestroyView()
    }

    /**
     * Pausing stops the recycler before the toolbar activity, the reverse of the order used in
     * onResume.
     */
    override fun onPause() {
        super<Recycler>.onPause()
        super<ToolbarActivity>.onPause()
    }

    /**
     * A pull-to-refresh gesture triggers a full reload.
     */
    override fun onRefresh() {
        reload()
    }

    override fun onResume() {
        super<ToolbarActivity>.onResume()
        super<Recycler>.onResume()
    }

    /**
     * The framework saves its state first, then the recycler state goes into the same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveRecyclerState(outState)
    }

    override fun getLoadError(savedInstanceState: Bundle): Throwable? {
        return super<Recycler>.getLoadError(savedInstanceState)
    }

    final override val inflater: LayoutInflater
        get() = layoutInflater

    final override fun reload() {
        super<Recycler>.reload()
    }

    final override fun updateTimestamp(value: Long) {
        timestamp = value
    }

    /**
     * Also enabled while refreshing or while the list is not at the top, where
     * canScrollVertically(-1) returns true.
     */
    override fun isRecyclerEnabled() = super.isRecyclerEnabled() || refreshing || recyclerView.canScrollVertically(-1)

    /**
     * indexOf finds only the first equal item when there are duplicates, and returns -1 when there
     * is none.
     */
    override fun remove(item: T): T? {
        return remove(items.indexOf(item))
    }

    override fun remove(index: Int): T? {
        return super<Recycler>.remove(index)
    }

    override fun removeAll(predicate: (T) -> Boolean): List<T> {
        return super<Recycler>.removeAll(predicate)
    }

    override fun requestLayout() {
        super<Recycler>.requestLayout()
    }

    @Dimension
    override fun getItemSpacing(): Int {
        return 0
    }

    /**
     * Replaces the item in place, notifies that position, and returns the old value; an invalid
     * index throws before any notify.
     */
    override fun set(index: Int, item: T): T {
        val removed = items.set(index, item)
        notifyItemChanged(index)
        return removed
    }

    /**
     * Rows wrap their content in height, while itemWidth makes them fill the parent's width.
     */
    override fun itemHeight(viewType: Int): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override val canShowFastScroll: Boolean
        get() = true

    override val footerCount: Int
        get() = 0

    override fun hasRefreshButton() = false

    override fun isReversed(): Boolean {
        return false
    }

    /**
     * The listener is built around this activity, so it reads this recycler's state.
     */
    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    final override val toolbarActivity: ToolbarActivity
        get() = this

    final override val fragment: Fragment?
        get() = null

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Holder for the empty-state row; it ignores any item passed to bind, and clear resets the
     * message text to null.
     */
    open inner class EmptyViewHolder(v: View) : ContentHolder(v), EmptyHolder {
        /**
         * Looked up once, on first access, inside the holder's own item view.
         */
        override val emptyText: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.tvEmpty) }

        override fun clear() {
            emptyText.text = null
        }

        override fun bind(position: Int, item: T) {}
    }

    /**
     * Passes holdsItem as false and corrects out-of-bounds margins once, when the holder is
     * constructed.
     */
    abstract inner class ContentHolder(v: View) : ItemHolder(v, false) {
        init {
            fixOutOfBoundsViewMargin(v)
        }

        override fun bind(position: Int, item: T) {}
    }

    /**
     * Ties every holder to this enclosing activity; holdsItem defaults to true for holders that
     * display an item.
     */
    abstract inner class ItemHolder(v: View, holdsItem: Boolean = true) : BaseHolder<T>(this@RecyclerActivity, v, holdsItem)
}
