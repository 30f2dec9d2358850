/*
 * Sets up the shared screen frame in onCreate, then hands over to initializeView through
 * onCreateView. On each resume it recomputes the toolbar's elevation from isRecyclerEnabled.
 * Subclasses adjust the frame through open hooks for layout, back press and busy state.
 */
package com.dorderio.core.activity

import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dorderio.core.R
import com.dorderio.core.base.headerElevation
import com.dorderio.core.base.recycler.ScrollListenersOwner
import com.google.android.material.appbar.AppBarLayout

/**
 * A screen with a toolbar in an app bar above a container, into which the subclass's layout is
 * inflated.
 */
abstract class ToolbarActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener {

    /**
     * True once onCreate has set up the views.
     */
    var created = false
        private set

    open var pendingPage = 0

    /**
     * A dialog shown while the user waits on work, if any.
     */
    var progressDialog: Dialog? = null

    /**
     * Looked up on every read, so null before the content view is set.
     */
    val container: ViewGroup? get() = findViewById(R.id.container)

    val appBar: AppBarLayout? get() = findViewById(R.id.appBar)

    /**
     * A screen shown over this one's content, if any.
     */
    open val overlayScreen: Fragment? get() = null

    open val layoutResourceId: Int get() = 0

    open fun getLayoutResId() = layoutResourceId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The frame must be in place before the toolbar, app bar and container can be found below.
        setContentView(R.layout.activity_toolbar)
        setSupportActionBar(findViewById(R.id.toolbar))
        appBar?.addOnOffsetChangedListener(this)
        // The subclass layout is attached to the container; a layout id of 0 inflates nothing.
        if (getLayoutResId() != 0) layoutInflater.inflate(getLayoutResId(), container, true)
        onCreateView(savedInstanceState)
        // Set only after initializeView returns, so code running inside it still sees false.
        created = true
    }

    open fun onCreateView(savedInstanceState: Bundle?) = initializeView(savedInstanceState)

    open fun initializeView(savedInstanceState: Bundle?) {}

    override fun onResume() {
        super.onResume()
        onScreenShown()
    }

    open fun onScreenShown() = updateToolbarElevation()

    /**
     * The toolbar is raised while content is scrolled under it.
     */
    open fun updateToolbarElevation() {
        // Flat at 0 when isRecyclerEnabled is false; otherwise 4dp, which is 8 pixels at density
        // 2.
        appBar?.elevation = if (isRecyclerEnabled()) headerElevation() else 0f
    }

    open fun isRecyclerEnabled() = false

    override fun onBackPressed() {
        if (!handleBackPress()) super.onBackPressed()
    }

    /**
     * True when the back press was handled here and must not close the screen.
     */
    open fun handleBackPress() = false

    open fun isBusy() = false

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {}

    /**
     * Only fragments added directly to this activity, not their child fragments.
     */
    fun forEachScrollListenersOwner(action: (ScrollListenersOwner) -> Unit) =
        supportFragmentManager.fragments.filterIsInstance<ScrollListenersOwner>().forEach(action)

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        // Dropping the reference after dismissing makes a second call do nothing.
        progressDialog = null
    }

    /**
     * Offline when there is no connectivity service, no active network, or the network is not
     * connected.
     */
    @Suppress("DEPRECATION")
    fun isOffline() = getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected != true
}
