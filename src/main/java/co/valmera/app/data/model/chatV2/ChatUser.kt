/*
 * A chat user as the server lists them: an id and an optional name.
 */
package co.valmera.app.data.model.chatV2

data class ChatUser(val userId: Int, val name: String?)
