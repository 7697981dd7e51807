/*
 * Orders rooms by status rank: "pre" ranks 0, "playing" 1, and every other value 2.
 */
package com.dorvaza.stardust_story

class HomeYcRoomStatusComparator : Comparator<HomeYcRoom> {
    override fun compare(a: HomeYcRoom, b: HomeYcRoom): Int {
        // "pre" rooms first, then "playing", then everything else
        val first = when (a.status) {
            "pre" -> 0
            "playing" -> 1
            else -> 2
        }
        val second = when (b.status) {
            "pre" -> 0
            "playing" -> 1
            else -> 2
        }
        // Two rooms of different unknown statuses both rank 2, so they compare equal.
        return compareValues(first, second)
    }
}
