// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC runs in no package here).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
