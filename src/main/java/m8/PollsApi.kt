/*
 * Keeps the participants list in step with SessionManager. Each change in the view model's
 * participant count rereads the list, and a row tap finds the participant by position in the last
 * snapshot. Accepting a hand raise asks the HMS SDK to change the peer's role and marks the title.
 * Rejecting instead broadcasts a rejection message. The hand-raise flag is held in a field, so a
 * recreated view shows it again.
 */
package m8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.gson.Gson
import databinding.FragmentLivePanelBinding
import hms.HmsSdkHolder
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage
import session.SessionManager

/**
 * The participants panel: the attendees, following the room's participant list, and a raised-hand
 * mark on its title while a student's hand raise is accepted. A tap on a student whose hand is
 * raised asks the tutor to accept (the student goes on stage) or reject the hand raise.
 */
class PollsApi : Fragment() {
    private val adapter = AttendeeAdapter()
    private var binding: FragmentLivePanelBinding? = null
    private var handRaiseAccepted = false
    /**
     * The snapshot the adapter shows. Row positions index into it, so it must be replaced together
     * with the adapter's items.
     */
    private var shown: List<RoomParticipants> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).also {
            binding = it
            it.panelTitle.setText(R.string.label_participants)
            it.panelList.adapter = adapter
            // getOrNull ignores a tap whose position falls outside the snapshot, such as
            // RecyclerView.NO_POSITION (-1).
            adapter.onRowClick = { position -> shown.getOrNull(position)?.let(::answerHandRaise) }
            // Reapplies a flag that was set before this view existed or before it was recreated.
            setHandRaiseAccepted(handRaiseAccepted)
        }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? LiveSessionActivity)?.mLiveSessionViewModel?.getParticipantCount()?.observe(viewLifecycleOwner) { refresh() }
        // Fills the list straight away, which also covers the case where there is no view model to
        // observe.
        refresh()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun setHandRaiseAccepted(accepted: Boolean) {
        handRaiseAccepted = accepted
        val mark = if (accepted) R.drawable.ic_new_hand_raise else 0
        binding?.panelTitle?.setCompoundDrawablesWithIntrinsicBounds(0, 0, mark, 0)
    }

    private fun refresh() {
        // toList takes a copy, so later changes in SessionManager cannot shift the participants
        // that row positions refer to.
        shown = SessionManager.getInstance().getParticipants().toList()
        adapter.raised = shown.map { it.studentMetaData?.handraiseStatus == RAISED }
        adapter.items = shown.map { it.name.orEmpty() }
    }

    private fun answerHandRaise(participant: RoomParticipants) {
        val activity = activity as? LiveSessionActivity ?: return
        val peer = participant.hmsPeer ?: return
        // Only a participant whose status is HR_REQ gets the dialog; other taps do nothing.
        if (participant.studentMetaData?.handraiseStatus != RAISED) return
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.has_sent_hand_raise, participant.name))
            .setPositiveButton(R.string.accept) { _, _ ->
                val role = activity.mLiveSessionViewModel.getOnStageRole() ?: return@setPositiveButton
                HmsSdkHolder.getHmsSdk()?.changeRoleOfPeer(peer, role, true, activity.roleChangeListener(participant, activity))
                // The mark is set as soon as the role change is requested, not when it succeeds.
                setHandRaiseAccepted(true)
            }
            .setNegativeButton(R.string.reject) { _, _ ->
                val message = Gson().toJson(HandRaiseMessage(participant.hmsUniqueID))
                // The rejection goes to the whole room, typed HR_REQ_REJ and carrying the
                // student's hmsUniqueID. A send failure is reported through the activity.
                HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(message, "HR_REQ_REJ", object : HMSMessageResultListener {
                    override fun onSuccess(hmsMessage: HMSMessage) {}
                    override fun onError(error: HMSException) = activity.reportHmsError(error, analytics.AnalyticsErrorCode.HMS_STANDARD_ERR)
                })
            }
            .show()
    }

    companion object {
        private const val RAISED = "HR_REQ"
    }
}
