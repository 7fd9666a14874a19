package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.SerializedName

/**
 * A live session as the server has it: expectedDuration in seconds, isWeb and isSchedule 1 or 0.
 */
class ExistingData(
    val sessionId: Int = -1,
    val tutorId: Int = -1,
    val title: String = "",
    val batchCode: String = "",
    val type: Int = -1,
    val expectedDuration: Long = 0,
    val streamKey: String? = null,
    @SerializedName("isWeb") private val web: Int = 0,
    @SerializedName("isSchedule") private val schedule: Int = 0,
    @SerializedName("isLocalLogEnabled") private val localLog: Boolean = false
) {
    fun isWeb() = web
    fun isSchedule() = schedule
    fun isLocalLogEnabled() = localLog
}

/**
 * The same session from the v3 services, where type is the session type's name.
 */
class ExistingDataV3(
    val title: String = "",
    val batchCode: String = "",
    val type: String? = null,
    val expectedDuration: Long = 0,
    val streamKey: String? = null,
    val isWeb: Int = 0,
    val isSchedule: Int = 0,
    val isLocalLogEnabled: Boolean = false
)

class ExistingSessionResponse(val existingData: ExistingData)

class ExistingSessionResponseV3(val existingData: ExistingDataV3)
