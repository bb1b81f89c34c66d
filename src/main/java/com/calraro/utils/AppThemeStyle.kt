/*
 * Lists the selectable theme styles, with AUTO as the final option.
 */
package com.calraro.utils

/** 主题风格。 */
enum class AppThemeStyle {
    CLASSIC,
    CYBERPUNK,
    FOREST,
    SAHARA,
    EMBER,
    AUTO;
}
