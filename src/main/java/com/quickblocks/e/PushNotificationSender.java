/*
 * Builds the text from the caller's name and hands it, with the recipient ids, to sendPush.
 */
package com.quickblocks.e;

import com.quickblox.videochat.webrtc.s;

import java.util.ArrayList;

/** Tells the called users who is calling, through the video-chat service. */
public class PushNotificationSender {
    public static void sendPushMessage(ArrayList<Integer> recipients, String callerName) {
        s.a(null).sendPush(recipients, callerName + " is calling you");
    }
}
