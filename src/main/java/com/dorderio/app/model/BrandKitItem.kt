package com.dorderio.app.model

/**
 * An element of the user's brand kit, such as a logo, colour or font, by name.
 */
data class BrandKitItem(val name: String)
