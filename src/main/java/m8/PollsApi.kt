package m8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import databinding.FragmentLivePanelBinding

/**
 * The participants panel: the attendees, and a raised-hand mark on its title while a student's
 * hand raise is accepted.
 */
class PollsApi : Fragment() {
    private val adapter = AttendeeAdapter()
    private var binding: FragmentLivePanelBinding? = null
    private var handRaiseAccepted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).also {
            binding = it
            it.panelTitle.setText(R.string.label_participants)
            it.panelList.adapter = adapter
            setHandRaiseAccepted(handRaiseAccepted)
        }.root

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun setHandRaiseAccepted(accepted: Boolean) {
        handRaiseAccepted = accepted
        val mark = if (accepted) R.drawable.ic_new_hand_raise else 0
        binding?.panelTitle?.setCompoundDrawablesWithIntrinsicBounds(0, 0, mark, 0)
    }
}
