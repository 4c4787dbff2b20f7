/*
 * Builds the splash content on each call and shows it in a full-screen dialog that the user cannot
 * cancel. The service locator is initialised first. Then the cache decides between a web page
 * loaded from its local file and a centred column of logos. The dismissal is posted on the passed
 * view, so it runs three seconds later on that view's thread. The ad request starts only after the
 * dialog is on screen.
 */
package io.voodoo.splashscreen

import android.app.Dialog
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import io.voodoo.nativesplashscreen.R
import io.voodoo.splashscreen.service.locator.ServiceLocator

/**
 * Shows the splash screen over the game: the cached campaign page while one is valid, else the
 * native splash. It goes away after [DURATION_MILLIS], and the next campaign is requested meanwhile.
 */
object VoodooSplashScreen {
    private const val DURATION_MILLIS = 3000L

    @JvmStatic
    fun show(view: View, studioLogo: String?, voodooSauceVersion: String) {
        val context = view.context
        ServiceLocator.instance().init(context)

        val page = CacheManager.getInstance().currentFile
        val content: View = if (page != null) {
            WebView(context).apply { loadUrl("file://" + page.absolutePath) }
        } else {
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ImageView(context).apply { setImageResource(R.drawable.black_logo) })
                if (studioLogo != null) {
                    // The studio logo is a path inside the app's assets, and `use` closes the
                    // stream once the bitmap is decoded.
                    val logo = context.assets.open(studioLogo).use { BitmapFactory.decodeStream(it) }
                    addView(ImageView(context).apply { setImageBitmap(logo) })
                }
            }
        }

        val dialog = Dialog(context, R.style.NativeSplashScreenTheme)
        dialog.setContentView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setCancelable(false)
        dialog.show()
        // The check skips a dialog that is no longer showing when the delay ends.
        view.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, DURATION_MILLIS)

        AdManager.instance.requestAd(context, voodooSauceVersion)
    }
}
