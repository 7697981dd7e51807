/*
 * Describes one star point, placed by fractions of the drawing area's width and height rather than
 * pixels.
 */
package com.dorvaza.stardust_story

data class PortalStar(
    val xRatio: Float,       // x 坐标相对于宽度的比例浮点数
    val yRatio: Float,       // y 坐标相对于高度的比例浮点数
    val radiusDp: Float,     // 星辰光点半径，单位 dp
    val colorIndex: Int,     // 颜色预设索引
    val phaseOffset: Float   // 相位偏移
)
