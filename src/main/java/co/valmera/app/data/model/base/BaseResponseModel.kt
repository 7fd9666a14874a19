package co.valmera.app.data.model.base

/**
 * The server's answer to a request that changes something: its message for the user.
 */
open class BaseResponseModel(val message: String? = null)
