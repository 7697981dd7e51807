/*
 * Sealed set of overlay kinds, where only GuideDetail carries data: a guide id.
 */
package com.dorvaza.stardust_story

/** 覆盖层类型 */
sealed interface MadokaHallOverlayKind {
    object Record : MadokaHallOverlayKind
    object Chat : MadokaHallOverlayKind
    data class GuideDetail(val guideId: Int) : MadokaHallOverlayKind
}
