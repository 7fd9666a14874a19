/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves: the members the app
 * calls. It downloads for real, over HTTP on a thread of its own, and reports on the main thread.
 */
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

object PRDownloader {
    private val ids = AtomicInteger()

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    internal fun nextId() = ids.incrementAndGet()
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, File(dirPath, fileName))
}

class DownloadRequest(private val url: String, private val file: File) {
    /**
     * Starts the download and returns its id; the listener hears of its end.
     */
    fun start(listener: OnDownloadListener): Int {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val error = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    file.parentFile?.mkdirs()
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    null
                } else {
                    Error("${connection.responseCode} ${connection.responseMessage}")
                }
            } catch (e: IOException) {
                Error(null)
            }
            main.post { if (error == null) listener.onDownloadComplete() else listener.onError(error) }
        }.start()
        return PRDownloader.nextId()
    }
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error)
}

/**
 * serverErrorMessage is the server's status for an answer other than OK, null when none came.
 */
class Error(val serverErrorMessage: String?)
