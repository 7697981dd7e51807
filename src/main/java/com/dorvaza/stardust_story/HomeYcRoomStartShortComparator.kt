/*
 * Sorts rooms by the wrapped comparator first, then breaks its ties by ascending startShort.
 */
package com.dorvaza.stardust_story

class HomeYcRoomStartShortComparator(
    private val primary: Comparator<HomeYcRoom>
) : Comparator<HomeYcRoom> {
    override fun compare(
        a: HomeYcRoom,
        b: HomeYcRoom
    ): Int {
        val base = primary.compare(a, b)
        // startShort is read only when primary reports a tie.
        if (base != 0) return base
        return compareValues(a.startShort, b.startShort)
    }
}
