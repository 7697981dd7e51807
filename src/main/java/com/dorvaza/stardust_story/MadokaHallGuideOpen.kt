/*
 * Click on a guide card: opens the guide's detail overlay.
 */
package com.dorvaza.stardust_story

internal class MadokaHallGuideOpen(
    private val state: MadokaHallState,
    private val guide: MadokaHallGuide,
) : () -> Unit {
    override fun invoke() {
        state.activeOverlay = MadokaHallOverlayKind.GuideDetail(guide.id)
    }
}
