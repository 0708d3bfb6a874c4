/*
 * Lists three theme choices: following the system, light or dark.
 */
package com.zenmerex.app

enum class ThemeMode { System, Light, Dark }
