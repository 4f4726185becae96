/*
 * Holds one protocol frame's short type code and its JSON body. Received bytes are parsed lazily,
 * and outgoing data is serialized to UTF-8 JSON text for Connection.send.
 */
package protocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One frame of the server protocol: a short type code and a JSON payload. Received packets carry
 * the raw payload bytes until parse() turns them into data; outgoing packets fill data with put.
 */
public class Packet {

    public short type;
    public int length;
    public byte[] payload;
    public JSONObject data;

    public Packet(short type) {
        this.type = type;
    }

    public Packet(PacketType type) {
        this(type.code);
    }

    /** Parses the payload into data once; a packet without payload keeps data null. */
    public synchronized void parse() {
        // If already parsed, or if there is nothing to parse, it returns at once, so repeated opt
        // calls parse only once.
        if (data != null || payload == null) {
            return;
        }
        try {
            data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int optInt(String key) {
        parse();
        // Returns 0 both when the key is missing and when there is no data.
        return data != null ? data.optInt(key) : 0;
    }

    public boolean optBoolean(String key, boolean fallback) {
        parse();
        return data != null ? data.optBoolean(key, fallback) : fallback;
    }

    public void put(String key, Object value) throws JSONException {
        // Outgoing packets start with no data, so the first put creates it.
        if (data == null) {
            data = new JSONObject();
        }
        data.put(key, value);
    }

    /** The payload to write: the JSON text of data, or nothing. */
    public byte[] toBytes() {
        // An empty array gives a frame whose length field is 0.
        return data != null ? data.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
    }
}
