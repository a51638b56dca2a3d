/*
 * Robolectric tests that launch MainActivity in landscape and drive its VirtualGamepadView with
 * synthetic multi-touch events and Back-key presses. Each test gets a new activity from launch,
 * acts through the touch, tap, drag and menu helpers, then checks three things: what MainActivity
 * logged as received, the view's public fields, and the SharedPreferences file the view writes.
 * drawnTexts swaps in a Canvas that records text, so layout of the stats overlay can be checked by
 * coordinates. One test overrides the orientation to portrait.
 */
package org.renlatra.coopme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Landscape is the default for every test; a method-level Config replaces it where portrait is
 * wanted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VirtualGamepadViewTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    VirtualGamepadView pad;
    SharedPreferences prefs;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pad = activity.gamepadView;
        // Opened under the view's own preferences name, so the tests read exactly what the view
        // saved.
        prefs = activity.getSharedPreferences(VirtualGamepadView.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void finish() {
        // Walks the activity through the rest of its lifecycle so each test's activity is torn
        // down before the next launch.
        controller.pause().stop().destroy();
    }

    /** What MainActivity received from the gamepad, as it logged it. */
    static List<String> received() {
        // Only messages starting with "Button" or "Joystick" are kept, in log order, so other
        // MainActivity logging cannot disturb the expected lists.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Button") || msg.startsWith("Joystick")).collect(Collectors.toList());
    }

    /** Sends one event; each point is {pointer id, x, y}, and the acting pointer is the last. */
    void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) points[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
        }
        // For pointer up and down, the index of the acting pointer is packed into the action bits.
        // With two points, ACTION_POINTER_DOWN (5) becomes 5 | (1 << 8) = 261, meaning pointer
        // index 1 went down.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (points.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all 0, and precision is 1. The event goes through the view's normal dispatchTouchEvent
        // path.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, new float[] {0, x, y});
        touch(MotionEvent.ACTION_UP, new float[] {0, x, y});
    }

    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, new float[] {0, fromX, fromY});
        touch(MotionEvent.ACTION_MOVE, new float[] {0, toX, toY});
        touch(MotionEvent.ACTION_UP, new float[] {0, toX, toY});
    }

    void menu(android.graphics.RectF item) {
        // Back is sent to the activity, not the view; the assertion stops a test early if the menu
        // did not open before the item is tapped.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pad.menuOpen);
        tap(item.centerX(), item.centerY());
    }

    VirtualGamepadView.GamepadButton button(String label) {
        // get() throws if no button carries the label, failing the test at once.
        return pad.buttons.stream().filter(b -> b.label.equals(label)).findFirst().get();
    }

    /** The texts onDraw drew, each as "text@x,y". */
    List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        // The bitmap matches the view's size, so non-text drawing has somewhere to land, while
        // every drawText call is captured instead of painted.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text + "@" + x + "," + y);
            }
        });
        return texts;
    }

    @Test
    public void playSendsButtonsAndJoysticksHeldByTwoFingers() {
        VirtualGamepadView.GamepadButton a = button("A");
        VirtualGamepadView.GamepadJoystick stick = pad.joysticks.get(0);
        float[] finger0 = {0, a.posX, a.posY};
        touch(MotionEvent.ACTION_DOWN, finger0);
        // The second finger lands half a radius right of the stick centre while finger 0 keeps
        // holding A.
        touch(MotionEvent.ACTION_POINTER_DOWN, finger0, new float[] {1, stick.posX + stick.radius / 2, stick.posY});
        // Moving ten radii out reports 1.5, not 10, and half a radius reports 0.75; the test pins
        // both values.
        touch(MotionEvent.ACTION_MOVE, finger0, new float[] {1, stick.posX + 10 * stick.radius, stick.posY});
        // Lifting only finger 1 returns the stick to 0,0 while A stays pressed until finger 0
        // lifts.
        touch(MotionEvent.ACTION_POINTER_UP, finger0, new float[] {1, stick.posX, stick.posY});
        touch(MotionEvent.ACTION_UP, finger0);

        assertEquals(List.of("Button A pressed=true", "Joystick 0: x=0.75, y=0.0", "Joystick 0: x=1.5, y=0.0",
                "Joystick 0: x=0.0, y=0.0", "Button A pressed=false"), received());
    }

    @Test
    public void aCancelledGestureReleasesEveryHeldControlAndEndsTheSpeedDrag() {
        VirtualGamepadView.GamepadButton a = button("A");
        VirtualGamepadView.GamepadJoystick stick = pad.joysticks.get(0);
        float[] finger0 = {0, a.posX, a.posY};
        float[] finger1 = {1, stick.posX + stick.radius / 2, stick.posY};
        touch(MotionEvent.ACTION_DOWN, finger0);
        touch(MotionEvent.ACTION_POINTER_DOWN, finger0, finger1);
        // A single CANCEL must release both held controls, button first and then joystick, and
        // empty both pointer maps.
        touch(MotionEvent.ACTION_CANCEL, finger0, finger1);
        assertEquals(List.of("Button A pressed=true", "Joystick 0: x=0.75, y=0.0",
                "Button A pressed=false", "Joystick 0: x=0.0, y=0.0"), received());
        assertTrue(pad.buttonsByPointer.isEmpty());
        assertTrue(pad.joysticksByPointer.isEmpty());

        menu(pad.editButtonRect);
        // In edit mode, a touch on the speed rectangle starts a stats drag, and the following
        // cancel must clear it.
        touch(MotionEvent.ACTION_DOWN, new float[] {0, pad.speedRect.centerX(), pad.speedRect.centerY()});
        touch(MotionEvent.ACTION_CANCEL, new float[] {0, pad.speedRect.centerX(), pad.speedRect.centerY()});
        assertFalse(pad.draggingSpeed);
    }

    @Test
    @Config(qualifiers = "port")
    public void inPortraitTouchesAreConsumedAndNothingIsSent() {
        VirtualGamepadView.GamepadButton a = button("A");
        touch(MotionEvent.ACTION_DOWN, new float[] {0, a.posX, a.posY});
        touch(MotionEvent.ACTION_UP, new float[] {0, a.posX, a.posY});
        assertTrue(received().isEmpty());
        assertTrue(pad.buttonsByPointer.isEmpty());
    }

    @Test
    public void menuTogglesEditHidesShowsResetsClosesAndExits() {
        menu(pad.editButtonRect);
        assertTrue(pad.editMode);
        assertFalse(pad.menuOpen);

        // Hide-all writes a false visibility key for each control, checked here on A and on
        // joystick 1.
        menu(pad.hideAllButtonRect);
        assertTrue(pad.buttons.stream().noneMatch(b -> b.visible));
        assertTrue(pad.joysticks.stream().noneMatch(j -> j.visible));
        assertFalse(prefs.getBoolean("button_A_visible", true));
        assertFalse(prefs.getBoolean("joystick_1_visible", true));
        // Show-all restores the controls and also writes true for the stats overlay.
        menu(pad.showAllButtonRect);
        assertTrue(pad.buttons.stream().allMatch(b -> b.visible));
        assertTrue(prefs.getBoolean("joystick_1_visible", false));
        assertTrue(prefs.getBoolean("speed_visible", false));

        menu(pad.editButtonRect);
        assertFalse(pad.editMode);
        float defaultX = button("A").posX;
        // A shifted position is saved, and initGamepad re-reads it, so the reset below has a
        // non-default state to undo.
        prefs.edit().putFloat("button_A_x", defaultX + 50).apply();
        pad.initGamepad(pad.getWidth(), pad.getHeight());
        menu(pad.resetButtonRect);
        // Reset leaves the preferences empty and puts A back at its default x.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(defaultX, button("A").posX, 0);

        // A tap that hits no menu item closes the menu without finishing the activity.
        menu(new android.graphics.RectF(0, 0, 10, 10));
        assertFalse(pad.menuOpen);
        assertFalse(activity.isFinishing());
        menu(pad.exitButtonRect);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editingMovesResizesAndHidesControlsAndANewViewReadsThemBack() {
        menu(pad.editButtonRect);
        VirtualGamepadView.GamepadButton a = button("A");
        float x = a.posX;
        float y = a.posY;
        // Dragging from the centre moves the button by the same delta, 40 left and 30 up.
        drag(x, y, x - 40, y - 30);
        assertEquals(x - 40, a.posX, 0.01);
        assertEquals(y - 30, a.posY, 0.01);

        float r = a.radius;
        // Starting at 0.9 radius is outside the move zone, so the drag resizes; going 500 px down
        // stops at the 100dp maximum.
        drag(a.posX, a.posY + 0.9f * r, a.posX, a.posY + 500);
        assertEquals(100 * pad.density, a.radius, 0.01);

        VirtualGamepadView.GamepadJoystick stick = pad.joysticks.get(0);
        // The tap lands on the stick's eye icon at 0.7 radius right and up, which hides it.
        tap(stick.posX + 0.7f * stick.radius, stick.posY - 0.7f * stick.radius);
        assertFalse(stick.visible);

        // A second view on the same activity sees the saved edits once layout gives it the
        // original size.
        VirtualGamepadView fresh = new VirtualGamepadView(activity);
        fresh.layout(0, 0, pad.getWidth(), pad.getHeight());
        // The lookup relies on both views listing buttons in the same order.
        VirtualGamepadView.GamepadButton readBack = fresh.buttons.get(pad.buttons.indexOf(a));
        assertEquals(a.posX, readBack.posX, 0);
        assertEquals(a.posY, readBack.posY, 0);
        assertEquals(a.radius, readBack.radius, 0);
        assertFalse(fresh.joysticks.get(0).visible);
        assertTrue(fresh.joysticks.get(1).visible);
    }

    @Test
    public void statsAreDrawnAtTheirDraggedAnchorAndTheirIconHidesThem() {
        menu(pad.editButtonRect);
        // While stats are hidden in edit mode, a placeholder is drawn at the stats anchor.
        assertTrue(drawnTexts().contains("STATS HIDDEN@" + pad.speedX + "," + pad.speedY));
        // The stats eye icon sits 20dp right of the speed rectangle.
        float iconX = pad.speedRect.right + 20 * pad.density;
        tap(iconX, pad.speedRect.centerY());
        assertTrue(pad.speedVisible);

        float x = pad.speedX;
        float y = pad.speedY;
        // Dragging the rectangle's centre moves the saved anchor by the same 30 and 20.
        drag(pad.speedRect.centerX(), pad.speedRect.centerY(), pad.speedRect.centerX() + 30, pad.speedRect.centerY() + 20);
        assertEquals(x + 30, prefs.getFloat("speed_x", 0), 0.01);
        assertEquals(y + 20, prefs.getFloat("speed_y", 0), 0.01);
        menu(pad.editButtonRect);

        pad.setStatsText("FPS 60\nPing 5");
        float lineHeight = pad.statsPaint.getTextSize() * 1.2f;
        List<String> texts = drawnTexts();
        // Each stats line starts at the anchor x; the second line is lower by 1.2 times the text
        // size.
        assertTrue(texts.contains("FPS 60@" + (x + 30) + "," + (y + 20)));
        assertTrue(texts.contains("Ping 5@" + (x + 30) + "," + (y + 20 + lineHeight)));

        menu(pad.editButtonRect);
        // The icon moved 30 right along with the anchor, so the tap is shifted to match.
        tap(iconX + 30, pad.speedRect.centerY());
        assertFalse(pad.speedVisible);
        assertFalse(prefs.getBoolean("speed_visible", true));
    }

    @Test
    public void touchTakesButtonsBeforeJoysticksAndSkipsHiddenOnes() {
        VirtualGamepadView.GamepadJoystick stick = pad.joysticks.get(0);
        VirtualGamepadView.GamepadButton up = button("Up");
        // Up is laid over the stick centre, so the first tap shows that buttons are hit-tested
        // first.
        up.posX = stick.posX;
        up.posY = stick.posY;
        tap(stick.posX, stick.posY);
        up.visible = false;
        // Once Up is hidden, the same tap reaches the stick; at its exact centre it reports 0,0 on
        // both down and up.
        tap(stick.posX, stick.posY);
        assertEquals(List.of("Button Up pressed=true", "Button Up pressed=false",
                "Joystick 0: x=0.0, y=0.0", "Joystick 0: x=0.0, y=0.0"), received());
    }

    @Test
    public void editHitZonesAndResizeBounds() {
        menu(pad.editButtonRect);
        VirtualGamepadView.GamepadButton b = button("B");
        float r = b.radius;
        // Just inside 70% of the radius moves; just outside resizes, down to 20dp at the least.
        drag(b.posX + 0.65f * r, b.posY, b.posX + 0.65f * r + 5, b.posY);
        assertEquals(r, b.radius, 0);
        float x = b.posX;
        // Starting at 0.75 radius resizes instead of moving, and dragging to the centre shrinks
        // the button to the 20dp floor while x stays put.
        drag(x + 0.75f * r, b.posY, x, b.posY);
        assertEquals(x, b.posX, 0);
        assertEquals(20 * pad.density, b.radius, 0.01);
        // The eye icon sits 0.7 radius right of and above the centre.
        tap(b.posX + 0.7f * b.radius, b.posY - 0.7f * b.radius);
        assertFalse(b.visible);
        // Nothing done in edit mode is sent to MainActivity.
        assertTrue(received().isEmpty());
    }
}
