/*
 * One page of chat users, with its offset, the total count and whether more pages follow.
 */
package co.valmera.app.data.model.chatV2

data class ChatUsersResponse(val users: ArrayList<ChatUser>?, val offset: Int, val total: Int, val hasMore: Boolean)
