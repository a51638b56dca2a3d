package org.renlatra.coopme;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;

/**
 * Stand-in for what the system's screen-capture consent screen returns: a projection token that
 * may capture audio, in the Intent that MediaProjectionManager.getMediaProjection reads.
 * Compiled with the tests only.
 */
public final class MediaProjectionToken {
    public static Intent consentResult() {
        IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public boolean canProjectAudio() {
                return true;
            }
        };
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }
}
