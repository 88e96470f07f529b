/*
 * Stand-in for the OneSignal SDK's received notification (see OneSignal).
 */
package com.onesignal;

public class OSNotification {

    public boolean isAppInFocus;
    public Payload payload = new Payload();

    public static class Payload {

        public String body;
        public String rawPayload;
    }
}
