/*
 * A read-only bag entry that pairs an id and emoji with a float gain and a quantity.
 */
package com.dorvaza.stardust_story

internal data class CdBagItem(val id: Int, val emoji: String, val gain: Float, val qty: Int)
