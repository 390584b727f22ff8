/*
 * Collects fixed directory and file names, preference keys, external URLs, a desktop browser user
 * agent and shortcut icon sizes shared across the app.
 */
package com.rennolia.betterxc.util

object Constants {
    /**
     * Directory names are bare segments with no separators.
     */
    const val ROOT_DIR: String = "better-xcloud"
    const val USERSCRIPTS_DIR: String = "userscripts"
    const val TMP_DIR: String = "tmp"
    const val SCREENSHOTS_DIR: String = "screenshots"

    const val MAIN_USERSCRIPT_FILE_NAME: String = "better-xcloud.user.js"

    // SharedPreferences keys
    const val PREF_CUSTOM_USERSCRIPT: String = "custom_userscript"
    const val PREF_WEB_LOCALE: String = "web_locale"
    const val PREF_IGNORE_STORAGE_PERMISSION: String = "ignore_storage_permission"

    const val URL_APP_RELEASES: String = "https://code.example/dev/app-android/releases"
    const val URL_SCRIPT_LATEST_RELEASE: String = "https://code.example/dev/app-script/releases/latest"
    const val URL_CUSTOM_WEBVIEW: String = "https://docs.example/guide/android-webview-implementation/"
    const val URL_NVIDIA_SHIELD_TV: String = "https://docs.example/guide/nvidia-shield-tv/"

    /**
     * A desktop Firefox on macOS user agent string.
     */
    const val USER_AGENT: String = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:125.0) Gecko/20100101 Firefox/125.0"

    /**
     * Equals 864; the padding below equals 240.
     */
    const val SHORTCUT_ICON_SIZE: Int = 432 * 2
    const val SHORTCUT_ICON_PADDING: Int = 120 * 2

    const val SHORTCUT_ICON_PIXEL_DENSITY: Int = 2
}
