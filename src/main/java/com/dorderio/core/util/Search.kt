/*
 * Gives a screen its search behaviour through default methods. query is saved and restored under
 * KEY_QUERY and follows every text change. onCreateSearchMenu, called once the menu exists,
 * connects the item and the view to these listeners. Expanding the item then writes query back
 * into the view.
 */
package com.dorderio.core.util

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.dorderio.core.R

/**
 * A screen with a search action in its menu, whose query survives recreation.
 */
interface Search : SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, MenuItem.OnActionExpandListener {
    var searchAction: MenuItem?
    var placeholder: MenuItem?
    var searchView: SearchView?
    var query: String

    /**
     * A null bundle or a missing key leaves query as it is.
     */
    fun onRestoreSearchState(savedInstanceState: Bundle?) {
        savedInstanceState?.getString(KEY_QUERY)?.let { query = it }
    }

    fun onSaveSearchState(outState: Bundle) = outState.putString(KEY_QUERY, query)

    /**
     * Connects the search action of the created menu, and opens it on the given text, if any.
     */
    fun onCreateSearchMenu(created: Boolean, menu: Menu, itemId: Int = R.id.action_search, hint: String? = null, text: String? = query): Boolean {
        // If the menu has no such item, searchAction and searchView become null, and every later
        // call through them does nothing.
        searchAction = menu.findItem(itemId)?.also { it.setOnActionExpandListener(this) }
        searchView = (searchAction?.actionView as? SearchView)?.also {
            it.queryHint = hint
            it.setOnQueryTextListener(this)
            it.setOnSuggestionListener(this)
        }
        if (!text.isNullOrEmpty()) searchAction?.expandActionView()
        return created
    }

    override fun onSuggestionClick(position: Int) = false

    /**
     * The search view opens on the current query.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        // The query is copied now because the view's text is set a frame later, and any text
        // change before then overwrites query through onQueryTextChange.
        val text = query
        searchView?.post { searchView?.setQuery(text, false) }
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onQueryTextChange(newText: String?): Boolean {
        query = newText.orEmpty()
        return false
    }

    /**
     * Makes the text the screen's query; a submitted query also closes the keyboard.
     */
    fun submitQuery(query: String?, submit: Boolean): Boolean {
        this.query = query.orEmpty()
        if (submit) searchView?.clearFocus()
        return true
    }

    companion object {
        const val KEY_QUERY = "search_query"
    }
}
