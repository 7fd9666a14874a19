/*
 * Runs one chat screen: it loads a conversation's messages page by page, loads the page around a
 * reply's parent, and starts, updates, deletes from, leaves and reports conversations through
 * DataManager endpoints, delivering each result to the attached view. Every request runs on the io
 * scheduler, is observed on the ui scheduler and is added to the shared CompositeDisposable, and
 * every handler first checks that the view is still attached. Failed calls pack their arguments
 * into a Bundle with a tag and pass both to handleThrowable, and retryFailedApi reads the same
 * tags and keys to issue the call again. The loading and hasMore flags gate paging, and the
 * conversation and participant fields are set by the view before sending, starting or paging.
 * Attachment helpers find local copies through paths stored by message id, download with
 * PRDownloader and open files through MediaUtils.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.os.Bundle;
import android.text.TextUtils;

import utils.StringUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chat.CreateConversationResponse;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationMessagesResponse;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import co.valmera.app.data.model.chatV2.ReportConversationModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import utils.ApiConstants;
import utils.DateFormatter;
import utils.DateUtils;
import utils.FileUtils2;
import utils.Logger;
import utils.MediaUtils;

import callbacks.DownloadCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import schedulers.SchedulerProvider;
import data.DataManager;
import analytics.Analytics;

public class ChatWindowPresenter<V extends ChatWindowView> extends BasePresenter<V> implements ChatWindowContract<V> {
    public int pageSize = 100;
    public int page = 0;
    /**
     * Set from each page result: false after an empty page and back to true by a cleared load.
     * While it is false, loadMessages asks for no older pages.
     */
    public boolean hasMore = true;
    /**
     * True from the moment a message or parent-message request goes out until its success or error
     * handler runs. Both loaders read it to avoid overlapping requests.
     */
    public boolean loading = false;
    public boolean pendingRefresh = false;
    /**
     * Set through setConversation. sendMessage reads its id, isGroupConversation reads its type,
     * and onMessagesLoaded reads its pinned message.
     */
    public Conversation conversation;
    public ArrayList<DbMessage> messages;
    /**
     * The other user for startConversation, which returns without any request while this is null.
     */
    public DbParticipant participant;

    /**
     * Injected collaborators go straight to BasePresenter, which supplies the data manager,
     * schedulers and disposable container used by every request here.
     */
    @Inject
    public ChatWindowPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    @Override
    public void loadMessages(final boolean toClear, final String conversationId, final String lastMessageId) {
        if (conversationId == null) {
            return;
        }
        if (toClear) {
            // Resetting hasMore lets paging start over after an earlier empty page had stopped it.
            hasMore = true;
        }
        // A cleared load always goes out; an older page only while no load is in flight and
        // more pages remain. The loading flag is cleared in both the success handler and the
        // error handler.
        if (toClear || (!loading && hasMore)) {
            setLoading(true);
            if (isViewAttached()) {
                getMvpView().showProgress();
            }
            // An organization id of -1 goes out as null. Both toClear and lastMessageId travel to
            // the handlers so a failure can be retried with the same arguments.
            getCompositeDisposable().add(getDataManager().getConversationMessagesApi(getDataManager().getAccessToken(),
                            conversationId, lastMessageId, getDataManager().getOrganizationId() == -1 ? null : getDataManager().getOrganizationId(),
                            getDataManager().getCurrentUserId())
                            .subscribeOn(getSchedulerProvider().io())
                            .observeOn(getSchedulerProvider().ui())
                            .subscribe(response -> onMessagesLoaded(lastMessageId, toClear, response),
                                    throwable -> onMessagesLoadError(toClear, conversationId, lastMessageId, throwable)));

        }
    }

    @Override
    public void loadParentMessages(final boolean toClear, final String conversationId, final String idOfMessageHavingTargetChild, final String parentIdOfTargetChild) {
        if (conversationId == null) {
            return;
        }

        if (StringUtils.isEmpty(idOfMessageHavingTargetChild) || StringUtils.isEmpty(parentIdOfTargetChild)) {
            return;
        }

        if (!loading) {
            setLoading(true);
            if (isViewAttached()) {
                getMvpView().showProgress();
            }
            // The two ids are passed in the same order as received and later stored in that order
            // for a retry.
            getCompositeDisposable().add(getDataManager().getParentConversationMessagesApi(getDataManager().getAccessToken(),
                            conversationId, idOfMessageHavingTargetChild, parentIdOfTargetChild, StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null,
                            getDataManager().getCurrentUserId())
                            .subscribeOn(getSchedulerProvider().io())
                            .observeOn(getSchedulerProvider().ui())
                            .subscribe(response -> onParentMessagesLoaded(toClear, response),
                                    throwable -> onParentMessagesLoadError(toClear, conversationId, idOfMessageHavingTargetChild, parentIdOfTargetChild, throwable)));

        }
    }


    @Override
    public void startConversation(String message, String fileUrl, MessageV2 messageV2, int conversationSource, int conversationSourceId) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().hideHint();
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (getParticipant() == null) {
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        // The body comes from buildStartConversationRequest. On success onConversationStarted
        // gives messageV2 the new conversation id and loads the first page.
        getCompositeDisposable().add(getDataManager().chatStartConversationApi(
                getDataManager().getAccessToken(), buildStartConversationRequest(getParticipant().getUserId(), message, fileUrl, conversationSource, conversationSourceId),
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onConversationStarted(messageV2, response),
                        throwable -> onStartConversationError(message, conversationSource, conversationSourceId, throwable)));
    }

    @Override
    public void loadConversation(String conversationId) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.no_internet_connection);
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().getConversationApi(getDataManager().getAccessToken(),
                conversationId, getDataManager().getOrganizationId() == -1 ? null : getDataManager().getOrganizationId(),
                getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onConversationLoaded(response),
                        throwable -> onConversationLoadError(conversationId, throwable)));
    }

    @Override
    public void checkConversation(int userId) {

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().checkConversationExistenceApi(
                getDataManager().getAccessToken(), userId, StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                            if (!isViewAttached())
                                return;

                            // A conversation counts as existing only when the flag equals YES and
                            // an id is present. Participants and the first page of messages then
                            // load as two separate requests.
                            if (response.getConversationDetail().getIsExisting() == ApiConstants.YesNo.YES.getValue() && response.getConversationDetail().getConversationId() != null) {
                                String conversationId = response.getConversationDetail().getConversationId();
                                loadParticipants(conversationId);
                                loadMessages(true, conversationId, null);
                            } else {
                                // With no existing conversation the view's selection is cleared
                                // and nothing more is fetched.
                                getMvpView().clearSelection();
                            }

                            getMvpView().hideProgress();
                        },
                        throwable -> {
                            if (!isViewAttached()) {
                                return;
                            }

                            getMvpView().hideProgress();

                            // The user id is stored under the key that retryFailedApi reads for
                            // this tag.
                            Bundle failureBundle = new Bundle();
                            failureBundle.putInt("PARAM_PARTICIPANT_ID", userId);

                            if (throwable instanceof RetrofitException) {
                                handleThrowable((RetrofitException) throwable, failureBundle, "Get_Check_Conversation_API");
                            }
                        }));
    }

    @Override
    public void updateConversation(String conversationId, int value, int type) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().chatConversationUpdateApi(
                getDataManager().getAccessToken(), buildConversationUpdateRequest(conversationId, value, type),
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onConversationUpdated(type, value, conversationId, response),
                        throwable -> onConversationUpdateError(conversationId, value, type, throwable)));
    }

    @Override
    public void updatePermission(String conversationId, int value) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().chatPermissionUpdateApi(
                getDataManager().getAccessToken(), buildConversationUpdateRequest(conversationId, value, 5),
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onPermissionUpdated(value, conversationId, response),
                        throwable -> onPermissionUpdateError(conversationId, value, throwable)));
    }

    @Override
    public void deleteMessages(String conversationId, List<String> messageIds) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().chatDeleteConversationApi(
                getDataManager().getAccessToken(), buildDeleteMessagesRequest(conversationId, messageIds),
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onMessagesDeleted(conversationId, response),
                        throwable -> onMessagesDeleteError(conversationId, messageIds, throwable)));
    }

    @Override
    public void loadReportMeta() {
        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().getReportConversationMetaApi(
                getAccessToken(), StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onReportMetaLoaded(response),
                        throwable -> onReportMetaError(throwable)));
    }

    @Override
    public void loadParticipants(String conversationId) {
        if (!isViewAttached()) {
            return;
        }

        getCompositeDisposable().add(getDataManager().getParticipantsApi(
                getDataManager().getAccessToken(), conversationId, null, 10, 0, getDataManager().getOrganizationId(), getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<ParticipantsResponseModel>() {
                               @Override
                               public void accept(ParticipantsResponseModel response) {

                                   if (!isViewAttached())
                                       return;
                                   getMvpView().hideProgress();
                                   // Each level of the response is null-checked, and null entries
                                   // are dropped before the view sees the list.
                                   if (response != null && response.getParticipantsResponse() != null &&
                                           response.getParticipantsResponse().getParticipantList() != null) {
                                       ArrayList<ChatUser> participants = response.getParticipantsResponse().getParticipantList();
                                       getMvpView().showChatUsers(filterNonNullUsers(participants));
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                if (!isViewAttached()) {
                                    return;
                                }

                                getMvpView().hideProgress();

                                Bundle failureBundle = new Bundle();
                                failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);

                                if (throwable instanceof RetrofitException) {
                                    handleThrowable((RetrofitException) throwable, failureBundle, "GET_CONVERSATION_PARTICIPANTS_API");
                                }
                            }
                        }));
    }

    @Override
    public void reportChat(ReportAbusiveChat payload) {
        getCompositeDisposable().add(getDataManager().reportMessageApi(
                getAccessToken(), payload,
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onReportSubmitted(response),
                        throwable -> onReportError(throwable)));
    }

    @Override
    public void leaveConversation(String conversationId) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached()) {
            getMvpView().showProgress();
        }

        getCompositeDisposable().add(getDataManager().leaveConversationApi(
                getDataManager().getAccessToken(), buildConversationIdRequest(conversationId),
                StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onConversationLeft(response),
                        throwable -> onLeaveConversationError(conversationId, throwable)));
    }

    @Override
    public void sendMessage(File filePath, int messageType, String messageText, boolean isReplied, ParentMessageDetails parentMessage) {
        if (!isViewAttached()) {
            return;
        }

        MessageV2 dbMessage = new MessageV2();
        // A conversation id is set only when one is known, so a message for a chat not yet started
        // carries none.
        if (getConversation() != null && getConversation().getConversationId() != null) {
            dbMessage.setConversationId(getConversation().getConversationId());
        }
        dbMessage.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
        dbMessage.setMessageText(messageText);
        // The message time is now, in UTC, in the pattern that formatTimestamp reads.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        dbMessage.setMessageTime(utc.format(new Date()));
        // For a file, the file name replaces the text, the type becomes 2 and the attachment type
        // is the extension with its dot, for example report.pdf gives .pdf. Text messages are type
        // 1, matching the types buildStartConversationRequest writes.
        if (filePath != null) {
            dbMessage.setMessageText(filePath.getName());
            dbMessage.setMessageAttachmentLocalPath(filePath.getAbsoluteFile().toString());
            // getAttachmentExtension reads the local path set on the line above, so these two
            // steps must stay in this order.
            dbMessage.setMessageAttachmentType(getAttachmentExtension(dbMessage));
            dbMessage.setMessageType(2);
        } else {
            dbMessage.setMessageType(1);
        }
        dbMessage.setUserId(getDataManager().getCurrentUserId());
        dbMessage.setUserName(getDataManager().getCurrentUserName());
        dbMessage.setUserImageUrl(getDataManager().getCurrentUserImageUrl());

        if (isReplied && parentMessage != null)
            dbMessage.setParentMessageDetails(parentMessage);

        dbMessage.setMessageIdentifierKey(getMvpView().getMessageText());
        // An analytics failure is logged and swallowed so the message still reaches the view.
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("replied_message", isReplied);
            Analytics.INSTANCE.logEvent("chat_message_sent", map, ValmeraApplication.context);

        } catch (Exception e1) {
            Logger.logException(e1);
        }

        getMvpView().onMessageUpdated(dbMessage);
    }

    /**
     * Delivers a message of a known conversation; the server's copy reaches the view as sent.
     */
    @Override
    public void postMessage(MessageV2 message) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().setInputEnabled(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        // Neither progress nor a connectivity retry flag is shown here. The view learns of success
        // only through onMessageSent with the server's data.
        getCompositeDisposable().add(getDataManager().sendMessageApi(getDataManager().getAccessToken(), message,
                        StringUtils.isValid(getDataManager().getOrganizationId()) ? getDataManager().getOrganizationId() : null, getDataManager().getCurrentUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                            if (isViewAttached()) {
                                getMvpView().onMessageSent(response.getData());
                            }
                        },
                        throwable -> {
                            if (!isViewAttached()) {
                                return;
                            }

                            Bundle failureBundle = new Bundle();
                            // The whole MessageV2 is parcelled so a retry can resend it unchanged.
                            failureBundle.putParcelable("PARAM_MESSAGEV2", message);

                            if (throwable instanceof RetrofitException) {
                                handleThrowable((RetrofitException) throwable, failureBundle, "Send_Message_API");
                            }
                        }));
    }

    @Override
    public void retryFailedApi(Bundle bundle, String tag) {
        switch (tag) {
            case "Get_Conversation_Message_API":
                loadMessages(bundle.getBoolean("PARAM_TO_CLEAR", true), bundle.getString("PARAM_CONVERSATION_ID", null), bundle.getString("PARAM_LAST_MSG", null));
                break;
            case "Get_Parent_Conversation_Message_API":
                // PARAM_PARENT_MSG holds the id of the message with the target child and
                // PARAM_CHILD_MSG holds the parent id, in the order onParentMessagesLoadError
                // stored them.
                loadParentMessages(bundle.getBoolean("PARAM_TO_CLEAR", true), bundle.getString("PARAM_CONVERSATION_ID", null),
                        bundle.getString("PARAM_PARENT_MSG", null), bundle.getString("PARAM_CHILD_MSG", null));
                break;
            case "Start_Conversation_API":
                // Source values default to -1, which buildStartConversationRequest treats as
                // absent.
                startConversation(bundle.getString("PARAM_MESSAGE"), bundle.getString("PARAM_MESSAGE_URL"), (MessageV2) bundle.getParcelable("PARAM_MESSAGEV2"),
                        bundle.getInt("PARAM_CONVERSATION_SOURCE", -1),
                        bundle.getInt("PARAM_CONVERSATION_SOURCE_ID", -1));
                break;
            case "Get_Conversation_API":
                loadConversation(bundle.getString("PARAM_CONVERSATION_ID"));
                break;
            case "Get_Check_Conversation_API":
                checkConversation(bundle.getInt("PARAM_PARTICIPANT_ID"));
                break;
            case "Update_Conversation_API":
                updateConversation(bundle.getString("PARAM_CONVERSATION_ID"), bundle.getInt("PARAM_ACTION", -1), bundle.getInt("PARAM_TYPE", -1));
                break;
            case "Update_Permission_API":
                updatePermission(bundle.getString("PARAM_CONVERSATION_ID"), bundle.getInt("PARAM_ACTION", -1));
                break;
            case "Delete_Conversation_API":
                deleteMessages(bundle.getString("PARAM_CONVERSATION_ID"), bundle.getStringArrayList("PARAM_LIST"));
                break;
            case "Leave_Conversation_API":
                leaveConversation(bundle.getString("PARAM_CONVERSATION_ID"));
                break;
            case "GET_CONVERSATION_PARTICIPANTS_API":
                loadParticipants(bundle.getString("PARAM_CONVERSATION_ID"));
                break;
            case "GET_REPORT_CONVERSATION_META_API":
                loadReportMeta();
                break;
            case "Send_Message_API":
                postMessage((MessageV2) bundle.getParcelable("PARAM_MESSAGEV2"));
                break;
        }
    }


    @Override
    public Conversation getConversation() {
        return this.conversation;
    }

    @Override
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void setParticipant(DbParticipant participant) {
        this.participant = participant;
    }

    @Override
    public void setMessages(ArrayList<DbMessage> messages) {
        this.messages = messages;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasMoreMessages() {
        return hasMore;
    }

    @Override
    public boolean isGroupConversation() {
        return conversation != null && conversation.getConversationType() == ApiConstants.ConversationType.GROUP.getValue();
    }

    @Override
    public int getUserId() {
        return getDataManager().getCurrentUserId();
    }

    @Override
    public String getAccessToken() {
        return getDataManager().getAccessToken();
    }

    @Override
    public int getUserRole() {
        return getDataManager().getUserRole();
    }

    @Override
    public DbParticipant getParticipant() {
        return this.participant;
    }

    @Override
    public String formatTimestamp(String time) {
        return DateFormatter.INSTANCE.format(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateFormatter.TIME_FORMAT);
    }

    @Override
    public String formatLocalTimestamp(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }

        return DateFormatter.INSTANCE.format(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateFormatter.DATE_FORMAT);
    }

    @Override
    public String getDateLabel(String timestamp) {
        String chatDate = DateFormatter.INSTANCE.getTodayDate();
        String msgDate = DateFormatter.INSTANCE.format(timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                DateFormatter.DATE_FORMAT);

        if (chatDate.equalsIgnoreCase(msgDate)) {
            return ValmeraApplication.context.getString(R.string.today);

        }

        if (DateUtils.isPreviousDay(DateFormatter.DATE_FORMAT, chatDate, msgDate)) {
            return ValmeraApplication.context.getString(R.string.yesterday);
        }

        return msgDate;
    }

    @Override
    public String trimText(String validMsg) {
        return validMsg.trim();
    }

    /**
     * Raised by both message loaders when they send and lowered by their success and error
     * handlers.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final JsonObject buildConversationIdRequest(String conversationId) {
        // Produces a body of the form {"_conversationId": id}, used by leaveConversation.
        JsonObject request = new JsonObject();
        request.addProperty("_conversationId", conversationId);

        return request;
    }

    public final JsonObject buildDeleteMessagesRequest(String conversationId, List<String> messageIds) {
        // For example, id c1 with [m1, m2] gives
        // {"_conversationId":"c1","_messageIdList":["m1","m2"]}, and an empty list sends an empty
        // array.
        JsonObject request = new JsonObject();
        request.addProperty("_conversationId", conversationId);

        JsonArray jsonArray = new JsonArray();
        for (String id : messageIds) {
            jsonArray.add(id);
        }
        request.add("_messageIdList", jsonArray);

        return request;
    }

    // Adds the single field that belongs to the given update type
    public final JsonObject buildConversationUpdateRequest(String conversationId, int value, int type) {
        JsonObject request = new JsonObject();

        request.addProperty("_conversationId", conversationId);

        // For example, type 4 with value 1 gives {"_conversationId":"c1","isMute":1}. An unknown
        // type adds nothing, so the body carries only the id.
        switch (type) {
            case 1:
                request.addProperty("deleteConversation", value);
                break;

            case 2:
                request.addProperty("messageId", value);
                break;

            case 3:
                request.addProperty("clearConversation", value);
                break;

            case 4:
                request.addProperty("isMute", value);
                break;

            case 5:
                request.addProperty("replyStatus", value);
                break;
        }

        return request;
    }

    public final JsonObject buildStartConversationRequest(int participantId, String message, String fileUrl, int conversationSource, int conversationSourceId) {
        // Always builds a one-to-one conversation whose participant list holds the single given
        // id. For example, participant 42 with message hi, no file and source -1 gives
        // conversationType, participantList [42] and messageDetails {type 1, message hi}.
        JsonObject request = new JsonObject();

        request.addProperty("conversationType", ApiConstants.ConversationType.ONE_TO_ONE.getValue());

        JsonArray array = new JsonArray();
        array.add(participantId);
        request.add("participantList", array);

        // A source of -1 means none, and both source fields depend on that one value.
        if (conversationSource != -1) {
            request.addProperty("conversationSource", conversationSource);
        }

        if (conversationSource != -1) {
            request.addProperty("conversationSourceId", conversationSourceId);
        }

        // messageDetails is added only when StringUtils.isNotEmpty accepts the message, so a file
        // URL sent without text leaves the body with no message at all.
        if (StringUtils.isNotEmpty(message)) {
            JsonObject subRequest = new JsonObject();

            if (StringUtils.isNotEmpty(fileUrl)) {
                subRequest.addProperty("attachmentUrl", fileUrl);
                // The attachment type keeps the dot, so photo.jpg gives .jpg. The URL must contain
                // a dot, because otherwise lastIndexOf returns -1 and substring throws.
                subRequest.addProperty("attachmentType", fileUrl.substring(fileUrl.lastIndexOf(".")));
                subRequest.addProperty("type", 2);
            } else {
                subRequest.addProperty("type", 1);
            }
            subRequest.addProperty("message", message);
            request.add("messageDetails", subRequest);
        }

        return request;
    }

    private void onStartConversationError(String message, int conversationSource, int conversationSourceId, Throwable throwable) {
        // The view is told through onStartConversationFailed before the text and source values are
        // stored under the keys retryFailedApi reads for this tag.
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().onStartConversationFailed();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_MESSAGE", message);
        failureBundle.putInt("PARAM_CONVERSATION_SOURCE", conversationSource);
        failureBundle.putInt("PARAM_CONVERSATION_SOURCE_ID", conversationSourceId);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Start_Conversation_API");
        }
    }

    private void onConversationLoaded(ConversationModelV2 responseModel) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();

        // Each level is null-checked, and only the first conversation in the list is used.
        if (responseModel != null && responseModel.getConversationResponse() != null &&
                responseModel.getConversationResponse().getConversationList() != null &&
                responseModel.getConversationResponse().getConversationList().size() > 0) {
            getMvpView().onConversationLoaded(responseModel.getConversationResponse().getConversationList().get(0));
        } else {
            getMvpView().clearInput();
        }
    }

    private void onConversationLoadError(String conversationId, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().clearInput();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Get_Conversation_API");
        }
    }

    private void onConversationStarted(MessageV2 message, CreateConversationResponse response) {
        // Assumes the response carries conversation details. The pending message gets the new id
        // and is passed on as sent, and the id is recorded app-wide before the first page is
        // requested with toClear true.
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();

        String conversationId = response.getConversationDetail().getConversationId();
        if (message != null) {
            message.setConversationId(conversationId);
            getMvpView().onMessageSent(message);
        }

        // The id is written through the class name, so it is shared beyond this presenter.
        ValmeraApplication.currentConversationId = conversationId;
        loadMessages(true, conversationId, null);
    }

    private void onConversationUpdateError(String conversationId, int value, int type, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().clearInput();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);
        failureBundle.putInt("PARAM_ACTION", value);
        failureBundle.putInt("PARAM_TYPE", type);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Update_Conversation_API");
        }
    }

    private void onConversationUpdated(int type, int value, String conversationId, BaseResponseModel response) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        // The view hears of the change before the reload request starts.
        getMvpView().onConversationChanged(type, value);

        // Every update except a delete reloads the conversation
        if (type != 1) {
            loadConversation(conversationId);
        }
    }

    private void onPermissionUpdateError(String conversationId, int value, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().clearInput();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);
        failureBundle.putInt("PARAM_ACTION", value);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Update_Permission_API");
        }
    }

    private void onPermissionUpdated(int value, String conversationId, BaseResponseModel response) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        // The view is told about the change as type 5, the same type used to build the request.
        getMvpView().onConversationChanged(5, value);

        // A reload brings the view the server's state after the permission change.
        loadConversation(conversationId);
    }

    private void onMessagesDeleted(String conversationId, BaseResponseModel response) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        // The view hears of it as type 2, the same type that buildConversationUpdateRequest uses
        // for messageId, with YES as the value.
        getMvpView().onConversationChanged(2, ApiConstants.YesNo.YES.getValue());

        loadConversation(conversationId);
    }

    private void onMessagesDeleteError(String conversationId, List<String> messageIds, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().clearInput();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);
        // The cast requires the caller's list to be an ArrayList, because Bundle stores only that
        // type.
        failureBundle.putStringArrayList("PARAM_LIST", (ArrayList<String>) messageIds);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Delete_Conversation_API");
        }
    }

    private void onLeaveConversationError(String conversationId, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        getMvpView().clearInput();

        Bundle failureBundle = new Bundle();
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Leave_Conversation_API");
        }
    }

    private void onConversationLeft(BaseResponseModel response) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();
        // Only progress and the empty state are hidden here, and no reload follows a successful
        // leave.
        getMvpView().hideEmptyState();
    }

    private void onMessagesLoadError(boolean toClear, String conversationId, String lastMessageId, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        // Clearing loading lets a later call or a retry request again. hasMore stays as it was.
        setLoading(false);
        getMvpView().hideProgress();
        getMvpView().hideLoading();

        Bundle failureBundle = new Bundle();
        failureBundle.putBoolean("PARAM_TO_CLEAR", toClear);
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);
        failureBundle.putString("PARAM_LAST_MSG", lastMessageId);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Get_Conversation_Message_API");
        }
    }

    private void onParentMessagesLoaded(boolean toClear, ConversationMessagesResponse response) {
        if (!isViewAttached()) {
            return;
        }

        // The response data and its message list are used without null checks.
        setLoading(false);

        getMvpView().hideProgress();

        // The list is reversed in place before null entries are dropped, so the server's order
        // [m3, m2, m1] reaches the view as [m1, m2, m3].
        Collections.reverse(response.getData().getMessages());
        getMvpView().onMessagesLoaded(toClear, filterNonNullMessages(response.getData().getMessages()));
    }

    private void onParentMessagesLoadError(boolean toClear, String conversationId, String parentId, String childId, Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        // Only progress is hidden here, whereas onMessagesLoadError also calls hideLoading.
        setLoading(false);
        getMvpView().hideProgress();

        Bundle failureBundle = new Bundle();
        failureBundle.putBoolean("PARAM_TO_CLEAR", toClear);
        failureBundle.putString("PARAM_CONVERSATION_ID", conversationId);
        failureBundle.putString("PARAM_PARENT_MSG", parentId);
        failureBundle.putString("PARAM_CHILD_MSG", childId);

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "Get_Parent_Conversation_Message_API");
        }
    }

    private void onMessagesLoaded(String lastMessageId, boolean toClear, ConversationMessagesResponse response) {
        if (!isViewAttached()) {
            return;
        }

        // An empty page means there is nothing older to load
        hasMore = response.getData().getMessages().size() != 0;
        // Conversation details reach the view on every page, not only the first.
        getMvpView().onConversationLoaded(response.getData().getConversation());
        if (lastMessageId == null && response.getData().getConversation() != null
                && response.getData().getConversation().getPinnedMessageDetails() != null) {
            getMvpView().showPinnedMessage(conversation.getPinnedMessageDetails());
        }
        // loading drops only after the view calls above, so anything they trigger still sees a
        // load in progress.
        setLoading(false);
        getMvpView().hideProgress();
        // Reversed in place as with parent messages, then the nulls are filtered out.
        Collections.reverse(response.getData().getMessages());
        getMvpView().onMessagesLoaded(toClear, filterNonNullMessages(response.getData().getMessages()));
    }

    private void onReportError(Throwable throwable) {
        // Reports go through the same handleThrowable path as the other calls, but with an empty
        // Bundle because no arguments are kept.
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();

        Bundle failureBundle = new Bundle();

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "REPORT_CONVERSATION_API");
        }
    }


    private void onReportSubmitted(BaseResponseModel response) {
        if (!isViewAttached()) {
            return;
        }

        // Progress is not hidden here, since reportChat never showed it.
        getMvpView().onApiResponse(response);
    }

    private void onReportMetaError(Throwable throwable) {
        if (!isViewAttached()) {
            return;
        }

        getMvpView().hideProgress();

        Bundle failureBundle = new Bundle();

        if (throwable instanceof RetrofitException) {
            handleThrowable((RetrofitException) throwable, failureBundle, "GET_REPORT_CONVERSATION_META_API");
        }
    }

    private void onReportMetaLoaded(ReportConversationModel response) {
        if (!isViewAttached()) {
            return;
        }

        // hideProgress runs whether or not data was present.
        if (response.getData() != null) {
            getMvpView().onReportReasonsLoaded(response.getData());
        }
        getMvpView().hideProgress();
    }

    // Inserts a blur transformation right after the "upload/" path segment
    @Override
    public String getBlurredImageUrl(String attachmentUrl) {
        // For example, a/upload/v1/x.jpg becomes a/upload/w_300,h_300,e_blur:500/v1/x.jpg. When
        // the segment is absent, indexOf gives -1 and the insert position becomes 6.
        int index = attachmentUrl.indexOf("upload/");
        String blurredUrl = DateUtils.insertAt(attachmentUrl,  "w_300,h_300,e_blur:500/", index + "upload/".length());
        return blurredUrl;
    }

    @Override
    public boolean isAttachmentDownloaded(MessageV2 messageV2) {
        if (!TextUtils.isEmpty(messageV2.getMessageAttachmentLocalPath())) {
            File attachmentFilePath = new File(messageV2.getMessageAttachmentLocalPath());
            if (attachmentFilePath.exists()) {
                return true;
            }
        } else if (!TextUtils.isEmpty(getLocalFilePath(messageV2.getMessageId()))) {
            File attachmentFilePath = new File(getLocalFilePath(messageV2.getMessageId()));
            if (attachmentFilePath.exists())
                return true;
        }
        return false;
    }

    @Override
    public boolean hasAttachmentUrl(MessageV2 messageV2) {
        return messageV2.getMessageAttachmentUrl() != null && !TextUtils.isEmpty(messageV2.getMessageAttachmentUrl());
    }

    /**
     * The result includes the dot, and the local path must be non-null and contain a dot for
     * substring to succeed.
     */
    public String getAttachmentExtension(MessageV2 messageV2) {
        String extension = messageV2.getMessageAttachmentLocalPath().substring(messageV2.getMessageAttachmentLocalPath().lastIndexOf("."));
        return extension;
    }

    @Override
    public String getAttachmentExtensionFromUrl(MessageV2 messageV2) {
        String extension = null;
        String url = messageV2.getMessageAttachmentUrl();
        if (url != null && url.contains(".")) {
            extension = url.substring(url.lastIndexOf("."));
        }
        return extension;
    }

    @Override
    public void downloadAttachment(String url, DownloadCallback downloadCallback) {
        Attachment attachment = new Attachment();
        attachment.setUrl(url);

        FileUtils2 fileUtils = FileUtils2.INSTANCE;
        String destinationPath = fileUtils.getDownloadDirectory(getMvpView().getPresenter());

        String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);
        // With no download directory nothing starts and the callback is never invoked.
        if (destinationPath != null) {
            PRDownloader.download(url, destinationPath, fileName).build().start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    downloadCallback.onSuccess(destinationPath + "/" + fileName);
                }

                @Override
                public void onError(Error downloadError) {
                    String message = downloadError.getServerErrorMessage() != null ? downloadError.getServerErrorMessage() : "";
                    downloadCallback.onError(message);
                }
            });
        }
    }

    @Override
    public void storeValue(String key, String value) {
        getDataManager().storeValue(key, value);
    }

    @Override
    public String getFileExtension(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf("."));
        return extension;
    }

    @Override
    public void openAttachment(MessageV2 messageV2) {
        File filePath;
        if (messageV2.getMessageAttachmentLocalPath() != null && !TextUtils.isEmpty(messageV2.getMessageAttachmentLocalPath())) {
            filePath = new File(messageV2.getMessageAttachmentLocalPath());
            MediaUtils.openFile(getMvpView().getPresenter(), filePath);
        } else if (!TextUtils.isEmpty(getLocalFilePath(messageV2.getMessageId()))) {
            filePath = new File(getLocalFilePath(messageV2.getMessageId()));
            MediaUtils.openFile(getMvpView().getPresenter(), filePath);
        } else {
            Attachment attachment = new Attachment();
            attachment.setUrl(messageV2.getMessageAttachmentUrl());
            filePath = FileUtils2.INSTANCE.getDownloadedFile(getMvpView().getPresenter(), attachment);
            if (filePath != null) {
                MediaUtils.openFile(getMvpView().getPresenter(), filePath);
            }
        }
    }

    @Override
    public void showMessage(String resId) {
        getMvpView().showError(resId);
    }

    @Override
    public void showSnackbar(int index, String fileName, String fileExtension) {
        getMvpView().onAttachmentAdded(index, fileName, fileExtension);
    }

    @Override
    public String getLocalFilePath(String messageId) {
        String localPath = null;
        if (messageId != null && !messageId.isEmpty())
            localPath = getDataManager().getStoredValue(messageId);

        return localPath;
    }

    /**
     * Copies into a new list, keeping order and dropping null entries, so [a, null, b] gives [a,
     * b]. The input list must be non-null and is left unchanged.
     */
    public final ArrayList<MessageV2> filterNonNullMessages(ArrayList<MessageV2> messages) {

        ArrayList<MessageV2> nonNullList = new ArrayList<MessageV2>();
        MessageV2 message;

        for (int i = 0; i < messages.size(); i++) {
            message = messages.get(i);
            if (message != null) {
                nonNullList.add(message);
            }
        }

        return nonNullList;
    }

    /**
     * Works the same way as filterNonNullMessages, for participants, always returning a new
     * ArrayList.
     */
    public final List<ChatUser> filterNonNullUsers(List<ChatUser> participants) {

        ArrayList<ChatUser> nonNullList = new ArrayList<ChatUser>();
        ChatUser user;

        for (int i = 0; i < participants.size(); i++) {
            user = participants.get(i);
            if (user != null) {
                nonNullList.add(user);
            }
        }

        return nonNullList;
    }
}
