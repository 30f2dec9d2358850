/*
 * Adds the fragment from createScreen to the container once and inflates menuResource as the
 * options menu unless it is 0.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.Menu
import androidx.fragment.app.Fragment
import com.dorderio.core.R

/**
 * A toolbar screen that hosts one screen fragment in its container, with the options menu given by
 * menuResource.
 */
open class ContainerActivity : ToolbarActivity() {

    open val menuResource: Int get() = 0

    /**
     * The screen to host, or null for an empty container.
     */
    open fun createScreen(): Fragment? = null

    override fun initializeView(savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the screen itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            createScreen()?.let { supportFragmentManager.beginTransaction().add(R.id.container, it).commitNow() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuResource != 0) menuInflater.inflate(menuResource, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
