/*
 * Holds one drop entry in a feed item: who won which item, its icon and quantity.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallGlobalDrop(val winner: String, val item: String, val icon: String, val qty: Int)
