package app.response;

import com.milatro.MilatroClient;

import org.json.JSONException;

import protocol.Packet;

/**
 * The server's acknowledgement of a call SDP or candidate (CALL_SDP_CANDIDATE). Nothing waits for
 * it: "r" and "callId" are only read.
 */
public class CallSdpCandidateHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
