/*
 * A list of template names read from the fragment arguments; setItems replaces the shown names
 * directly without touching the arguments.
 */
package com.dorderio.app.fragments.template

import android.view.View
import android.widget.TextView
import com.dorderio.core.fragment.RecyclerDialogFragment

/**
 * A section listing the templates given in its arguments.
 */
class TemplateSection : RecyclerDialogFragment<String>() {
    /**
     * Empty when there are no arguments or no list under TEMPLATES.
     */
    fun templates(): List<String> = arguments?.getStringArrayList(TEMPLATES).orEmpty()

    fun setItems(templates: List<String>) {
        items.clear()
        items.addAll(templates)
        refreshList(false)
    }

    /**
     * A reload through loadItems returns to the arguments' list and drops names given to setItems.
     */
    override suspend fun loadItems() = templates()

    override fun itemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1

    override fun createViewHolder(v: View, viewType: Int): BaseViewHolder =
        if (viewType == emptyViewType()) super.createViewHolder(v, viewType) else TemplateHolder(v)

    inner class TemplateHolder(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: String) {
            (itemView as TextView).text = item
        }
    }

    companion object {
        const val TEMPLATES = "templates"
    }
}
