package io.voodoo.splashscreen.utils

import android.content.Context
import android.os.Build

import java.util.Locale

/**
 * The first locale of the current configuration, or null when it has none.
 */
fun Context.locale(): Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)
} else {
    @Suppress("DEPRECATION")
    resources.configuration.locale
}
