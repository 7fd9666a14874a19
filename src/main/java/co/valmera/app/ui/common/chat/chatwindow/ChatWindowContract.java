/*
 * Declares the operations a chat window presenter offers its ChatWindowView: loading and paging
 * messages, sending, conversation updates, reporting, participants, and attachment download and
 * opening. It also covers formatting helpers and state queries such as isLoading and
 * hasMoreMessages, which gate paging. Only the declarations are given here; the behaviour belongs
 * to the implementation.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.os.Bundle;

import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;

import callbacks.DownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the chat window asks of its presenter.
 */
public interface ChatWindowContract<V extends ChatWindowView> {
    /**
     * The chat window passes true and a null cursor for the first page or a refresh, and false
     * with the oldest shown message id for an older page.
     */
    void loadMessages(boolean toClear, String conversationId, String lastMessageId);

    void loadParentMessages(boolean toClear, String conversationId, String idOfMessageHavingTargetChild, String parentIdOfTargetChild);

    /**
     * The chat window calls this when the first message has no conversation yet, passing -1 for
     * both source fields.
     */
    void startConversation(String message, String fileUrl, MessageV2 messageV2, int conversationSource, int conversationSourceId);

    void loadConversation(String conversationId);

    void checkConversation(int userId);

    /**
     * The chat window sends type 4 for mute, 3 for clear and 1 for delete, each with a YesNo
     * value.
     */
    void updateConversation(String conversationId, int value, int type);

    void updatePermission(String conversationId, int value);

    void deleteMessages(String conversationId, List<String> messageIds);

    void loadReportMeta();

    void loadParticipants(String conversationId);

    void reportChat(ReportAbusiveChat payload);

    void leaveConversation(String conversationId);

    /**
     * The chat window sends text as message type 1, with no file and no parent message.
     */
    void sendMessage(File filePath, int messageType, String messageText, boolean isReplied, ParentMessageDetails parentMessage);

    void postMessage(MessageV2 message);

    void retryFailedApi(Bundle bundle, String tag);

    Conversation getConversation();

    void setConversation(Conversation conversation);

    void setParticipant(DbParticipant participant);

    void setMessages(ArrayList<DbMessage> messages);

    boolean isLoading();

    boolean hasMoreMessages();

    boolean isGroupConversation();

    int getUserId();

    String getAccessToken();

    int getUserRole();

    DbParticipant getParticipant();

    String formatTimestamp(String time);

    String formatLocalTimestamp(String time);

    String getDateLabel(String timestamp);

    String trimText(String validMsg);

    String getBlurredImageUrl(String attachmentUrl);

    boolean isAttachmentDownloaded(MessageV2 messageV2);

    boolean hasAttachmentUrl(MessageV2 messageV2);

    String getAttachmentExtensionFromUrl(MessageV2 messageV2);

    void downloadAttachment(String url, DownloadCallback downloadCallback);

    /**
     * The chat window stores a downloaded attachment's local path under its message id.
     */
    void storeValue(String key, String value);

    String getFileExtension(String fileName);

    void openAttachment(MessageV2 messageV2);

    void showMessage(String resId);

    void showSnackbar(int index, String fileName, String fileExtension);

    String getLocalFilePath(String messageId);
}
