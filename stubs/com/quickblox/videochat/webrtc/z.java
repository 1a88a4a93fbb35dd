/* Stand-in for the video-chat service's conference types (a host service, not rebuilt). */
package com.quickblox.videochat.webrtc;

public class z {
    public enum a_2 {
        QB_CONFERENCE_TYPE_VIDEO
    }
}
