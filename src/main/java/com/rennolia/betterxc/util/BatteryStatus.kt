/*
 * Pairs battery charge, as a 0-to-1 fraction, with charging state.
 */
package com.rennolia.betterxc.util

data class BatteryStatus(
    val level: Float, // From 0 to 1
    val charging: Boolean
)
