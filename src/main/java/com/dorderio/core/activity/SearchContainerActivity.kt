/*
 * An activity that adds a search action to the ContainerActivity menu and passes SearchView and
 * menu-item callbacks to the Search defaults. It fixes the return values those platform listeners
 * expect. Search state is restored before super.onCreate so the query fields are set before the
 * superclass builds the screen. It is saved after the superclass state.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.dorderio.core.util.Search
import com.dorderio.core.R

open class SearchContainerActivity : ContainerActivity(), Search {
    override var searchAction: MenuItem? = null
    override var placeholder: MenuItem? = null
    override var searchView: SearchView? = null
    override var query: String = ""

    override val menuResource: Int get() = R.menu.search

    override fun onCreate(savedInstanceState: Bundle?) {
        onRestoreSearchState(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateSearchMenu(created: Boolean, menu: Menu, itemId: Int, hint: String?, text: String?): Boolean {
        super<Search>.onCreateSearchMenu(created, menu, itemId, hint, text)
        return created
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The base menu result is passed on as the created flag, and the same flag is returned
        // after the search items are added.
        return onCreateSearchMenu(super.onCreateOptionsMenu(menu), menu)
    }

    override fun onSuggestionSelect(position: Int): Boolean {
        // Returning true marks the suggestion selection as handled.
        return true
    }

    override fun onSuggestionClick(position: Int): Boolean {
        super<Search>.onSuggestionClick(position)
        // Returning true tells SearchView the click was handled, so it does not run its own
        // suggestion action.
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        super<Search>.onMenuItemActionCollapse(item)
        // Returning true lets the action view collapse; onMenuItemActionExpand likewise returns
        // true to allow expanding.
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        super<Search>.onMenuItemActionExpand(item)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean = super<Search>.submitQuery(query, true)

    override fun onQueryTextChange(newText: String?): Boolean {
        super<Search>.onQueryTextChange(newText)
        // Returning false leaves SearchView to carry out its default handling of the text change.
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        onSaveSearchState(outState)
    }
}
