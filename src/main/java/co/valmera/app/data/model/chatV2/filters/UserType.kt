package co.valmera.app.data.model.chatV2.filters

import java.io.Serializable

/**
 * One filter entry: a recipient type, batch, course or app-download option.
 */
data class UserType(val id: Int, val name: String?) : Serializable
