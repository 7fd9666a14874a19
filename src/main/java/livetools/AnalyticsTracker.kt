package livetools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import co.valmera.app.R
import databinding.FragmentLivePanelBinding
import m8.PollOptionsAdapter

/**
 * The live tab that shows the running poll's options, with a spinner while a poll result loads.
 * Its enums name what the view model's tracker reports.
 */
class AnalyticsTracker : Fragment() {
    enum class Category { CHAT, QUALITY, HANDRAISE, POLL, SHARE }

    enum class Trigger { HANDRAISE, MANUAL_CLICK }

    private val adapter = PollOptionsAdapter()
    private var binding: FragmentLivePanelBinding? = null
    private var pollLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).also {
            binding = it
            it.panelTitle.setText(R.string.label_polls)
            it.panelList.adapter = adapter
            it.panelProgress.isVisible = pollLoading
        }.root

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun setPollLoading(loading: Boolean) {
        pollLoading = loading
        binding?.panelProgress?.isVisible = loading
    }
}
