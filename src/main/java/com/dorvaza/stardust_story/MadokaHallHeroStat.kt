/*
 * Holds one stat as three strings, plus a cls that defaults to empty when omitted.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallHeroStat(val ic: String, val lb: String, val vl: String, val cls: String = "")
