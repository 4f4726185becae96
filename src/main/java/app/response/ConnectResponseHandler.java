/*
 * Processes the server's reply to a connect request and branches on the result code r. A code of 0
 * completes the login. It stores the user and project ids and the ICE server list, saves the local
 * user record and releases queued packets. It then resends stored push requests, notifies the
 * listener, starts the heartbeat and uploads stored call stats in chunks. A code of 15 redirects
 * to another server by opening a new Connection and handing it to the client and its send and
 * heartbeat threads. Any other code closes the connection and reports an error chosen by the code.
 */
package app.response;

import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.common.MediaUtils;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.webrtc.IceServer;
import core.RequestSender;
import core.CallbackRegistry;
import core.ConnectionConfig;
import core.LocalStorage;
import chat.data.MessageDatabase;
import protocol.Packet;
import transport.Connection;

public class ConnectResponseHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // All work runs as one task on client.executor, so handle returns at once and every
        // listener callback below fires on the executor's thread, not the caller's.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                MilatroConnectionListener listener = client.connectionListener;
                packet.parse();
                try {
                    // With no data r becomes -1, which matches no case below and ends in the final
                    // branch, reporting "Authentication failed." through the default case.
                    int r = packet.data != null ? packet.data.getInt("r") : -1;
                    if (r == 0) {
                        client.authenticated = true;
                        JSONObject data = new JSONObject();
                        // userId and connectionId are read with getString and getInt, so a reply
                        // missing either throws JSONException. The outer catch then ends the task
                        // before any state is set or any listener is called, though authenticated
                        // is already true.
                        String userId = packet.data != null ? packet.data.getString("userId") : null;
                        String displayName = packet.data != null ? packet.data.optString("displayName") : "";
                        // A missing projectId gives 0 through optInt, and a missing chatAgent
                        // gives false.
                        int projectId = packet.data != null ? packet.data.optInt("projectId", 0) : 0;
                        int connectionId = packet.data != null ? packet.data.getInt("connectionId") : 0;
                        boolean chatAgent = packet.data != null ? packet.data.optBoolean("chatAgent") : false;
                        data.put("userId", userId);
                        data.put("connectionId", connectionId);
                        // Without an ice_servers array the static video ICE list keeps its earlier
                        // value.
                        JSONArray jsonArray = packet.data != null ? packet.data.optJSONArray("ice_servers") : null;
                        if (jsonArray != null) {
                            List<IceServer> iceServers = new LinkedList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                // Every entry needs urls, username and credential. One incomplete
                                // entry throws and ends the whole handler, and MilatroVideo keeps
                                // its old list.
                                iceServers.add(new IceServer(json.getString("urls"), json.getString("username"), json.getString("credential")));
                            }
                            // The list is assigned only after every entry has parsed, so it is
                            // replaced as a whole and never left half built.
                            MilatroVideo.iceServers = iceServers;
                        }
                        client.userId = userId;
                        client.projectId = projectId;
                        // The stored user record is created on first login or refreshed on later
                        // ones. An empty displayName leaves a new user unnamed, or an existing
                        // user with its stored name, and the record is still written.
                        MessageDatabase db = MessageDatabase.getInstance(client.context);
                        User user = db.getUser(userId);
                        if (user == null) {
                            user = new User(userId);
                            if (!TextUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            db.insertUser(user);
                        } else {
                            if (!TextUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            db.updateUser(user);
                        }
                        // Packets held in pendingQueue move into sendQueue one by one in their
                        // original order. This lets the send thread transmit requests that waited
                        // for authentication.
                        if (client.sendThread != null) {
                            while (!client.sendThread.pendingQueue.isEmpty()) {
                                try {
                                    client.sendThread.sendQueue.put(client.sendThread.pendingQueue.take());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        LocalStorage prefs = LocalStorage.getInstance(client.context);
                        String packageName = client.context.getPackageName();
                        // The pending push registration is stored per package as a JSON object
                        // with status and token. The request is sent again whenever status is not
                        // "registered". A malformed record is caught here and only skips this
                        // step.
                        String existRegister = prefs.get("push_register_" + packageName);
                        if (existRegister != null) {
                            try {
                                JSONObject jsonRegister = new JSONObject(existRegister);
                                String status = jsonRegister.getString("status");
                                if (status == null || !status.equals("registered")) {
                                    String pushToken = jsonRegister.getString("token");
                                    int requestId;
                                    // The counter is incremented under the shared lock so each
                                    // request gets a unique id. PushTokenRegisterHandler looks the
                                    // reply's listener up by this id.
                                    synchronized (CallbackRegistry.lock) {
                                        requestId = ++CallbackRegistry.requestCounter;
                                    }
                                    RequestSender.registerPush(client, pushToken, packageName, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // push_unregister holds a JSON array of unregistrations still owed to the
                        // server, each with token, user_id and project_id. Each entry is sent with
                        // its own request id. A malformed entry stops the entries after it, but
                        // the rest of the connect handling goes on.
                        String existUnRegister = prefs.get("push_unregister");
                        if (existUnRegister != null) {
                            try {
                                JSONArray jsonArr = new JSONArray(existUnRegister);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject jsonRegister = jsonArr.getJSONObject(i);
                                    String pushToken = jsonRegister.getString("token");
                                    String existUserId = jsonRegister.getString("user_id");
                                    int existProjectId = jsonRegister.getInt("project_id");

                                    int requestId;
                                    synchronized (CallbackRegistry.lock) {
                                        requestId = ++CallbackRegistry.requestCounter;
                                    }
                                    RequestSender.unregisterPush(client, pushToken, packageName, existUserId, existProjectId, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The connected flag tells a first connect from a reconnect. The first
                        // time, the listener gets false and the heartbeat thread starts. Later
                        // replies report true and leave the heartbeat alone. Chat agents fetch
                        // chat requests in both cases.
                        if (!client.connected) {
                            client.connected = true;
                            if (listener != null) {
                                listener.onConnectionConnected(client, false);
                            }
                            // The running check keeps start from being called on a thread that is
                            // already running.
                            if (!client.heartbeatThread.running) {
                                client.heartbeatThread.start();
                            }

                            if (chatAgent) {
                                client.getChatRequests(new ChatRequestCallback(ConnectResponseHandler.this, client));
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnectionConnected(client, true);
                            }
                            if (chatAgent) {
                                client.getChatRequests(new ChatRequestCallback(ConnectResponseHandler.this, client));
                            }
                        }

                        // The stored "stats" value is a JSON array of objects, each keyed by one
                        // call id mapping to an array of stat entries. Only the first key of each
                        // object is read.
                        String statsStr = LocalStorage.getInstance(client.context).get("stats");
                        if (statsStr != null && statsStr.length() > 0) {
                            JSONArray statsArr = new JSONArray(statsStr);
                            if (statsArr.length() > 0) {
                                for (int i = 0; i < statsArr.length(); i++) {
                                    JSONObject statsObj = statsArr.getJSONObject(i);
                                    String callId = statsObj.keys().next();
                                    JSONArray statsDetails = statsObj.getJSONArray(callId);
                                    if (statsDetails != null && statsDetails.length() > 0) {
                                        // Arrays over 60 entries go up in chunks. The first send
                                        // fires at j == 60, then at every later multiple of 60,
                                        // and once more at the last index. For 150 entries that
                                        // gives 61 (indices 0–60), then 60 (61–120), then 29
                                        // (121–149). Arrays of 60 or fewer go up in one call.
                                        if (statsDetails.length() > 60) {
                                            JSONArray subArr = new JSONArray();
                                            for (int j = 0; j < statsDetails.length(); j++) {
                                                subArr.put(statsDetails.getJSONObject(j));
                                                if ((j > 0 && j % 60 == 0) || j == statsDetails.length() - 1) {
                                                    MediaUtils.sendCallStats(client.context, client.token, callId, client.sdkVersion, subArr);
                                                    subArr = new JSONArray();
                                                }
                                            }
                                        } else {
                                            MediaUtils.sendCallStats(client.context, client.token, callId, client.sdkVersion, statsDetails);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (r == 15) {
                        // Code 15 redirects the client to the server named by the change_to_server
                        // URI. Its host serves as both the address to dial and the SSL accepted
                        // name. An unparsable URI is caught below and skips the whole redirect.
                        String changeTo = packet.data != null ? packet.data.getString("change_to_server") : null;
                        try {
                            URI uri = new URI(changeTo);
                            ConnectionConfig.socketAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                            client.state = -1;
                            client.attempts = 0;

                            // Resolves the new host into at most one address per family. When
                            // several addresses of one family come back, the last one wins. An
                            // empty string means none was found, and a failed lookup leaves both
                            // empty.
                            String ipv4 = "";
                            String ipv6 = "";
                            String ip = ConnectionConfig.socketAddress.getIp();
                            try {
                                InetAddress[] addresses = InetAddress.getAllByName(ip);
                                if (addresses != null) {
                                    for (InetAddress address : addresses) {
                                        if (address != null) {
                                            if (address instanceof Inet4Address) {
                                                ipv4 = address.getHostAddress();
                                            } else if (address instanceof Inet6Address) {
                                                ipv6 = address.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A non-loopback address short enough to be IPv4 means the device has IPv4 connectivity
                            boolean requireIpv6 = true;
                            try {
                                Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                                if (enumeration != null) {
                                    while (enumeration.hasMoreElements()) {
                                        NetworkInterface networkInterface = enumeration.nextElement();
                                        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                        if (addresses != null) {
                                            while (addresses.hasMoreElements()) {
                                                InetAddress inetAddress = addresses.nextElement();
                                                String address = inetAddress.getHostAddress();
                                                if (address != null
                                                        && !inetAddress.isLoopbackAddress()
                                                        && address.length() < 17) {
                                                    requireIpv6 = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The family of the dialed address follows the device's own
                            // connectivity. With a non-loopback IPv4-length address on the device,
                            // the resolved IPv4 address is used, and otherwise the IPv6 one. If
                            // the chosen family resolved nothing, ip stays as the host name from
                            // the URI.
                            if (!requireIpv6) {
                                if (ipv4.length() > 0) {
                                    ip = ipv4;
                                }
                            } else {
                                if (ipv6.length() > 0) {
                                    ip = ipv6;
                                }
                            }

                            // The new Connection reuses the old one's packetHandler and secure
                            // flag. It is handed to the client, the send thread and the heartbeat
                            // thread before start, so later sends and heartbeats use it. A failure
                            // in start is only printed.
                            Connection conn = new Connection(client.connection.packetHandler, ip, ConnectionConfig.socketAddress.getPort(), client.connection.secure, ConnectionConfig.socketAddress.getSslAcceptedIP());
                            client.connection = conn;
                            if (client.sendThread != null) {
                                client.sendThread.connection = conn;
                            }
                            if (client.heartbeatThread != null) {
                                client.heartbeatThread.connection = conn;
                            }
                            try {
                                conn.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other code is a refusal. The current connection is closed and
                        // connecting is cleared before the listener hears of the error.
                        if (client.connection != null) {
                            if (client.connection.packetHandler != null) {
                                client.connection.packetHandler.enabled = false;
                            }
                            client.connection.close();
                        }

                        client.connecting = false;
                        if (listener != null) {
                            // Each known code maps to its own message. Codes 9, 13 and 14, and -1
                            // from a reply without data, get the generic message in the default
                            // case.
                            switch (r) {
                                case 1:
                                    listener.onConnectionError(client, new MilatroError(r, "Access token is missing."));
                                    break;

                                case 2:
                                    listener.onConnectionError(client, new MilatroError(r, "Access token can not be decoded."));
                                    break;

                                case 3:
                                    listener.onConnectionError(client, new MilatroError(r, "Access token format is invalid."));
                                    break;

                                case 4:
                                    listener.onConnectionError(client, new MilatroError(r, "HS256 must be used to generate the access token."));
                                    break;

                                case 5:
                                    listener.onConnectionError(client, new MilatroError(r, "API key is not found."));
                                    break;

                                case 6:
                                    listener.onConnectionError(client, new MilatroError(r, "Access token is expired or invalid."));
                                    // Code 6 alone also calls onRequestNewToken, after the error,
                                    // so the listener can supply a new token.
                                    listener.onRequestNewToken(client);
                                    break;

                                case 7:
                                    listener.onConnectionError(client, new MilatroError(r, "Access token payload is incorrect."));
                                    break;

                                case 8:
                                    listener.onConnectionError(client, new MilatroError(r, "Project is not found."));
                                    break;

                                case 10:
                                    listener.onConnectionError(client, new MilatroError(r, "Invalid signature."));
                                    break;

                                case 11:
                                    listener.onConnectionError(client, new MilatroError(r, "Account expired."));
                                    break;

                                case 12:
                                    listener.onConnectionError(client, new MilatroError(r, "Account deactivated."));
                                    break;

                                default:
                                    listener.onConnectionError(client, new MilatroError(r, "Authentication failed."));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException from any required field ends the task with only a printed
                    // stack trace, and no listener callback is made for it.
                    e.printStackTrace();
                }
            }
        });
    }
}
