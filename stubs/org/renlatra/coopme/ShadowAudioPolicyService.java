package org.renlatra.coopme;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the device's audio-policy service, which Robolectric lacks: registering the
 * policy that playback capture needs succeeds here, so an AudioRecord on playback capture can be
 * built. Compiled with the tests only.
 */
@Implements(AudioManager.class)
public class ShadowAudioPolicyService extends ShadowAudioManager {
    public static int registrations;

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("coopme-policy-" + (++registrations));
        return AudioManager.SUCCESS;
    }
}
