package util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

object DeeplinkHelper {
    /**
     * Opens the app's screen that the deeplink names, as valmera://SCREEN?paramOne=...&paramFive=...
     * with extras; nothing opens where the app has no such screen.
     */
    @JvmStatic
    fun openDeeplink(context: Context, model: DeeplinkModel, extras: Bundle?) {
        val uri = Uri.Builder().scheme("valmera").authority(model.screen.orEmpty())
            .apply { model.paramOne?.let { appendQueryParameter("paramOne", it) } }
            .apply { model.paramFive?.let { appendQueryParameter("paramFive", it) } }
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
        extras?.let(intent::putExtras)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
