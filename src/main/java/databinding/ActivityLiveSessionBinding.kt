/*
 * Wraps an inflated live-session view tree and looks up each referenced view and each included
 * sub-layout once, in property initializers that run top to bottom while the object is built. The
 * companion is the only way in, because the constructor is private. inflate turns the layout
 * resource into a tree and passes it to bind, which casts the root and calls the constructor.
 * Every lookup ends in !!, so the tree must contain each listed id, or construction stops with a
 * NullPointerException at the first one missing. After that, callers reach the views only through
 * these fields, which keep pointing at the same view objects for the binding's lifetime.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import androidx.media3.ui.PlayerView
import co.valmera.app.R
import org.webrtc.SurfaceViewRenderer
import viewmodel.LiveSessionViewModel

/**
 * Binding of layout/activity_live_session.xml, written by hand: the live session's views that its
 * code touches and the bindings of the layouts it includes. A data binding (DataBindingUtil hands
 * it out); the layout binds no expressions, so the view model it is given is only kept.
 */
class ActivityLiveSessionBinding private constructor(root: FrameLayout) : ViewDataBinding(root) {
    /**
     * Lookups happen once, during construction, so the fields never change afterwards; a view
     * later removed from the tree or replaced is still the old object here. findViewById searches
     * the whole tree under root, so an id that also appears inside an included layout resolves to
     * the first match the search reaches.
     */
    val mainContainer: ConstraintLayout = root.findViewById(R.id.main_container)!!
    val videoContainer: ConstraintLayout = root.findViewById(R.id.video_container)!!
    val playerContainer: ConstraintLayout = root.findViewById(R.id.player_container)!!
    val anchorView: View = root.findViewById(R.id.anchor_view)!!
    /**
     * A PlayerView shows nothing until a Player is attached to it with setPlayer. The binding only
     * holds the reference, so the code that plays media must attach and detach the player.
     */
    val playerView: PlayerView = root.findViewById(R.id.player_view)!!
    val exoPlayerAm: PlayerView = root.findViewById(R.id.exo_player_am)!!
    /**
     * These SurfaceViewRenderer fields are WebRTC video sinks. Each must be initialised with an
     * EGL context before frames are drawn into it and released when rendering ends. The binding
     * does neither, so that lifecycle belongs to whoever renders video into them.
     */
    val surfaceViewRenderer: SurfaceViewRenderer = root.findViewById(R.id.surface_view_renderer)!!
    val tutorSurfaceView: SurfaceViewRenderer = root.findViewById(R.id.tutor_surface_view)!!
    val renderer: SurfaceViewRenderer = root.findViewById(R.id.renderer)!!
    val webRtcRenderer: SurfaceViewRenderer = root.findViewById(R.id.web_rtc_renderer)!!
    val remoteRender: SurfaceViewRenderer = root.findViewById(R.id.remote_render)!!
    val localGLSurfaceView: SurfaceViewRenderer = root.findViewById(R.id.localGLSurfaceView)!!
    /**
     * Fields typed as plain View accept whatever widget carries the id, but only View members such
     * as visibility, alpha or click listeners can be reached through them without a cast.
     */
    val placeholderView: View = root.findViewById(R.id.placeholder_view)!!
    val overlayView: View = root.findViewById(R.id.overlay_view)!!
    val viewOverlay: View = root.findViewById(R.id.view_overlay)!!
    val overlayImage: ImageView = root.findViewById(R.id.overlay_image)!!
    val videoOverlay: ImageView = root.findViewById(R.id.video_overlay)!!
    val micOverlay: ImageView = root.findViewById(R.id.mic_overlay)!!
    /**
     * findViewById is generic, and Kotlin checks its result against the declared field type on
     * assignment. If an id names a different widget class, for example a TextView where a
     * ProgressBar is declared, construction throws ClassCastException at that field.
     */
    val loaderView: ProgressBar = root.findViewById(R.id.loader_view)!!
    val progressView: ProgressBar = root.findViewById(R.id.progress_view)!!
    val ivOverlayIcon: ImageView = root.findViewById(R.id.iv_overlay_icon)!!
    val tvOverlayText: TextView = root.findViewById(R.id.tv_overlay_text)!!
    val tvSessionStatus: TextView = root.findViewById(R.id.tv_session_status)!!
    val layoutTopBar: LinearLayout = root.findViewById(R.id.layout_top_bar)!!
    val ivRoomIcon: ImageView = root.findViewById(R.id.iv_room_icon)!!
    val ivPeople: ImageView = root.findViewById(R.id.ivPeople)!!
    val tvPollNotifier: TextView = root.findViewById(R.id.tvPollNotifier)!!
    val chatIcon: ImageView = root.findViewById(R.id.chat_icon)!!
    val chatCount: TextView = root.findViewById(R.id.chat_count)!!
    val ivChatCountIcon: ImageView = root.findViewById(R.id.iv_chat_count_icon)!!
    val tvChatCount: TextView = root.findViewById(R.id.tv_chat_count)!!
    val phonePromoButton: Button = root.findViewById(R.id.phone_promo_button)!!
    val rootLayout: LinearLayout = root.findViewById(R.id.root_layout)!!
    val localVideoContainer: FrameLayout = root.findViewById(R.id.local_video_container)!!
    val localVideoView: SurfaceViewRenderer = root.findViewById(R.id.local_video_view)!!
    val localVideoRenderer: SurfaceViewRenderer = root.findViewById(R.id.local_video_renderer)!!
    val selfPreview: SurfaceViewRenderer = root.findViewById(R.id.self_preview)!!
    val tvTutorMic: TextView = root.findViewById(R.id.tv_tutor_mic)!!
    val tvTutorCam: TextView = root.findViewById(R.id.tv_tutor_cam)!!
    val tvStudentStatus: TextView = root.findViewById(R.id.tv_student_status)!!
    val statusBanner: TextView = root.findViewById(R.id.status_banner)!!
    val handRaiseLayout: LinearLayout = root.findViewById(R.id.hand_raise_layout)!!
    val handRaiseView: FrameLayout = root.findViewById(R.id.hand_raise_view)!!
    val ivHandRaise: ImageView = root.findViewById(R.id.ivHandRaise)!!
    val handRaiseContainer: LinearLayout = root.findViewById(R.id.hand_raise_container)!!
    val ivRaiseHand: ImageView = root.findViewById(R.id.iv_raise_hand)!!
    val ivHandRaised: ImageView = root.findViewById(R.id.iv_hand_raised)!!
    val tvHandRaiseStatus: TextView = root.findViewById(R.id.tv_hand_raise_status)!!
    val contentContainer: LinearLayout = root.findViewById(R.id.content_container)!!
    val infoText: TextView = root.findViewById(R.id.info_text)!!
    val tvCourseInfo: TextView = root.findViewById(R.id.tv_course_info)!!
    val liveSessionContainer: FrameLayout = root.findViewById(R.id.live_session_container)!!
    val layoutChat: FrameLayout = root.findViewById(R.id.layout_chat)!!
    val layoutParticipants: FrameLayout = root.findViewById(R.id.layout_participants)!!
    val settingsFragment: FrameLayout = root.findViewById(R.id.settings_fragment)!!
    val bottomIcon: ImageView = root.findViewById(R.id.bottom_icon)!!
    val bottomLabel: TextView = root.findViewById(R.id.bottom_label)!!
    val sidePanel: FrameLayout = root.findViewById(R.id.side_panel)!!
    /** The side menu is the panels' fragment container: opening shows it, disposing hides it. */
    val sideMenu: FrameLayout = root.findViewById(R.id.fragmentContainer)!!
    /**
     * This field resolves the same id as sideMenu, so both fields refer to one FrameLayout object.
     * A visibility change or a fragment transaction made through either field is visible through
     * the other.
     */
    val fragmentContainer: FrameLayout = root.findViewById(R.id.fragmentContainer)!!
    val landscapeLayout: LinearLayout = root.findViewById(R.id.landscape_layout)!!
    val statusContainer: FrameLayout = root.findViewById(R.id.status_container)!!
    val statusText: TextView = root.findViewById(R.id.status_text)!!
    val toastContainer: LinearLayout = root.findViewById(R.id.toast_container)!!
    val toastIcon: ImageView = root.findViewById(R.id.toast_icon)!!
    val toastText: TextView = root.findViewById(R.id.toast_text)!!
    val viewLoaderBackground: View = root.findViewById(R.id.view_loader_background)!!
    val viewLoaderOverlay: View = root.findViewById(R.id.view_loader_overlay)!!

    /**
     * Each included layout gets its own binding. The view carrying the given id is passed to that
     * class's bind, which casts it to the included root type and looks up the inner views. A wrong
     * root type or a missing inner id therefore fails this whole constructor, not just the child.
     * The child bindings are created once, here, and are reachable only through these fields.
     */
    val controls: LayoutPlayerControlsBinding = LayoutPlayerControlsBinding.bind(root.findViewById(R.id.controls)!!)
    val layoutControls: LayoutLiveControlsBinding = LayoutLiveControlsBinding.bind(root.findViewById(R.id.layout_controls)!!)
    val controlsBinding: LayoutControlsBarBinding = LayoutControlsBarBinding.bind(root.findViewById(R.id.controls_binding)!!)
    val controlsLayout: LayoutFloatingControlsBinding = LayoutFloatingControlsBinding.bind(root.findViewById(R.id.controls_layout)!!)
    val clAntMediaControls: LayoutAntMediaControlsBinding = LayoutAntMediaControlsBinding.bind(root.findViewById(R.id.cl_ant_media_controls)!!)
    val liveSessionControls: LayoutLiveSessionControlsBinding = LayoutLiveSessionControlsBinding.bind(root.findViewById(R.id.live_session_controls)!!)
    val sessionControls: LayoutSessionControlsBinding = LayoutSessionControlsBinding.bind(root.findViewById(R.id.session_controls)!!)
    val layoutBottomControls: LayoutBottomControlsBinding = LayoutBottomControlsBinding.bind(root.findViewById(R.id.layout_bottom_controls)!!)
    val layoutMicStatus: LayoutMicStatusBinding = LayoutMicStatusBinding.bind(root.findViewById(R.id.layout_mic_status)!!)
    val statusBar: LayoutStatusBarBinding = LayoutStatusBarBinding.bind(root.findViewById(R.id.status_bar)!!)
    val tutorStatus: LayoutTutorStatusBinding = LayoutTutorStatusBinding.bind(root.findViewById(R.id.tutor_status)!!)
    val tabsLayout: LayoutTabsBinding = LayoutTabsBinding.bind(root.findViewById(R.id.tabs_layout)!!)
    val tabLayout: LayoutTabBinding = LayoutTabBinding.bind(root.findViewById(R.id.tab_layout)!!)
    val liveSessionTabs: LayoutLiveSessionTabsBinding = LayoutLiveSessionTabsBinding.bind(root.findViewById(R.id.live_session_tabs)!!)
    val courseInfoBinding: LayoutCourseInfoBinding = LayoutCourseInfoBinding.bind(root.findViewById(R.id.course_info_binding)!!)
    val pollLayout: LayoutPollBinding = LayoutPollBinding.bind(root.findViewById(R.id.poll_layout)!!)
    val layoutVolumeControl: LayoutVolumeControlBinding = LayoutVolumeControlBinding.bind(root.findViewById(R.id.layout_volume_control)!!)
    val seekBarLayout: LayoutSeekBarBinding = LayoutSeekBarBinding.bind(root.findViewById(R.id.seek_bar_layout)!!)
    val layoutClassTimer: LayoutClassTimerBinding = LayoutClassTimerBinding.bind(root.findViewById(R.id.layout_class_timer)!!)
    val errorLayout: LayoutSessionErrorBinding = LayoutSessionErrorBinding.bind(root.findViewById(R.id.error_layout)!!)
    val placeholderLayout: LayoutPlaceholderBinding = LayoutPlaceholderBinding.bind(root.findViewById(R.id.placeholder_layout)!!)
    val promoLayout: LayoutPromoBinding = LayoutPromoBinding.bind(root.findViewById(R.id.promo_layout)!!)
    val tabletPromoBanner: LayoutTabletPromoBannerBinding = LayoutTabletPromoBannerBinding.bind(root.findViewById(R.id.tablet_promo_banner)!!)
    /**
     * findViewById also finds views that are GONE or INVISIBLE, so these child bindings are built
     * whether or not their layouts are currently shown; visibility is left to callers.
     */
    val layoutStudentLoader: LayoutStudentLoaderBinding = LayoutStudentLoaderBinding.bind(root.findViewById(R.id.layout_student_loader)!!)
    val layoutStudentReconnecting: LayoutStudentReconnectingBinding = LayoutStudentReconnectingBinding.bind(root.findViewById(R.id.layout_student_reconnecting)!!)
    val layoutStudentWaiting: LayoutStudentWaitingBinding = LayoutStudentWaitingBinding.bind(root.findViewById(R.id.layout_student_waiting)!!)

    private var viewModel: LiveSessionViewModel? = null

    fun setViewModel(viewModel: LiveSessionViewModel?) {
        this.viewModel = viewModel
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityLiveSessionBinding =
            bind(inflater.inflate(R.layout.activity_live_session, null, false))

        /**
         * The cast is evaluated before the constructor runs, so a root that is not a FrameLayout
         * throws ClassCastException and no binding is created. A FrameLayout root from some other
         * layout gets past the cast and fails at the first id it lacks.
         */
        @JvmStatic
        fun bind(view: View): ActivityLiveSessionBinding = ActivityLiveSessionBinding(view as FrameLayout)
    }
}
