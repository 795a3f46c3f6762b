package com.pririvan.dnewmusicplayer.util

import java.util.Random

object RandomChance {
    /**
     * Bound 1 always gives true; zero or negative makes nextInt throw.
     */
    fun rollChance(bound: Int): Boolean {
        // true with a chance of one in bound; bound must be positive
        return Random().nextInt(bound) == 0
    }
}
