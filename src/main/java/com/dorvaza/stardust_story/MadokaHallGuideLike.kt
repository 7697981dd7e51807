/*
 * The like button of a guide card: toggles the like on the server.
 */
package com.dorvaza.stardust_story

internal class MadokaHallGuideLike(
    private val state: MadokaHallState,
    private val guide: MadokaHallGuide,
) : () -> Unit {
    override fun invoke() {
        state.toggleGuideLike(guide.id)
    }
}
