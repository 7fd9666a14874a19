package co.valmera.app.data.model.chatV2.filters

/**
 * A page of batches or courses, or, when no type is asked for, every filter section.
 */
data class FiltersData(val data: Data?) {
    data class Data(
        val recipientsList: List<UserType>?,
        val batchData: BatchData?,
        val courseData: CourseData?,
        val appDownloads: AppDownloads?,
        val hasMore: Boolean
    )

    data class BatchData(val batchesList: List<UserType>?)

    data class CourseData(val coursesList: List<UserType>?)
}
