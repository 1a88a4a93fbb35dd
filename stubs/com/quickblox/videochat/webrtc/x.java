/* Stand-in for a video-chat session (a host service, not rebuilt): its opponents and whether it runs. */
package com.quickblox.videochat.webrtc;

import java.util.List;

public class x {
    private final List<Integer> opponents;
    private final z.a_2 type;
    private boolean active;

    x(List<Integer> opponents, z.a_2 type) {
        this.opponents = opponents;
        this.type = type;
    }

    public void start() {
        active = true;
    }

    public void hangUp() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }
}
