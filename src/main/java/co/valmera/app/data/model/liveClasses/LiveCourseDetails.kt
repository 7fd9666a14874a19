package co.valmera.app.data.model.liveClasses

/**
 * The course attached to a live class.
 */
class LiveCourseDetails(val details: Details?, val metaData: MetaData?) {
    class Details(val name: String?, val description: String?, val imageUrl: String?)
    class MetaData(val id: Int?)
}

class LiveCourseResponse(val data: Data) {
    class Data(val course: LiveCourseDetails?)
}
