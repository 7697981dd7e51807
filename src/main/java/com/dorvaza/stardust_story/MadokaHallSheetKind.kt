/*
 * Lists, as a closed set, which sheet can be shown; every kind is a singleton except Sell, which
 * carries data.
 */
package com.dorvaza.stardust_story

internal sealed interface MadokaHallSheetKind {
    object Bag : MadokaHallSheetKind
    /**
     * Sell records which item type and index to sell.
     */
    data class Sell(val itemType: String, val index: Int) : MadokaHallSheetKind
    object CreateTeam : MadokaHallSheetKind
    object MyTeam : MadokaHallSheetKind
    object CreateGuide : MadokaHallSheetKind
    object MyGuides : MadokaHallSheetKind
    object MyMarket : MadokaHallSheetKind
    object Friends : MadokaHallSheetKind
}
