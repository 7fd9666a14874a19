/*
 * Receives a result: a path on success or a message on error.
 */
package callbacks

interface DownloadCallback {
    fun onSuccess(path: String)
    fun onError(message: String)
}
