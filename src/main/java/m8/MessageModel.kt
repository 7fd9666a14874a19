/*
 * Gives the shared panel layout the polls title, with a PollResultsAdapter as its list.
 */
package m8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import databinding.FragmentLivePanelBinding

/** The broadcaster's polls panel: the results of the class's poll. */
class MessageModel : Fragment() {
    /**
     * Created with the fragment rather than its view, so it outlives each recreated view.
     */
    private val adapter = PollResultsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).apply {
            panelTitle.setText(R.string.label_polls)
            panelList.adapter = adapter
        }.root
}
