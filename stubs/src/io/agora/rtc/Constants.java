// Stand-in for the Agora RTC SDK's constants (io.agora.rtc:full-sdk, not served): the ones the app uses.
package io.agora.rtc;

public class Constants {
    /** Everyone in the channel may talk (the default profile). */
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;

    private Constants() {
    }
}
