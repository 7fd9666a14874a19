/*
 * Holds a chat message as a mutable bean that is sent as sendMessage's body and can be passed
 * between Android components as a Parcelable. The parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and the CREATOR companion builds instances from parcels. A
 * new message starts as a SENT text message until its fields are set.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable

/**
 * status is the integer that goes into messageStatus; the enum itself is never stored in a
 * message.
 */
enum class MessageStatus(val status: Int) {
    NOT_SENT(0),
    SENT(1)
}

/**
 * A chat message; messageType 1 is text, 2 an attachment, and messageStatus a MessageStatus.
 */
class MessageV2() : Parcelable {
    var messageId: String? = null
    var conversationId: String? = null
    var messageStatus: Int = MessageStatus.SENT.status
    var messageText: String? = null
    var messageTime: String? = null
    var messageAttachmentUrl: String? = null
    var messageAttachmentLocalPath: String? = null
    var messageAttachmentType: String? = null
    var messageType: Int = 1
    var userId: Int = 0
    var userName: String? = null
    var userImageUrl: String? = null
    var parentMessageDetails: ParentMessageDetails? = null
    var messageIdentifierKey: String? = null

    /**
     * Must read the fields in the same order and types as writeToParcel; one mismatch shifts every
     * later value.
     */
    private constructor(parcel: Parcel) : this() {
        messageId = parcel.readString()
        conversationId = parcel.readString()
        messageStatus = parcel.readInt()
        messageText = parcel.readString()
        messageTime = parcel.readString()
        messageAttachmentUrl = parcel.readString()
        messageAttachmentLocalPath = parcel.readString()
        messageAttachmentType = parcel.readString()
        messageType = parcel.readInt()
        userId = parcel.readInt()
        userName = parcel.readString()
        userImageUrl = parcel.readString()
        // readSerializable gives null for a null entry, which is why the cast is nullable.
        parentMessageDetails = parcel.readSerializable() as ParentMessageDetails?
        messageIdentifierKey = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageId)
        parcel.writeString(conversationId)
        parcel.writeInt(messageStatus)
        parcel.writeString(messageText)
        parcel.writeString(messageTime)
        parcel.writeString(messageAttachmentUrl)
        parcel.writeString(messageAttachmentLocalPath)
        parcel.writeString(messageAttachmentType)
        parcel.writeInt(messageType)
        parcel.writeInt(userId)
        parcel.writeString(userName)
        parcel.writeString(userImageUrl)
        parcel.writeSerializable(parentMessageDetails)
        parcel.writeString(messageIdentifierKey)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR because Android looks for a static Parcelable.Creator field by that name.
     */
    companion object CREATOR : Parcelable.Creator<MessageV2> {
        override fun createFromParcel(parcel: Parcel) = MessageV2(parcel)

        override fun newArray(size: Int) = arrayOfNulls<MessageV2>(size)
    }
}
