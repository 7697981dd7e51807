/*
 * Routes a card tap by the entry's id: one id calls the supplied callback, two set their own flag
 * in shared state, and any other id stores the entry in buildingEntry.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

/** Opens the home of a community that has one; any other community is shown as still being built. */
internal class CommunityCardClick(
    private val entry: CommunityEntry,
    private val onOpenMadokaHome: () -> Unit,
    private val showClHome: MutableState<Boolean>,
    private val showStarHome: MutableState<Boolean>,
    private val buildingEntry: MutableState<CommunityEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        when (entry.id) {
            "madoka" -> {
                onOpenMadokaHome()
            }
            "clannad" -> {
                showClHome.value = true
            }
            "planetaria" ->
            showStarHome.value = true
            else -> {
                // Ids are compared exactly, so any unlisted or differently cased id ends up here.
                buildingEntry.value = entry
            }
        }
    }
}
