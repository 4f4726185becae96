/*
 * Runs on the client's executor, where it parses the reply and reads r and callId. It calls no
 * listener and changes no state. CallSdpCandidateResponseHandler extends this class and gets the
 * same handling.
 */
package app.response;

import com.milatro.MilatroClient;

import org.json.JSONException;

import protocol.Packet;

/**
 * Phản hồi cho yêu cầu cuộc gọi: chỉ đọc "r" và "callId", không xử lý thêm.
 */
public class CallStopResponseHandler extends EventHandler {


    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // The values are only read. A missing "r" or "callId" shows up only as a
                    // printed JSONException.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
