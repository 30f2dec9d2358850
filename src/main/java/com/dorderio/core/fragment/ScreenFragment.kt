/*
 * Base for screens. onCreateView inflates layoutId when it is nonzero and otherwise gives no view.
 * The view callback passes on to the one-argument onViewCreated hook. The open members are
 * defaults for screens to override: a back press reports whether it was consumed, onShown marks
 * becoming the visible page, and the visibility hint is forwarded to onVisibleToUser.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout

/**
 * A screen shown by a toolbar activity, alone or as a page of a pager. Its view is inflated from
 * layoutId.
 */
abstract class ScreenFragment : Fragment() {

    open val layoutId: Int get() = 0

    open val showToolbarElevation: Boolean get() = true

    open val hasChildScreens: Boolean get() = false

    /**
     * A hidden screen skips the work it does on resume.
     */
    val skipResume: Boolean get() = isHidden

    /**
     * The screen this one is nested in, which then decides when it is displayed.
     */
    val containerScreen: ScreenFragment? get() = parentFragment as? ScreenFragment

    /**
     * This is non-null only while this screen's view sits directly in a ViewPager, as a page's
     * view does.
     */
    val parentPager: ViewPager? get() = view?.parent as? ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (layoutId != 0) inflater.inflate(layoutId, container, false) else null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    open fun onViewCreated(savedInstanceState: Bundle?) {}

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        @Suppress("DEPRECATION")
        super.setUserVisibleHint(isVisibleToUser)
        onVisibleToUser(isVisibleToUser)
    }

    open fun onVisibleToUser(isVisibleToUser: Boolean) {}

    /**
     * The action runs at once or never; it is not queued for later when the screen is not visible.
     */
    fun runWhenVisible(action: () -> Unit) {
        if (isVisible) action()
    }

    /**
     * Called when this screen becomes the one the user sees.
     */
    open fun onShown() {}

    /**
     * True when the back press was handled here.
     */
    open fun onBackPressed() = false

    open fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {}

    /**
     * By default a screen is ready only once it is resumed.
     */
    open fun isReadyForDisplay() = isResumed

    open fun onPageDisplayed() {}

    open fun canClose() = true
}
