/*
 * Stand-in for the hidden telephony interface that apps declare themselves to end a call: only
 * endCall(), which android-all 15's copy lacks. At run time the platform's own class is used.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
