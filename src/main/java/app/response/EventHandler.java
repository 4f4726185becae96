/*
 * Maps each PacketType code to the EventHandler that processes packets of that type, and defines
 * the single handle method every handler implements. The map is filled once in the static
 * initializer with one shared instance per code, so every packet of a given type reaches the same
 * object. The handlers shown keep no fields of their own. Each one queues its work on
 * client.executor, where it parses the packet and reports to listeners or updates client state.
 */
package app.response;

import protocol.Packet;
import protocol.PacketType;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;

public abstract class EventHandler {
    /**
     * Keys are Short codes boxed from PacketType.code, so a lookup must pass a Short: a boxed
     * Integer with the same numeric value never equals a Short key, and get then returns null. An
     * unregistered code also returns null. The HashMap is not synchronized. It is only written
     * during class initialization, which the JVM completes before any other thread can read
     * handlers, but the map stays public and mutable after that.
     */
    public static final Map<Short, EventHandler> handlers = new HashMap<>();

    static {
        // If two PacketType constants share a code, the later put replaces the earlier handler,
        // because a HashMap keeps one value per key.
        handlers.put(PacketType.PING.code, new PingHandler());
        handlers.put(PacketType.AUTHEN.code, new ConnectResponseHandler());
        // Request codes and their FROM_SERVER counterparts are separate codes with separate
        // handlers: CALL_START goes to CallStartHandler, while CALL_START_FROM_SERVER goes to
        // IncomingCallHandler.
        handlers.put(PacketType.CALL_START.code, new CallStartHandler());
        handlers.put(PacketType.CALL_STATE_FROM_SERVER.code, new CallSignalingHandler());
        handlers.put(PacketType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateFromServerHandler());
        handlers.put(PacketType.CALL_STOP.code, new CallStopResponseHandler());
        handlers.put(PacketType.CALL_STOP_FROM_SERVER.code, new EndCallHandler());
        handlers.put(PacketType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        // DtmfResponseHandler notifies the request's StatusListener and then removes it from
        // CallbackRegistry.statusListeners.
        handlers.put(PacketType.CALL_DTMF.code, new DtmfResponseHandler());
        handlers.put(PacketType.CALL_INFO.code, new CallInfoSendResultHandler());
        handlers.put(PacketType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
        handlers.put(PacketType.MSG_FROM_OTHER_DEVICE.code, new MessageFromOtherDeviceHandler());
        // PushTokenRegisterHandler treats r values 0 and 2 as success and also rewrites the stored
        // registration state.
        handlers.put(PacketType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushTokenRegisterHandler());
        handlers.put(PacketType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new UnregisterPushHandler());
        handlers.put(PacketType.CALL_STATE.code, new CallStateResponseHandler());
        handlers.put(PacketType.CUSTOM_MESSAGE.code, new CustomMessageAckHandler());
        handlers.put(PacketType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageHandler());
        handlers.put(PacketType.TRANSFER_CALL.code, new CallTransferResponseHandler());
        handlers.put(PacketType.CHANGE_ATTRIBUTE.code, new ChangeAttributeResponseHandler());
        handlers.put(PacketType.SUBSCRIBE_FROM_SERVER.code, new TopicMessageHandler());
        handlers.put(PacketType.CALL_SDP_CANDIDATE.code, new CallSdpCandidateResponseHandler());
        handlers.put(PacketType.HOLD.code, new CallHoldResponseHandler());
        handlers.put(PacketType.VIDEO_ENDPOINT_JOIN_ROOM.code, new RoomConnectHandler());
        // PublishTrackResponseHandler completes the track waiting in client.pendingPublishTracks
        // under the same requestId.
        handlers.put(PacketType.VIDEO_PUBLISH_TRACK.code, new PublishTrackResponseHandler());
        handlers.put(PacketType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new AnswerSdpHandler());
        handlers.put(PacketType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new IceCandidateProcessor());
        handlers.put(PacketType.VIDEO_LEFT_ROOM.code, new RoomDisconnectHandler());
        handlers.put(PacketType.VIDEO_SUBSCRIBE_TRACK.code, new SubscribeTrackHandler());
        handlers.put(PacketType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishVideoHandler());
        handlers.put(PacketType.VIDEO_UNSUBSCRIBE_TRACK.code, new VideoUnsubscribeResponseHandler());
        handlers.put(PacketType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new RoomParticipantConnectedHandler());
        handlers.put(PacketType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedHandler());
        handlers.put(PacketType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new VideoTrackRemovedHandler());
        handlers.put(PacketType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new RoomParticipantDisconnectedHandler());
        handlers.put(PacketType.VIDEO_ROOM_SEND_MSG.code, new RoomSendMessageResponseHandler());
        handlers.put(PacketType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());
        handlers.put(PacketType.CHAT_CREATE_CONVERSATION.code, new CreateConversationHandler());
        handlers.put(PacketType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler());
        handlers.put(PacketType.CHAT_CONVERSATION_LOAD.code, new ConversationLoadHandler());
        handlers.put(PacketType.CHAT_MESSAGE.code, new SendChatMessageResponseHandler());
        handlers.put(PacketType.CHAT_MESSAGE_FROM_SERVER.code, new NewMessageHandler());
        handlers.put(PacketType.CHAT_MESSAGE_LOAD.code, new MessagesLoadHandler());
        handlers.put(PacketType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageReportFromServerHandler());
        handlers.put(PacketType.CHAT_MESSAGE_REPORT.code, new MessageReportHandler());
        handlers.put(PacketType.GET_USER_INFO.code, new UsersInfoHandler());
        handlers.put(PacketType.GET_CONVERSATION.code, new GetConversationInfoHandler());
        handlers.put(PacketType.ADD_PARTICIPANTS.code, new AddParticipantsHandler());
        handlers.put(PacketType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(PacketType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
        handlers.put(PacketType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
        handlers.put(PacketType.CHAT_BLOCK_USER.code, new BlockUserHandler());
        handlers.put(PacketType.CHAT_CONVERSATION_FOR_USERS.code, new ConversationForUsersHandler());
        handlers.put(PacketType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
        handlers.put(PacketType.CHAT_PIN_MESSAGE.code, new PinMessageResponseHandler());
        handlers.put(PacketType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinnedMessageHandler());
        handlers.put(PacketType.CHAT_EDIT_MESSAGE.code, new EditMessageHandler());
        handlers.put(PacketType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new UpdateMessageHandler());
        // CHAT_REVOKE_MESSAGE is answered by StatusResponseSyncHandler, while the FROM_SERVER
        // revoke code has a handler of its own.
        handlers.put(PacketType.CHAT_REVOKE_MESSAGE.code, new StatusResponseSyncHandler());
        handlers.put(PacketType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new RevokeMessageFromServerHandler());
        handlers.put(PacketType.CHAT_SET_ROLE.code, new SetRoleHandler());
        handlers.put(PacketType.GET_MESSAGES_INFO.code, new GetMessagesInfoHandler());
        // The begin-typing and end-typing request codes and their two notification codes go to
        // four different handlers; ChatBeginTypingHandler only reports the result of the request
        // to its StatusListener.
        handlers.put(PacketType.CHAT_USER_BEGIN_TYPING.code, new ChatBeginTypingHandler());
        handlers.put(PacketType.CHAT_USER_END_TYPING.code, new ChatEndTypingHandler());
        handlers.put(PacketType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.code, new BeginTypingNotificationHandler());
        handlers.put(PacketType.CHAT_USER_END_TYPING_NOTIFICATION.code, new EndTypingNotificationHandler());
        handlers.put(PacketType.CHAT_CONVERSATION_ENDED_NOTIFICATION.code, new ConversationEndedHandler());
        handlers.put(PacketType.CHAT_JOIN_OA_CONVERSATION.code, new JoinOaConversationHandler());
        handlers.put(PacketType.CHAT_ROUTE_TO_AGENT.code, new ChatRequestHandler());
        handlers.put(PacketType.CHAT_AGENT_RESPONSE.code, new AgentResponseHandler());
        handlers.put(PacketType.END_CHAT.code, new EndLiveChatHandler());
        handlers.put(PacketType.CHAT_USER_UPDATE_INFO.code, new UpdateUserResponseHandler());
        handlers.put(PacketType.TIMEOUT_ROUTE_TO_AGENT.code, new AnswerChatTimeoutHandler());
        handlers.put(PacketType.TIMEOUT_ROUTE_TO_QUEUE.code, new TimeoutInQueueHandler());
        handlers.put(PacketType.CHAT_TRANSFER.code, new ChatTransferHandler());
        handlers.put(PacketType.CHAT_TRANSFER_FROM_SERVER.code, new ChatTransferFromServerHandler());
        // CHAT_TRANSFER, CHAT_TRANSFER_FROM_SERVER and CHAT_TRANSFER_RESPONSE are three codes with
        // three handlers; the response code goes to ChatTransferResponseHandler, which maps r to
        // onSuccess or onError.
        handlers.put(PacketType.CHAT_TRANSFER_RESPONSE.code, new ChatTransferResponseHandler());
        handlers.put(PacketType.CHAT_SEND_TRANSCRIPT.code, new RequestResultHandler());
        handlers.put(PacketType.CHAT_REQUEST_LOAD.code, new ChatRequestsLoadHandler());
        handlers.put(PacketType.VIDEO_ROOM_MAKE_CALL.code, new RoomMakeCallResponseHandler());
        handlers.put(PacketType.VIDEO_ROOM_CALL_INVITE.code, new RoomCallInviteHandler());
        handlers.put(PacketType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new RoomCallSignalingHandler());
        handlers.put(PacketType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new RoomCallEndedHandler());
        handlers.put(PacketType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new RoomCallInviteCancelHandler());
        // VideoRoomCallStateHandler calls onSuccess for any reply that carries a requestId,
        // without reading a result code.
        handlers.put(PacketType.VIDEO_ROOM_CALL_STATE.code, new VideoRoomCallStateHandler());
        handlers.put(PacketType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.code, new TrackStateHandler());
    }

    /**
     * Implementations receive the client and the packet. The ones shown queue a task on
     * client.executor and return at once, and that task calls packet.parse() before reading
     * packet.data. Parsing and listener callbacks therefore run on the executor rather than on the
     * calling thread.
     */
    public abstract void handle(MilatroClient client, Packet packet);
}
