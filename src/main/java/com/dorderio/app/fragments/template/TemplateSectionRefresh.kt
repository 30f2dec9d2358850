/*
 * Reloads a template section's items from its current templates.
 */
package com.dorderio.app.fragments.template

/**
 * toList passes setItems a list copied from templates().
 */
internal fun TemplateSection.refreshTemplates() = setItems(templates().toList())
