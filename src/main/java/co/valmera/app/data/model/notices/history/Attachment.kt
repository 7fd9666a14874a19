/*
 * A mutable holder for an attachment's URL, null until set.
 */
package co.valmera.app.data.model.notices.history

class Attachment {
    var url: String? = null
}
