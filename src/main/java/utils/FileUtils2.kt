/*
 * Finds the app's download folder in its external files directory, and looks there for an
 * attachment's file, named by the last path segment of its URL.
 */
package utils

import android.content.Context
import android.os.Environment
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File

object FileUtils2 {
    fun getDownloadDirectory(context: Context): String? =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path

    /**
     * The attachment's file in the download directory, when it has been downloaded.
     */
    fun getDownloadedFile(context: Context, attachment: Attachment): File? {
        // Without external storage there is no directory, so the result is null.
        val directory = getDownloadDirectory(context) ?: return null
        return File(directory, attachment.url.orEmpty().substringAfterLast("/")).takeIf { it.exists() }
    }
}
