package chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.FragmentLivePanelBinding

/**
 * The live chat: a sheet of its own, or the side panel when the screen puts it in its fragment
 * container.
 */
class ChatBottomSheet : BottomSheetDialogFragment() {
    private val adapter = ChatAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).apply {
            panelTitle.setText(R.string.label_chat)
            panelList.adapter = adapter
        }.root
}
