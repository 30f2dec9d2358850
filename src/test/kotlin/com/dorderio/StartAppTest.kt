/*
 * Boots the app under Robolectric as a launcher would. The test asks the package manager for the
 * activity answering a launcher intent in this package, builds it through its full start and
 * drains the main looper. It then prints the view tree under the app bar's parent and the
 * toolbar's menu titles, and expects the menu to hold exactly the search action.
 */
package com.dorderio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dorderio.app.Dorderio
import com.dorderio.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part of starting the app: launches the manifest's launcher activity in the
 * Dorderio application and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun launcherScreenShows() {
        val app = RuntimeEnvironment.getApplication() as Dorderio
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws if no activity, or more than one, answers the launcher intent, which
        // fails the test.
        val name = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch).setup().get()
        // This runs work posted to the main thread during startup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("${app.javaClass.simpleName} started $name")
        print(activity.window.decorView.findViewById<View>(R.id.appBar).parent as View, "")
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        (0 until menu.size()).forEach { println("menu item: ${menu.getItem(it).title}") }
        assertNotNull(menu.findItem(R.id.action_search))
        assertEquals(1, menu.size())
    }

    private fun print(view: View, indent: String) {
        // Views without an id have a nonpositive id, so they print with no name.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
