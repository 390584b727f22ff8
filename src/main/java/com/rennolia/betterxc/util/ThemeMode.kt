/*
 * Theme choices, each paired with the string that UiUtil.setNightMode matches.
 */
package com.rennolia.betterxc.util

enum class ThemeMode(val value: String) {
    LIGHT("light"),
    DARK("dark"),
    SYSTEM("system"),
}
