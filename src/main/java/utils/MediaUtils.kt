/*
 * Opens a local file in another app. The app's file provider turns the file into a content URI,
 * and the viewer gets read permission on that URI through the intent's flag.
 */
package utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object MediaUtils {
    /**
     * Opens the file in an app that views its type, through the app's file provider.
     */
    @JvmStatic
    fun openFile(context: Context, file: File) {
        // The authority must match the provider the app declares. FileProvider throws for a file
        // outside its configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, file.name, Toast.LENGTH_SHORT).show()
        }
    }
}
