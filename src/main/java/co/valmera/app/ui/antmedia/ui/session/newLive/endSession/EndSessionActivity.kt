/*
 * Shows the summary after a live class: the title and, when a course is linked, the course's name
 * and description. createIntent packs the class, course and caller details as extras. onCreate
 * reads the title and course fields back under the same private keys, so callers must build the
 * intent through createIntent. Done is the only action and finishes the screen.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import databinding.ActivityEndSessionBinding

/**
 * Shown when a live class ends: the class's title and, when a course is linked to the class, the
 * course. Done closes it.
 */
class EndSessionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityEndSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra counts as not linked, which hides both course views.
        val courseLinked = intent.getBooleanExtra(COURSE_LINKED, false)
        binding.tvSessionTitle.text = intent.getStringExtra(TITLE)
        // The course texts are set even when they will be hidden; visibility alone follows the
        // linked flag below.
        binding.tvCourseName.text = intent.getStringExtra(COURSE_NAME)
        binding.tvCourseDescription.text = intent.getStringExtra(COURSE_DESCRIPTION)
        binding.tvCourseName.isVisible = courseLinked
        binding.tvCourseDescription.isVisible = courseLinked
        binding.btnDone.setOnClickListener { finish() }
    }

    /**
     * The keys are private, so only createIntent can write extras that onCreate will find.
     */
    companion object {
        private const val TITLE = "PARAM_TITLE"
        private const val COURSE_NAME = "PARAM_COURSE_NAME"
        private const val COURSE_DESCRIPTION = "PARAM_COURSE_DESCRIPTION"
        private const val COURSE_LINKED = "PARAM_IS_COURSE_LINKED"

        /**
         * JvmStatic lets Java callers use EndSessionActivity.createIntent without going through
         * Companion. Each argument becomes one extra; title, course name, course description and
         * the linked flag use the keys onCreate reads.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            liveSessionId: String?,
            isTutor: Boolean,
            isSessionEnded: Boolean,
            canFinishOnBack: Boolean,
            title: String,
            sessionId: Int,
            whoCalledMe: String,
            agoraType: Int?,
            paramList: String?,
            paramListExtra: String?,
            entityType: String?,
            orgLogo: String?,
            isFeedbackEnabled: Boolean,
            courseName: String,
            courseDescription: String,
            courseImage: String,
            isCourseLinked: Boolean,
            courseId: Int?
        ): Intent = Intent(context, EndSessionActivity::class.java)
            .putExtra("LIVE_SESSION_ID", liveSessionId)
            .putExtra("PARAM_IS_TUTOR", isTutor)
            .putExtra("PARAM_IS_SESSION_ENDED", isSessionEnded)
            .putExtra("PARAM_CAN_FINISH_ON_BACK", canFinishOnBack)
            .putExtra(TITLE, title)
            .putExtra("PARAM_SESSION_ID", sessionId)
            .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
            .putExtra("PARAM_IS_AGORA", agoraType)
            .putExtra("PARAM_LIST", paramList)
            .putExtra("PARAM_LIST_EXTRA", paramListExtra)
            .putExtra("PARAM_ENTITY_TYPE", entityType)
            .putExtra("PARAM_ORG_LOGO", orgLogo)
            .putExtra("PARAM_IS_FEEDBACK_ENABLED", isFeedbackEnabled)
            .putExtra(COURSE_NAME, courseName)
            .putExtra(COURSE_DESCRIPTION, courseDescription)
            .putExtra("PARAM_COURSE_IMAGE", courseImage)
            .putExtra(COURSE_LINKED, isCourseLinked)
            .putExtra("PARAM_COURSE_ID", courseId)
    }
}
