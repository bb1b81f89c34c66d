/*
 * Enumerates the app's theme choices: follow system, light or dark.
 */
package com.calraro.utils

enum class ThemeMode {
    SYSTEM, LIGHT, DARK
}
