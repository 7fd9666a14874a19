package co.valmera.app.data.model.common.deeplink

/**
 * Where a deep link leads: a screen and its parameters.
 */
class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
    var paramFive: String? = null
}

/**
 * The live session's parameters when a list of entities opens it (the PARAM_LIST extra, JSON).
 */
class ParamList(
    val sessionId: Int? = null,
    val entityIds: List<String>? = null,
    val entityName: String? = null,
    val entityType: String? = null,
    val rejoin: Boolean = false
)
