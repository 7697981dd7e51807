/*
 * Four modal states, each holding just the key that selects its item.
 */
package com.dorvaza.stardust_story

/**
 * Sealed, so a when over it can be exhaustive without an else branch.
 */
internal sealed interface MadokaHallItemModalState {
    data class Skill(val name: String) : MadokaHallItemModalState
    data class Equip(val slot: String) : MadokaHallItemModalState
    data class Inventory(val type: String, val index: Int) : MadokaHallItemModalState
    data class Market(val id: Int) : MadokaHallItemModalState
}
