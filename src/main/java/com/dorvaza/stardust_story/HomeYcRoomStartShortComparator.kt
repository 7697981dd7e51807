/*
 * Sorts rooms by the wrapped comparator first, then breaks its ties by ascending startShort.
 */
package com.dorvaza.stardust_story

class HomeYcRoomStartShortComparator(
    private val thenBy: Comparator<HomeYcRoom>
) : Comparator<HomeYcRoom> {
    override fun compare(
        o: HomeYcRoom,
        o1: HomeYcRoom
    ): Int {
        val base = thenBy.compare(o, o1)
        // startShort is read only when thenBy reports a tie.
        if (base != 0) return base
        return compareValues(o.startShort, o1.startShort)
    }
}
