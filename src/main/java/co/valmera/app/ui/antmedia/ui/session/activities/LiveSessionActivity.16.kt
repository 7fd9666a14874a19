package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.appcompat.app.AlertDialog
import bc.StringUtils
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import ej.AppLogger
import ej.DateFormatter
import i8.SessionEventEndLiveSession
import i8.SessionEventLiveSessionActivity
import j8.HandRaiseState
import java.util.Date
import java.util.Locale
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sessionstore.HMSKeyChangeListener
import o8.ChatCountProvider
import r8.SessionEventListener
import s8.SessionManager
import t8.LiveSessionViewModel
import u8.ChatType

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatCountProvider.ChatCountCallback {

    private var isTutor: Boolean = false

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var dialog: AlertDialog? = null

    private var snackbar: Snackbar? = null


    // Routes chat, poll, hand-raise and microphone events received in the session
    override fun onMessageReceived(message: HMSMessage) {
        when(message.type) {
            "chat".uppercase() -> {
                if (StringUtils.checkBoolean(message.sender?.isLocal)) {
                    val time: String = DateFormatter.getTime(Date().time, DateFormatter.FORMAT_7) ?: ""
                    val newMessage: SendNewMessage = Gson().fromJson(message.message, SendNewMessage::class.java)
                    if (!mLiveSessionViewModel.isSendToTutors() && mLiveSessionViewModel.getSessionData().pc
                        && message.sender?.hmsRole?.name != "tutor")
                        return
                    mLiveSessionViewModel.handleReceivedMessage(newMessage)
                    SessionManager.get().chatMsgReceived(Messages(newMessage.user.name, newMessage.message, time,
                        ChatType.INCOMING_MESSAGE.ordinal, newMessage.user.id.toString(), false, newMessage.user.imageUrl,
                        message.sender?.hmsRole?.name == "tutor"))
                }
            }
            "poll_created".toUpperCase(Locale.getDefault()) -> {
                val createdPollData = Gson().fromJson(message.message, CreatedPollData::class.java)
                SessionManager.get().eventBus().post(SessionEventLiveSessionActivity(createdPollData))
            }
            "END_LIVE_SESSION" -> {
                if (!isTutor) {
                    SessionManager.get().eventBus().post(SessionEventEndLiveSession())
                }
            }
            "HR_REQ_REJ" -> {
                AppLogger.d("LiveSessionActivity", "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                val hrMsg = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor) {
                    AppLogger.d("LiveSessionActivity", "Constants.HR_REQ_REJ: ${hrMsg.userId},   " + dataManager.userId)

                    if (mLiveSessionViewModel.isMicrophoneOn())
                        muteThisPeer(true)

                    if (hrMsg.userId!!.toInt() == dataManager.userId) {
                        runDelayed({
                            showSessionEventMessage(
                                    getString(R.string.handraise_denied),
                                R.drawable.ic_new_hand_raise_message
                                    )
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                            mLiveSessionViewModel.changeHRState(false)
                        }, 0L)
                        mLiveSessionViewModel.updateHandRaiseState(HandRaiseState.HR_NONE)
                    }
                }
            }

            "STUDENT_MIC_UNMUTED" -> {
                if(isTutor) showSessionEventMessage(getString(R.string.student_unmuted_the_mic), R.drawable.ic_new_microphone_toast_on)
            }
            "STUDENT_MIC_MUTED" -> {
                if(isTutor) showSessionEventMessage(getString(R.string.student_muted_the_mic), R.drawable.ic_new_microphone_toast_off)
            }
        }
    }

}
