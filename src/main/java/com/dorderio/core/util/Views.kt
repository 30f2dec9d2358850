/*
 * Helps fragments reach their views. The delegate ties its cache to the identity of the fragment's
 * current view object, so a recreated view is searched again. The layout helper defers work past
 * the next layout and skips it if the owner's lifecycle has ended.
 */
package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import android.widget.EdgeEffect
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import kotlin.reflect.KProperty

/**
 * Finds a view in the fragment's current view on first read and keeps it until the fragment's view
 * is replaced. Reading a missing view throws unless the view is optional.
 */
class LazyViewById<V : View?>(private val fragment: Fragment, private val id: Int, private val optional: Boolean = false) {
    private var root: View? = null
    private var found: View? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val view = fragment.view
        // Identity, not equality, decides this. After the view is destroyed, fragment.view is
        // null, so found becomes null too, and a required view throws until a new view exists.
        if (view !== root) {
            root = view
            found = view?.findViewById(id)
        }
        check(found != null || optional) { "${property.name} is not in the view of ${fragment.javaClass.simpleName}" }
        @Suppress("UNCHECKED_CAST")
        return found as V
    }
}

val Fragment.isViewCreated: Boolean
    get() = view != null

fun Fragment.hasView(): Boolean = isViewCreated

fun Fragment.findToolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

/**
 * Runs the action once, after the view's next layout pass, unless the owner is destroyed by then.
 */
fun <V : View> V.onGlobalLayout(owner: LifecycleOwner, action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed first so the action runs at most once, even if layout
            // happens again.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            if (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) action()
        }
    })
    // This forces a layout pass so the listener fires even when nothing else would lay out the
    // view again.
    requestLayout()
}

/**
 * Colours the glow shown when the pager is dragged past its first or last page.
 */
fun setEdgeColor(pager: ViewPager, color: Int) {
    for (name in arrayOf("mLeftEdge", "mRightEdge")) {
        val field = ViewPager::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(pager) as EdgeEffect).color = color
    }
}
