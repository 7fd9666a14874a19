package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import chat.ChatFragment
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.GsonBuilder
import databinding.ActivityLiveSessionBinding
import device.DeviceUtils
import dialogs.ErrorDialog
import events.SessionEventListener
import extensions.hide
import extensions.makeInvisible
import extensions.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import sdk.HmsSdkHolder
import session.SessionManager
import utils.AppLogger
import utils.BlockedPackagesCallBack
import utils.BlockedPackagesChecker
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener,
    HMSKeyChangeListener, ChatFragment.ChatCountCallback {
    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isBroadcasting: Boolean = false
    var errorDialog: ErrorDialog? = null

    private var isAudioOnly: Boolean = false
    private var isTutor: Boolean = false
    private var menuState = MenuState.MENU_ITEM_ENTER

    private var monitorIntervalMs = INITIAL_MONITOR_INTERVAL

    /**
     * Plain Int constants, because setMenuVisibility takes the state as an Int.
     */
    private object MenuState {
        const val MENU_ITEM_COLLAPSE = 0
        const val MENU_ITEM_ENTER = 1
    }

    /**
     * state should be one of the MenuState constants. Any other value matches neither branch, but
     * the HMS-connected block at the end still runs.
     */
    fun setMenuVisibility(state: Int, preserveLocalPreview: Boolean = false) {
        AppLogger.d(TAG, "setMenuVisibility: $state")
        when (state) {
            MenuState.MENU_ITEM_ENTER -> {
                AppLogger.d(TAG, "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseView?.visibility = View.GONE
                binding?.controls?.ivVideoStatus?.hide()
                binding?.controls?.ivMicStatus?.hide()
                // preserveLocalPreview lets a caller enter the menu without tearing down the local
                // video preview.
                if (!preserveLocalPreview)
                    hideLocalVideoPreview()
                binding?.controls?.ivAspectRatio?.show()
                binding?.controls?.tvAspectRatio?.makeInvisible()
                binding?.tvTutorMic?.hide()
                binding?.tvTutorCam?.hide()
                binding?.tvStudentStatus?.show()
                if (mLiveSessionViewModel.isRecordedSession()) {
                    binding?.controls?.ivVideoQuality?.hide()
                    binding?.controls?.tvLiveTag?.show()
                } else {
                    if (mLiveSessionViewModel.hasPromo() && !mLiveSessionViewModel.isPromoDismissed()) {
                        // Enabling the tutor mic and seeking only happen while controls are bound.
                        binding?.controls?.let {
                            setTutorMicEnabled(true)
                            seekToTime()
                        }
                    }
                    else {
                        binding?.controls?.tvLiveTag?.show()
                        setTutorMicEnabled(false)
                    }
                }
                hideMicStatus()
                binding?.controls?.tvWifiQuality?.makeInvisible()
                if (DeviceUtils.isTablet(resources))
                    binding?.controls?.ivDots?.hide()
            }
            MenuState.MENU_ITEM_COLLAPSE -> {
                binding?.tvTutorMic?.show()
                binding?.tvTutorCam?.show()
                refreshHandRaiseView()
                binding?.tvStudentStatus?.hide()
                binding?.localVideoRenderer?.show()
                binding?.controls?.apply {
                    this.ivAspectRatio.hide()
                    this.tvAspectRatio.hide()
                    this.ivVideoQuality.hide()
                    this.ivMuteStatus.show()
                    this.ivVideoStatus.show()
                    this.tvWifiQuality.show()
                    this.tvLiveTag.hide()
                    this.ivDots.show()
                }
                setTutorMicEnabled(false)
                binding?.statusBanner?.hide()
            }
        }
        // This runs after either branch, so once HMS is connected it decides the final visibility
        // of the tutor mic, tutor cam and student status views.
        if (mLiveSessionViewModel.isHmsConnected()) {
            if (isTutor) {
                binding?.tvTutorMic?.show()
            }
            else {
                binding?.tvTutorMic?.hide()
            }
            binding?.tvTutorCam?.hide()
            binding?.tvStudentStatus?.hide()
        }

    }

    fun setHandRaiseVisibility(show: Boolean) {
        if (show)
            binding?.ivHandRaise?.hide()
        else
            binding?.ivHandRaise?.show()
    }


    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d(TAG,"onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            BlockedPackagesChecker(this@LiveSessionActivity).check(blockedPackages, object : BlockedPackagesCallBack {
            })
        }
    }

    /**
     * Returns null when there is no SDK, no local peer or no metadata. Malformed JSON makes Gson
     * throw, and nothing here catches it.
     */
    fun getStudentMetaData(): HmsStudentMetaData? {
        val hmssdk = HmsSdkHolder.getSdk()
        val jsonString: String? = hmssdk?.localPeer?.metadata
        val gson = GsonBuilder().create()
        return if (jsonString != null) gson.fromJson(
            jsonString,
            HmsStudentMetaData::class.java
        ) else null
    }

    /**
     * Reads the third colon-separated field of k as seconds, so "10:42:35" gives 35. A missing
     * field or a non-numeric value throws, and the catch below only logs it.
     */
    fun monitorSessionPeriodically2(k: String) {
        try {
            val secs: String = k.split(":")[2].trim()

            val value = secs.toInt()

            // Acts only on multiples of five, so 35 and 40 pass and 37 does not.
            if (value % 5 == 0) {
                if (mLiveSessionViewModel.lastMonitorMinute() != value) {
                    binding?.controls?.root?.hide()
                }
            }
        } catch (e: Exception) {
            AppLogger.b(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     * Camera off turns the tutor audio indicator on, and camera on turns it off.
     */
    fun updateCamStatus(status: HMSMetaDataValues) {
        setStatusText(formatStatus(status.cam, true))
        Log.i("##", "3")
        updateTutorAudioVisibility(!status.cam)

    }

    /**
     * Does nothing when no mic is available.
     */
    fun setMuteStatus(isMuted: Boolean) {
        if (mLiveSessionViewModel.isMicAvailable()) {
            AppLogger.d(TAG, "setMuteStatus onClick: MUTE STATUS $isMuted")
            if (isTutor) {
                // Without an HMS connection the tutor's mute choice is only stored in the view
                // model.
                if (mLiveSessionViewModel.isHmsConnected())
                    SessionManager.getInstance().setAudioMuted(isMuted)
                else
                    mLiveSessionViewModel.setMuted(isMuted)
            }
            else
                postStudentAudioStatus(!mLiveSessionViewModel.isMuted())

        }
    }


    /**
     * Skipped for audio-only sessions. The update is posted to the main dispatcher so views are
     * touched on the UI thread, and lifecycleScope drops it once the activity is destroyed.
     */
    fun updateSessionStatus(isAudioOn: Boolean) {
        if (!isAudioOnly)
            lifecycleScope.launch(context = Dispatchers.Main) {
                updateTutorAudioVisibility(isAudioOn)
            }
    }

    fun observeChatCount() {
        AppLogger.d(TAG, "observeChatCount: ")
        SessionManager.getInstance().chatCount().observe(this, Observer {
            if (it > 0) {
                // When the chat sheet is open, the unread count is cleared instead of shown.
                // Counts above 99 appear as "99+".
                if (!chatBottomSheet.isVisible) {
                    binding?.chatCount?.show()
                    if (it > 99) {
                        binding?.chatCount?.text = "99+"
                        updateChatCountBadge("99+")
                    } else {
                        binding?.chatCount?.text = it.toString()
                        updateChatCountBadge(it.toString())
                    }
                } else SessionManager.getInstance().clearChatBadge()
            } else {
                if (it > 99) binding?.chatCount?.text = "99+" else binding?.chatCount?.text =
                    it.toString()
                binding?.chatCount?.hide()
                toggleMicrophone(true)
            }
        })
    }

    companion object {
        private const val TAG = "LiveSessionActivity"
        private const val INITIAL_MONITOR_INTERVAL: Long = 7000
    }

}
