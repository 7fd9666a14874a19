package livetools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import chat.ChatAdapter
import co.valmera.app.R
import databinding.FragmentLivePanelBinding

/** The course panel: its buy button asks the hosting screen to leave the class for the purchase. */
class Preferences : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).apply {
            panelTitle.setText(R.string.label_course)
            root.addView(Button(inflater.context).apply {
                setText(R.string.buy_course)
                setOnClickListener {
                    (activity as? ChatAdapter.ChatCountCallback)?.finishLiveSessionFromBuyPopup()
                }
            })
        }.root
}
