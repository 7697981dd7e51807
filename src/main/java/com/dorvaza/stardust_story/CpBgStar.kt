/*
 * Private value type holding fx, fy and size floats with a color kept as a Long.
 */
package com.dorvaza.stardust_story

private data class CpBgStar(val fx: Float, val fy: Float, val size: Float, val color: Long)
