package livetools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import chat.ChatAdapter
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import databinding.FragmentLivePanelBinding

/**
 * The course panel: the class's course (name, description) with a details button that opens its
 * page, and the buy button, which asks the hosting screen to leave the class for the purchase.
 */
class Preferences : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).apply {
            panelTitle.setText(R.string.label_course)
            val viewModel = (activity as? LiveSessionActivity)?.mLiveSessionViewModel
            viewModel?.getLiveCourseDetails()?.details?.let { details ->
                root.addView(TextView(inflater.context).apply { text = details.name })
                root.addView(TextView(inflater.context).apply { text = details.description })
                root.addView(Button(inflater.context).apply {
                    setText(R.string.course_details)
                    setOnClickListener { viewModel.openCourseDetails() }
                })
            }
            root.addView(Button(inflater.context).apply {
                setText(R.string.buy_course)
                setOnClickListener {
                    (activity as? ChatAdapter.ChatCountCallback)?.finishLiveSessionFromBuyPopup()
                }
            })
        }.root
}
