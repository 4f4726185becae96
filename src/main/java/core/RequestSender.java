/*
 * Builds and sends the client's outgoing requests through MilatroClient.sendRequest, passing a
 * request id followed by alternating key and value arguments. Most methods take the id from their
 * caller, who may have registered a reply listener under it; endCall mints its own. unregisterPush
 * records its entry in CallbackRegistry before sending, so the reply handler can find it.
 */
package core;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

/** Sends the requests that reply handlers and tasks start themselves (one static method each). */
public class RequestSender {

    // ---- calls ----

    /** Ends a call on the server: CALL_STOP {callId, requestId}. */
    public static void endCall(MilatroClient client, String callId) {
        // A fresh id on each call; nothing is stored under it here, so the reply is tied to no
        // listener.
        client.sendRequest(PacketType.CALL_STOP, CallbackRegistry.nextRequestId(), "callId", callId);
    }

    // ---- push ----

    /** PUSH_DEVICE_TOKEN_REGISTER {requestId, token, packageName}; PushTokenRegisterHandler reads the reply. */
    public static void registerPush(MilatroClient client, String token, String packageName, int requestId) {
        // The id comes from the caller so it can match the reply it expects.
        client.sendRequest(PacketType.PUSH_DEVICE_TOKEN_REGISTER, requestId, "token", token, "packageName", packageName);
    }

    /**
     * PUSH_DEVICE_TOKEN_UNREGISTER {requestId, token, packageName, userId, projectId}. The stored
     * "push_unregister" entry it stands for is kept in requestObjects under requestId, for
     * UnregisterPushHandler to remove once the server confirms.
     */
    public static void unregisterPush(MilatroClient client, String token, String packageName, String userId, int projectId, int requestId) {
        try {
            // Stored before sending, so the entry exists however fast the server replies. On a
            // JSON error nothing is stored, but the request still goes out.
            CallbackRegistry.requestObjects.put(requestId, new JSONObject().put("token", token).put("user_id", userId).put("project_id", projectId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.sendRequest(PacketType.PUSH_DEVICE_TOKEN_UNREGISTER, requestId, "token", token, "packageName", packageName, "userId", userId, "projectId", projectId);
    }

    // ---- chat ----

    /**
     * CHAT_MESSAGE {requestId, convId, localDbId, type, message}: message holds "content" and, for a
     * photo, video or file, its uploaded name under "photo", "video" or "file". SendChatMessageResponseHandler
     * reads the reply.
     */
    public static void sendMessage(MilatroClient client, int requestId, Message message) {
        try {
            // file is built for every type but attached only for PHOTO, VIDEO and FILE; any other
            // type sends just "content".
            JSONObject content = new JSONObject().put("content", message.getText());
            JSONObject file = new JSONObject().put("filePath", message.getFileUrl());
            if (message.getType() == Message.Type.PHOTO || message.getType() == Message.Type.VIDEO) {
                file.put("thumbnail", message.getThumbnailUrl()).put("ratio", message.getImageRatio());
                if (message.getType() == Message.Type.VIDEO) {
                    file.put("duration", message.getDuration());
                }
                // E.g. a VIDEO message yields {"content", "video": {filePath, thumbnail, ratio,
                // duration}}; a PHOTO has the same without duration.
                content.put(message.getType() == Message.Type.PHOTO ? "photo" : "video", file);
            } else if (message.getType() == Message.Type.FILE) {
                // A FILE entry carries filePath, filename and length, with no thumbnail or ratio.
                content.put("file", file.put("filename", message.getFileName()).put("length", message.getFileLength()));
            }
            client.sendRequest(PacketType.CHAT_MESSAGE, requestId, "convId", message.getConversationId(), "localDbId", message.getLocalId(),
                    "type", message.getType().getValue(), "message", content);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * CHAT_MESSAGE_REPORT {requestId, convId, seq, status}: the user has received (status 1) or read
     * (status 2) the conversation up to the message. MessageReportHandler reads the reply.
     */
    public static void sendMessageReport(MilatroClient client, int requestId, Message message, int status) {
        // status is passed through as given; the message supplies only its conversation id and
        // sequence.
        client.sendRequest(PacketType.CHAT_MESSAGE_REPORT, requestId, "convId", message.getConversationId(), "seq", message.getSequence(), "status", status);
    }
}
