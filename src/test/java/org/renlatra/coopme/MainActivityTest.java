/*
 * Starts MainActivity in landscape and checks that its gamepad is laid out with 14 buttons and 2
 * joysticks and holds focus. It then draws the gamepad in edit mode onto an offscreen bitmap and
 * checks that the decoder, capture manager and control client all exist.
 */
package org.renlatra.coopme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {

    @Test
    public void startLaysOutTheGamepadAndJoinsEveryPart() {
        // setup() runs create, start and resume and makes the activity visible, so the gamepad is
        // measured and laid out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        VirtualGamepadView gamepad = activity.gamepadView;

        assertTrue(gamepad.layoutReady);
        assertEquals(14, gamepad.buttons.size());
        assertEquals(2, gamepad.joysticks.size());
        assertTrue(gamepad.hasFocus());

        gamepad.editMode = true;
        // The bitmap takes the laid-out view size; drawing in edit mode passes as long as no
        // exception is thrown.
        gamepad.draw(new Canvas(Bitmap.createBitmap(gamepad.getWidth(), gamepad.getHeight(), Bitmap.Config.ARGB_8888)));

        assertNotNull(activity.videoDecoder);
        assertNotNull(activity.audioCaptureManager);
        assertNotNull(activity.serverControlClient);
        // Destroying releases the decoder, the capture and the connection that onCreate opened.
        controller.pause().stop().destroy();
    }
}
