/*
 * The v3 join answer. The room's connection data sits in a nested hms object, next to the
 * session's title, its entity type and the state stored for it.
 */
package co.valmera.app.data.model.hms.v3

import co.valmera.app.data.model.hms.MetaDataStateFromDB

/**
 * The v3 join answer: the room (hms) apart from the session's title and options.
 */
class JoinHmsSessionResponseV3(val data: Data) {
    class Data(
        val hms: Hms,
        val title: String?,
        val entityType: String?,
        val dualVideos: Boolean,
        val metadata: MetaDataStateFromDB?
    )

    /**
     * meetingUrl is nullable here, unlike in JoinHMSSessionResponseModel.Data.
     */
    class Hms(
        val token: String,
        val hlsUrl: String?,
        val streamKey: String?,
        val meetingUrl: String?,
        val rejoinDelay: Int,
        val seekbar: Boolean,
        val screenMirroring: Boolean,
        val echoCancellation: Boolean,
        val doubleStudentCount: Boolean,
        val hideStudentCount: Boolean,
        val hybridSession: Boolean,
        val zeroLag: Boolean,
        val allowHandraise: Boolean
    )
}
