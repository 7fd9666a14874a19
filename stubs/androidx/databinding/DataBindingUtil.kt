/*
 * Stand-in for androidx.databinding's DataBindingUtil (the data binding runtime is not served by
 * any registry here), with the one member the app calls. Where the real library asks the binder
 * mapper that data binding generates, this finds the app's hand-written binding class by the
 * layout's name, as data binding names it (layout/activity_live_session.xml:
 * databinding.ActivityLiveSessionBinding), and calls its static bind(View).
 */
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    /** The package of the app's binding classes. */
    private const val BINDING_PACKAGE = "databinding"

    /** Sets the activity's content to the layout and returns the layout's binding of it. */
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val view = content.getChildAt(content.childCount - 1)
        val name = activity.resources.getResourceEntryName(layoutId)
            .split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        val bind = Class.forName("$BINDING_PACKAGE.${name}Binding").getMethod("bind", View::class.java)
        @Suppress("UNCHECKED_CAST")
        return bind.invoke(null, view) as T
    }
}
