// Stand-in for org.webrtc.MediaConstraints (WebRTC runs in no package here): the offer/answer options
// ("OfferToReceiveAudio", "OfferToReceiveVideo" = "true"/"false").
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only a mandatory list, while WebRTC's MediaConstraints also has an optional one.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean has(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return "true".equals(pair.value);
            }
        }
        return false;
    }
}
