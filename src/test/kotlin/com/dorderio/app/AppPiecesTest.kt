/*
 * Checks app pieces in isolation under Robolectric: a brand kit dialog fed through BusEvent, a
 * template section refreshed from changed arguments, the US postcode pattern, and the row view
 * binders. Each test shows its screen in a newly built activity. It drains the main looper so
 * posted work runs before the asserts.
 */
package com.dorderio.app

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.businesscard.main.OptionalViewBinder
import com.dorderio.app.fragments.businesscard.main.RequiredViewBinder
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.fragments.template.refreshTemplates
import com.dorderio.app.model.BrandKitItem
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A test screen that records each brand kit item with its entity name, then lets the base class
 * handle it.
 */
class CardPlaceholders : BrandKitElementsWithPlaceholders<String>() {
    override val entity = "card"
    val handled = mutableListOf<String>()

    override suspend fun handleBrandKitItem(item: BrandKitItem, entity: String) {
        handled += "${item.name} for $entity"
        super.handleBrandKitItem(item, entity)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppPiecesTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This is a getter, so each read builds and starts a new activity.
     */
    private val activity get() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Reads the first laid-out row, which must be a TextView.
     */
    private fun firstRow(list: RecyclerView) = (list.getChildAt(0) as TextView).text.toString()

    @Test
    fun postedBrandKitItemsReachTheOpenScreen() {
        val screen = CardPlaceholders()
        screen.show(activity.supportFragmentManager, "brand kit")
        idle()
        // This is not a BrandKitItem, so the screen is expected to ignore it and record nothing.
        BusEvent.post("not an item")
        BusEvent.post(BrandKitItem("logo"))
        idle()
        assertEquals(listOf("logo for card"), screen.handled)
        assertEquals("logo", firstRow(screen.recyclerView))
    }

    @Test
    fun templateSectionShowsItsTemplates() {
        val section = TemplateSection()
        section.arguments = Bundle().apply { putStringArrayList(TemplateSection.TEMPLATES, arrayListOf("invoice")) }
        section.show(activity.supportFragmentManager, "templates")
        idle()
        // The arguments bundle is changed in place, and refreshTemplates is expected to pick up
        // two templates with receipt first.
        section.requireArguments().putStringArrayList(TemplateSection.TEMPLATES, arrayListOf("receipt", "invoice"))
        section.refreshTemplates()
        idle()
        assertEquals(2, section.recyclerView.childCount)
        assertEquals("receipt", firstRow(section.recyclerView))
    }

    @Test
    fun usPostcodes() {
        val us = Constants.POSTCODE_FORMAT_BY_COUNTRY.getValue("US")
        // Five digits match, with or without a four-digit suffix and hyphen; four digits or a
        // short suffix do not.
        listOf("12345", "12345-6789", "123456789").forEach { assertTrue(it, us.matches(it)) }
        listOf("1234", "12345-67").forEach { assertFalse(it, us.matches(it)) }
    }

    @Test
    fun viewBindersFindTheirViewInTheRow() {
        // The row's only child has id 7, and id 8 is absent from the row.
        val row = FrameLayout(activity).apply { addView(View(context).apply { id = 7 }) }
        val holder = object : RecyclerView.ViewHolder(row) {}
        assertSame(row.getChildAt(0), RequiredViewBinder(holder, 7)())
        assertNull(OptionalViewBinder(holder, 8)())
        try {
            RequiredViewBinder(holder, 8)()
            // This line is reached only if the required binder did not throw. The catch accepts
            // only a NullPointerException.
            throw AssertionError("a missing view must throw")
        } catch (expected: NullPointerException) {
        }
    }
}
