/*
 * Pairs a displayed count, kept as text, with its label.
 */
package com.dorvaza.stardust_story

data class MeStat(val count: String, val label: String)
