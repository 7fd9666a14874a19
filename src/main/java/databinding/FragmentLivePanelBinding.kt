/*
 * Binds the live panel fragment layout: a title, a progress bar and a RecyclerView. inflate
 * creates the root against the given container, optionally adds it, and passes the layout root to
 * bind, which casts it and resolves the three views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Binding of layout/fragment_live_panel.xml, written by hand.
 */
class FragmentLivePanelBinding(
    val root: LinearLayout,
    val panelTitle: TextView,
    val panelProgress: ProgressBar,
    val panelList: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLivePanelBinding {
            val root = inflater.inflate(R.layout.fragment_live_panel, parent, false)
            // The view is added here only when asked, because a FragmentManager adds the view
            // returned from onCreateView itself. Adding it twice would throw
            // IllegalStateException, since the view would already have a parent.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentLivePanelBinding = FragmentLivePanelBinding(
            view as LinearLayout,
            view.findViewById(R.id.panel_title)!!,
            view.findViewById(R.id.panel_progress)!!,
            view.findViewById(R.id.panel_list)!!
        )
    }
}
