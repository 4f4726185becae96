/*
 * Declares the client-level events a connection listener receives: connection success and errors,
 * requests for a new token, incoming calls of both call kinds, and custom and topic messages.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public interface MilatroConnectionListener {

    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onCustomMessage(String fromUserId, JSONObject message);

    void onTopicMessage(String userId, JSONObject message);
}
