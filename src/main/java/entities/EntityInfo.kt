package entities

/**
 * An entity (a batch, a course ...) by name and id.
 */
data class EntityInfo(val entityName: String?, val id: Int)
