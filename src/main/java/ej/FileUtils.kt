/*
 * Forwards an exception to ErrorUtils.logException, callable statically from Java.
 */
package ej

import utils.ErrorUtils

object FileUtils {
    @JvmStatic
    fun logException(e: Exception) = ErrorUtils.logException(e)
}
