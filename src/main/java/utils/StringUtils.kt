/*
 * Holds small static helpers for Java callers: null-or-empty string checks, an id check, a
 * nullable boolean check, a JSON metadata check, and view visibility. The many show and hide names
 * each end in the same extension call.
 */
package utils

import android.view.View
import extensions.hide
import extensions.invisible
import extensions.show
import extensions.visibility
import com.google.gson.JsonParser
import org.webrtc.SurfaceViewRenderer

object StringUtils {
    @JvmStatic
    fun visibleIf(visible: Boolean): Int = visible.visibility()

    /**
     * Null counts as empty, so isEmpty and isNullOrEmpty always give the same answer. isNotEmpty
     * and isNotNullOrEmpty are their negations.
     */
    @JvmStatic
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /**
     * An id is valid when it is set: -1 stands for none.
     */
    @JvmStatic
    fun isValid(id: Int?): Boolean = id != null && id != -1

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /**
     * Null counts as false, so checkBoolean(null) is false.
     */
    @JvmStatic
    fun checkBoolean(value: Boolean?): Boolean = value == true

    /** Trimmed, and empty for none. */
    @JvmStatic
    fun sanitize(text: String?): String = text?.trim().orEmpty()

    /** A peer's metadata that is a JSON object. */
    @JvmStatic
    fun isHmsMetaDataValid(metadata: String?): Boolean =
        runCatching { JsonParser.parseString(metadata.orEmpty()).isJsonObject }.getOrDefault(false)

    /** VISIBLE when visible, else GONE. */
    @JvmStatic
    fun toVisibility(visible: Boolean): Int = visibleIf(visible)

    /**
     * show, showView, visible and makeVisible all end in view.show().
     */
    @JvmStatic
    fun show(view: View) = view.show()

    @JvmStatic
    fun showView(view: View) = show(view)

    @JvmStatic
    fun visible(view: View) = show(view)

    @JvmStatic
    fun makeVisible(view: View) = show(view)

    /**
     * hide, hideView, gone and makeGone all end in view.hide().
     */
    @JvmStatic
    fun hide(view: View) = view.hide()

    @JvmStatic
    fun hideView(view: View) = hide(view)

    @JvmStatic
    fun gone(view: View) = hide(view)

    @JvmStatic
    fun makeGone(view: View) = hide(view)

    @JvmStatic
    fun invisible(view: View) = view.invisible()

    /** Lets the renderer's resources go. */
    @JvmStatic
    fun releaseView(view: SurfaceViewRenderer) = view.release()
}
