/*
 * Draws an on-screen gamepad over a stats text block and turns multi-touch input into
 * ButtonListener and JoystickListener callbacks. The gamepad has fourteen circular buttons (D-pad,
 * A/B/X/Y, bumpers, triggers, Start and Back) and two joysticks. onSizeChanged calls initGamepad,
 * which rebuilds every control from size-based defaults, each replaced by any value saved in the
 * "GamepadPrefs" SharedPreferences. onTouchEvent binds each new pointer id to one control in
 * buttonsByPointer or joysticksByPointer, updates it on moves and releases it on up or cancel. The
 * Back key opens a side menu whose Edit entry lets controls be dragged, resized or hidden, each
 * change saved at once; controls are drawn and touchable only in landscape or edit mode.
 */
package org.renlatra.coopme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualGamepadView extends View {
    public static final String TAG = "VirtualGamepadView";
    /**
     * Name of the private preferences file holding every saved position, radius and visibility
     * flag; resetPreferences clears all of it at once.
     */
    public static final String PREFS_NAME = "GamepadPrefs";

    public String statsText = ""; // Texto de estadísticas a mostrar
    public boolean speedVisible = true; // Visibilidad de la velocidad
    public Paint statsPaint; // Pincel para el texto
    public float speedX; // Posición izquierda del rectángulo
    public float speedY; // Posición superior del rectángulo
    public RectF speedRect; // Rectángulo de la velocidad
    public boolean draggingSpeed; // Indica si se está arrastrando la velocidad

    public final Paint buttonRingPaint;
    public final Paint buttonFillPaint;
    public final Paint labelPaint;
    public final Paint joystickBasePaint;
    public final Paint joystickKnobPaint;
    public final Paint editBackgroundPaint;
    public final Paint unusedPaint;
    public final Paint menuBackgroundPaint;
    public final Paint menuButtonPaint;

    /**
     * Built by initGamepad in a fixed order; in normal mode the first visible button containing a
     * touch wins, so overlapping buttons resolve by list order.
     */
    public final List<GamepadButton> buttons;
    /**
     * The index in this list is both the joystick id sent to JoystickListener and the key suffix
     * in preferences: 0 is the left stick, 1 the right, as initGamepad adds them.
     */
    public final List<GamepadJoystick> joysticks;

    // Asociamos cada pulsación (pointer) a un botón/joystick concreto
    public final Map<Integer, GamepadButton> buttonsByPointer;
    /**
     * In normal mode several entries can coexist, one per finger. In edit mode, picking a button
     * clears both maps and picking a joystick clears the button map.
     */
    public final Map<Integer, GamepadJoystick> joysticksByPointer;

    /**
     * On an edit-mode pick exactly one of movingItem and resizingItem becomes true, and it applies
     * to whichever item is selected; both go back to false on release or cancel.
     */
    public boolean movingItem = false;
    public boolean resizingItem = false;
    /**
     * Last position of the finger driving a stats drag or an item move; each ACTION_MOVE applies
     * the delta from here and then stores the new position.
     */
    public float lastTouchX;
    public float lastTouchY;
    public SharedPreferences prefs;
    public boolean editMode = false;
    public boolean menuOpen = false;

    public RectF menuRect;
    public RectF editButtonRect;
    public RectF resetButtonRect; // Posición para "Reset"
    public RectF exitButtonRect; // Posición para "Exit"
    public RectF hideAllButtonRect;
    public RectF showAllButtonRect;

    public JoystickListener joystickListener;
    public ButtonListener buttonListener;
    /**
     * Together with lastWidth and lastHeight this lets onSizeChanged skip rebuilding when the size
     * is unchanged; the -1 starting sizes make the first real size always trigger initGamepad.
     */
    public boolean layoutReady = false;
    public float lastWidth = -1;
    public float lastHeight = -1;

    /**
     * Converts dp to pixels, and every size in this view is a dp value times density. Field
     * initializers run after the View super constructor, so getResources is usable here. At
     * density 2 the margin is 20 px.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final float margin = 10 * density; // Margen unificado en píxeles

    public VirtualGamepadView(Context context) {
        this(context, null);
    }

    public VirtualGamepadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        buttons = new ArrayList<>();
        joysticks = new ArrayList<>();
        buttonsByPointer = new HashMap<>();
        joysticksByPointer = new HashMap<>();

        buttonRingPaint = new Paint();
        buttonFillPaint = new Paint();
        labelPaint = new Paint();
        joystickBasePaint = new Paint();
        joystickKnobPaint = new Paint();
        editBackgroundPaint = new Paint();
        unusedPaint = new Paint();
        menuBackgroundPaint = new Paint();
        menuButtonPaint = new Paint();

        // Focus in touch mode is requested so that onKeyDown receives the Back key.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Estilo para el texto de estadísticas
        statsPaint = new Paint();
        statsPaint.setColor(Color.GREEN); // Inicialmente verde
        statsPaint.setAntiAlias(true);
        statsPaint.setTextSize(14 * density); // Tamaño inicial
        statsPaint.setTypeface(Typeface.MONOSPACE); // Asegura el mismo ancho para todos los caracteres
        // Fill behind the stats block, drawn only in edit mode to mark the area that can be
        // dragged.
        speedBackgroundPaint = new Paint();
        speedBackgroundPaint.setColor(Color.argb(100, 0, 100, 0)); // Semitransparente verde oscuro
        speedRect = new RectF(); // Se actualizará en onSizeChanged o en edición
        draggingSpeed = false;

        buttonRingPaint.setColor(Color.WHITE);
        buttonRingPaint.setAntiAlias(true);
        buttonRingPaint.setStyle(Paint.Style.STROKE);
        buttonRingPaint.setStrokeWidth(2 * density);

        buttonFillPaint.setAntiAlias(true);
        buttonFillPaint.setStyle(Paint.Style.FILL);

        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(20 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        joystickBasePaint.setColor(Color.argb(150, 50, 50, 50));
        joystickBasePaint.setAntiAlias(true);

        joystickKnobPaint.setColor(Color.argb(200, 150, 150, 150));
        joystickKnobPaint.setAntiAlias(true);

        editBackgroundPaint.setColor(Color.argb(100, 0, 0, 0));

        unusedPaint.setAntiAlias(true);
        unusedPaint.setStyle(Paint.Style.FILL);

        menuBackgroundPaint.setColor(Color.argb(200, 50, 50, 50));
        menuBackgroundPaint.setAntiAlias(true);

        menuButtonPaint.setColor(Color.argb(150, 0, 100, 255));
        menuButtonPaint.setAntiAlias(true);

        // Preferences are only opened here; nothing is read until initGamepad runs with a real
        // size.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Discards all controls and rebuilds them for the given size, then sets the menu rectangles
     * and restores the stats position and visibility. Saved coordinates are absolute pixels, so
     * after a size change a control that was saved keeps its old pixel position while unsaved ones
     * follow the new defaults.
     */
    public final void initGamepad(int viewWidth, int viewHeight) {
        Log.d(TAG, "initGamepad: viewWidth=" + viewWidth + ", viewHeight=" + viewHeight);
        buttons.clear();
        joysticks.clear();

        // With density 2, spacing and buttonRadius are 60 px, joystickRadius is 100 px and margin
        // is 20 px; the examples below use these values.
        float spacing = 30 * density; // Espaciado base en dp
        float buttonRadius = spacing;
        float joystickRadius = 50 * density;

        // D-Pad (lado izquierdo) con márgenes y espaciado proporcional
        float padCenterX = margin + (spacing * 3);
        // The D-pad center sits three spacings from the left edge and four above the bottom
        // margin. At height 1080 it is (200, 820), which puts Up at (200, 700) and Down at (200,
        // 940).
        float padCenterY = viewHeight - margin - (spacing * 4);
        // Each arm sits two spacings, which is two button radii, from the pad center.
        float buttonSpacing = spacing * 2;

        buttons.add(loadButton("Up", padCenterX, padCenterY - buttonSpacing, buttonRadius, Color.GRAY));
        buttons.add(loadButton("Down", padCenterX, padCenterY + buttonSpacing, buttonRadius, Color.GRAY));
        buttons.add(loadButton("Left", padCenterX - buttonSpacing, padCenterY, buttonRadius, Color.GRAY));
        buttons.add(loadButton("Right", padCenterX + buttonSpacing, padCenterY, buttonRadius, Color.GRAY));

        // Joy1 (izquierda) con márgenes uniformes
        float joy1X = padCenterX + (150 * density); // Separación del D-pad
        // Joysticks rest two radii above the bottom margin. The left one is 150 dp right of the
        // D-pad center, which gives (500, 860) at height 1080.
        float joy1Y = viewHeight - margin - (joystickRadius * 2);
        joysticks.add(loadJoystick(0, joy1X, joy1Y, joystickRadius));

        // Botones A, B, X, Y (lado derecho) con márgenes uniformes
        float buttonCenterX = viewWidth - margin - (spacing * 3);
        // The face-button cluster mirrors the D-pad from the right edge. At width 2400 its center
        // x is 2200, with A below, Y above, B to the right and X to the left.
        float buttonCenterY = viewHeight - margin - (spacing * 4);

        buttons.add(loadButton("A", buttonCenterX, buttonCenterY + buttonSpacing, buttonRadius, Color.GREEN));
        buttons.add(loadButton("B", buttonCenterX + buttonSpacing, buttonCenterY, buttonRadius, Color.RED));
        buttons.add(loadButton("X", buttonCenterX - buttonSpacing, buttonCenterY, buttonRadius, Color.BLUE));
        buttons.add(loadButton("Y", buttonCenterX, buttonCenterY - buttonSpacing, buttonRadius, Color.YELLOW));

        // Joy2 (derecha) con márgenes uniformes
        float joy2X = buttonCenterX - (150 * density); // Separación de los botones A, B, X, Y
        // The right stick is 150 dp left of the face cluster, at x 1900 for width 2400.
        float joy2Y = viewHeight - margin - (joystickRadius * 2);
        joysticks.add(loadJoystick(1, joy2X, joy2Y, joystickRadius));

        // Botones LB, RB y LT, RT (arriba) con márgenes y espaciado uniforme
        float shoulderY = margin + buttonRadius;
        // Shoulder buttons share a row one radius below the top margin (y 80). Bumpers sit two
        // radii in from each side (x 140 on the left) and triggers four radii in (x 260), so the
        // triggers lie inward of the bumpers.
        buttons.add(loadButton("LB", margin + buttonSpacing, shoulderY, buttonRadius, Color.GRAY));
        buttons.add(loadButton("RB", viewWidth - margin - buttonSpacing, shoulderY, buttonRadius, Color.GRAY));
        buttons.add(loadButton("LT", margin + buttonRadius * 4, shoulderY, buttonRadius, Color.GRAY));
        buttons.add(loadButton("RT", viewWidth - margin - buttonRadius * 4, shoulderY, buttonRadius, Color.GRAY));

        // Botones Start y Back (centrados arriba) con margen uniforme
        buttons.add(loadButton("Start", (viewWidth / 2f) + buttonSpacing, margin + buttonRadius, buttonRadius, Color.GRAY));
        // Start (above) and Back are placed two radii right and left of the horizontal center on
        // the same top row as the shoulders.
        buttons.add(loadButton("Back", (viewWidth / 2f) - buttonSpacing, margin + buttonRadius, buttonRadius, Color.GRAY));

        // Posicionar el menú (lado derecho) ocupando toda la altura
        menuRect = new RectF(viewWidth - 150 * density, 0, viewWidth, viewHeight);
        // The menu panel is the rightmost 150 dp at full height. Its entries are 110 dp wide and
        // 50 dp tall, stacked around the vertical middle with 10 dp gaps in the order Edit, Reset,
        // Exit, Hide all, Show all; the last two are drawn and hit-tested only in edit mode.
        editButtonRect = new RectF(viewWidth - 130 * density, viewHeight / 2f - 110 * density, viewWidth - 20 * density, viewHeight / 2f - 60 * density);
        resetButtonRect = new RectF(viewWidth - 130 * density, viewHeight / 2f - 50 * density, viewWidth - 20 * density, viewHeight / 2f);
        exitButtonRect = new RectF(viewWidth - 130 * density, viewHeight / 2f + 10 * density, viewWidth - 20 * density, viewHeight / 2f + 60 * density);
        hideAllButtonRect = new RectF(viewWidth - 130 * density, viewHeight / 2f + 70 * density, viewWidth - 20 * density, viewHeight / 2f + 120 * density);
        showAllButtonRect = new RectF(viewWidth - 130 * density, viewHeight / 2f + 130 * density, viewWidth - 20 * density, viewHeight / 2f + 180 * density);

        Log.d(TAG, "Buttons initialized: " + buttons.size() + ", Joysticks: " + joysticks.size());

        // The default stats baseline is one margin from the left and margin plus 30 dp from the
        // top. speed_visible defaults to false, so a fresh or reset layout hides stats even though
        // the field starts true.
        float defaultSpeedX = margin;
        float defaultSpeedY = margin + (30 * density);
        speedX = prefs.getFloat("speed_x", defaultSpeedX);
        speedY = prefs.getFloat("speed_y", defaultSpeedY);
        speedVisible = prefs.getBoolean("speed_visible", false);
        // speedRect has to follow the restored speedX and speedY here, because touch hit tests
        // read it before any draw happens.
        updateSpeedRect();
    }

    /**
     * Redraws only the union of the button's old and new circles, padded by 10 px, so a move or a
     * shrink also clears the old area. Moving a radius 60 button from (200,700) to (260,700)
     * invalidates x 130..330 and y 630..770.
     */
    public final void invalidateButton(float oldX, float oldY, float oldRadius, GamepadButton button) {
        float left = Math.min(oldX - oldRadius, button.posX - button.radius);
        float top = Math.min(oldY - oldRadius, button.posY - button.radius);
        float right = Math.max(oldX + oldRadius, button.posX + button.radius);
        float bottom = Math.max(oldY + oldRadius, button.posY + button.radius);
        invalidate((int) left - 10, (int) top - 10, (int) right + 10, (int) bottom + 10);
    }

    /**
     * The dirty rectangle covers the joystick's current circle, padded by 10 dp on each side.
     */
    public final void invalidateJoystick(GamepadJoystick joystick) {
        invalidate(
                (int) (joystick.posX - joystick.radius - 10 * density),
                (int) (joystick.posY - joystick.radius - 10 * density),
                (int) (joystick.posX + joystick.radius + 10 * density),
                (int) (joystick.posY + joystick.radius + 10 * density)
        );
    }

    /**
     * Axis-aligned box test centered on the item point. The box is hitZoneSize wide but only half
     * as tall. With a size of 40 px, a touch 18 px right and 9 px up passes, while one 12 px up
     * fails.
     */
    public final boolean isInsideHitZone(float touchX, float touchY, float itemCenterX, float itemCenterY, float hitZoneSize) {
        float halfSize = hitZoneSize / 2;
        // Verifica si el toque está dentro del área de la cruz
        return touchX >= itemCenterX - halfSize && touchX <= itemCenterX + halfSize &&
                touchY >= itemCenterY - halfSize / 2 && touchY <= itemCenterY + halfSize / 2; // Ajuste para la mitad vertical

    }

    /**
     * Each value is read under "button_<label>_x", "_y", "_radius" and "_visible", falling back to
     * the caller's defaults. Keys come from the label, so two buttons with the same label would
     * share saved state. Color is not saved and comes from initGamepad.
     */
    public final GamepadButton loadButton(String label, float defaultX, float defaultY, float defaultRadius, int color) {
        float x = prefs.getFloat("button_" + label + "_x", defaultX);
        float y = prefs.getFloat("button_" + label + "_y", defaultY);
        float radius = prefs.getFloat("button_" + label + "_radius", defaultRadius);
        boolean visible = prefs.getBoolean("button_" + label + "_visible", true);
        Log.d(TAG, "Loaded button " + label + ": x=" + x + ", y=" + y + ", visible=" + visible);
        return new GamepadButton(label, x, y, radius, color, visible);
    }

    /**
     * Uses the same scheme keyed by list index ("joystick_0_x" and so on), so saved data follows
     * the position in joysticks, not the object. The constructor starts the knob at the center.
     */
    public final GamepadJoystick loadJoystick(int index, float defaultX, float defaultY, float defaultRadius) {
        float x = prefs.getFloat("joystick_" + index + "_x", defaultX);
        float y = prefs.getFloat("joystick_" + index + "_y", defaultY);
        float radius = prefs.getFloat("joystick_" + index + "_radius", defaultRadius);
        boolean visible = prefs.getBoolean("joystick_" + index + "_visible", true);
        Log.d(TAG, "Loaded joystick " + index + ": x=" + x + ", y=" + y + ", visible=" + visible);
        return new GamepadJoystick(x, y, radius, visible);
    }

    /**
     * Clears every key in the preferences, including the stats position and visibility, then
     * rebuilds with defaults at the current size. apply() updates the in-memory preferences at
     * once, so initGamepad reads only defaults. Clearing layoutReady makes the next onSizeChanged
     * rebuild even at an unchanged size.
     */
    public void resetPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        layoutReady = false; // Forzar recreación
        initGamepad(getWidth(), getHeight()); // Revertir a defaults
        invalidate();
        Log.d(TAG, "Preferences reset, reinitialized gamepad");
    }

    /**
     * Writes all four values through one editor with apply(), so it can be called on every drag
     * step without waiting on disk. Keys must match loadButton.
     */
    public final void saveButton(GamepadButton button) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("button_" + button.label + "_x", button.posX);
        editor.putFloat("button_" + button.label + "_y", button.posY);
        editor.putFloat("button_" + button.label + "_radius", button.radius);
        editor.putBoolean("button_" + button.label + "_visible", button.visible);
        editor.apply();
        Log.d(TAG, "Saved button " + button.label + ": x=" + button.posX + ", y=" + button.posY + ", visible=" + button.visible);
    }

    /**
     * index must be the joystick's position in joysticks for the keys to match loadJoystick;
     * callers pass joysticks.indexOf.
     */
    public final void saveJoystick(int index, GamepadJoystick joystick) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("joystick_" + index + "_x", joystick.posX);
        editor.putFloat("joystick_" + index + "_y", joystick.posY);
        editor.putFloat("joystick_" + index + "_radius", joystick.radius);
        editor.putBoolean("joystick_" + index + "_visible", joystick.visible);
        editor.apply();
        Log.d(TAG, "Saved joystick " + index + ": x=" + joystick.posX + ", y=" + joystick.posY + ", visible=" + joystick.visible);
    }

    /**
     * Persists the stats position and visibility; it is called on every drag step and on every
     * toggle.
     */
    public final void saveSpeed() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("speed_x", speedX);
        editor.putFloat("speed_y", speedY);
        editor.putBoolean("speed_visible", speedVisible);
        editor.apply();
    }

    /**
     * Does nothing if the menu is already open. Opened by the Back key; touches in onTouchEvent
     * close it.
     */
    public void showMenu() {
        if (!menuOpen) {
            menuOpen = true;
            Log.d(TAG, "Showing menu via showMenu, isEditMode=" + editMode);
            invalidate();
        }
    }

    /**
     * speedY is the baseline of the first stats line, so the box extends 20 dp above it and 50 dp
     * below, 150 dp wide. With speedX 20 and speedY 80 it spans (20, 40) to (320, 180).
     */
    public final void updateSpeedRect() {
        float rectWidth = 150 * density;
        speedRect.set(speedX, speedY - (20 * density), speedX + rectWidth, speedY + (50 * density));
    }

    /**
     * postInvalidate queues the redraw on the UI thread, so this can be called from another
     * thread. When stats are hidden outside edit mode, the text is stored without a redraw and
     * appears on a later draw. The text must not be null, because onDraw calls isEmpty on it.
     */
    public void setStatsText(String statsText) {
        this.statsText = statsText;
        if (speedVisible || editMode) { // Solo invalidar si se muestra velocidad o estamos en edición
            postInvalidate(); // Forzar redibujado en el hilo principal
        }
    }

    /**
     * Draws in layers: a dim overlay in edit mode, the stats block, the controls (landscape or
     * edit mode only), and the menu on top. Hidden controls are skipped in normal mode but drawn
     * in edit mode with a red hidden icon so they can be brought back.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Orientation is checked on every draw, so in portrait outside edit mode the controls are
        // simply not drawn, with no rebuild.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (editMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), editBackgroundPaint);
        }

        // Dibuja el rectángulo de la velocidad si se muestra o se está en modo edición
        if (speedVisible || editMode) {
            // Dibuja el texto de estadísticas línea a línea
            float textX = speedX;
            float textY = speedY;
            // Lines are split on newlines and stacked at 1.2 times the text size; the 28 px font
            // at density 2 gives 33.6 px per line.
            if (!statsText.isEmpty() && speedVisible) {
                float lineHeight = statsPaint.getTextSize() * 1.2f;
                float currentY = textY;
                String[] lines = statsText.split("\n");
                for (String line : lines) {
                    canvas.drawText(line, textX, currentY, statsPaint);
                    currentY += lineHeight;
                }
            } else if (editMode && !speedVisible) {
                // With stats hidden in edit mode, a placeholder marks where the draggable block
                // is.
                canvas.drawText("STATS HIDDEN", textX, textY, statsPaint);
            }

            // Dibuja el rectángulo y el ícono solo en modo edición
            if (editMode) {
                // Recomputed on each edit-mode draw so the box always follows the current speedX
                // and speedY.
                updateSpeedRect();
                canvas.drawRect(speedRect, speedBackgroundPaint);
                // The icon shows the current state: a white visible icon or a red hidden icon.
                Drawable icon = speedVisible ?
                        getResources().getDrawable(AppResources.DrawableResources.iconVisible, null) :
                        getResources().getDrawable(AppResources.DrawableResources.iconHidden, null);
                icon.setTint(speedVisible ? Color.WHITE : Color.RED);

                // Dibuja el ícono a la derecha del rectángulo sin superponerse
                float iconSize = 30 * density;
                int iconLeft = (int) (speedRect.right + 5 * density); // Fuera del rectángulo a la derecha
                int iconTop = (int) (speedRect.centerY() - iconSize / 2); // Centrado verticalmente
                icon.setBounds(iconLeft, iconTop, (int) (iconLeft + iconSize), (int) (iconTop + iconSize));
                icon.draw(canvas);
            }
        }

        if (isLandscape || editMode) {
            // Dibuja botones
            for (GamepadButton button : buttons) {
                if (!button.visible && !editMode) continue;
                // The fill uses the button's color at alpha 50 of 255 under the white outline; the
                // shared paint is recolored for each button.
                buttonFillPaint.setColor(Color.argb(50, Color.red(button.color), Color.green(button.color), Color.blue(button.color)));
                canvas.drawCircle(button.posX, button.posY, button.radius, buttonFillPaint);
                canvas.drawCircle(button.posX, button.posY, button.radius, buttonRingPaint);
                // A baseline offset of a third of the text size roughly centers the label
                // vertically; the menu labels use the same offset.
                canvas.drawText(button.label, button.posX, button.posY + labelPaint.getTextSize() / 3, labelPaint);

                // Dibuja el ícono de visibilidad solo en modo edición
                if (editMode) {
                    Drawable icon = button.visible ?
                            getResources().getDrawable(AppResources.DrawableResources.iconVisible, null) :
                            getResources().getDrawable(AppResources.DrawableResources.iconHidden, null);
                    icon.setTint(button.visible ? Color.WHITE : Color.RED);

                    // Dibuja el ícono en la esquina superior derecha
                    float iconSize = 30 * density; // Tamaño fijo del ícono en píxeles
                    // The icon is centered 0.7 radius right of and above the button center, near
                    // the upper-right edge of the circle, the same point onTouchEvent tests. With
                    // radius 60 and a 60 px icon, its bounds start at posX+12, posY-72.
                    int iconLeft = (int) (button.posX + button.radius * 0.7f - iconSize / 2f);
                    int iconTop = (int) (button.posY - button.radius * 0.7f - iconSize / 2f);
                    icon.setBounds(iconLeft, iconTop, (int) (iconLeft + iconSize), (int) (iconTop + iconSize));
                    icon.draw(canvas);
                }
            }

            // Dibuja joysticks
            for (GamepadJoystick joystick : joysticks) {
                if (!joystick.visible && !editMode) continue;
                canvas.drawCircle(joystick.posX, joystick.posY, joystick.radius, joystickBasePaint);
                // The knob is half the base radius and drawn at knobX and knobY, which moveKnob
                // keeps within the base radius of the center.
                canvas.drawCircle(joystick.knobX, joystick.knobY, joystick.radius / 2, joystickKnobPaint);

                // Dibuja el ícono de visibilidad solo en modo edición
                if (editMode) {
                    Drawable icon = joystick.visible ?
                            getResources().getDrawable(AppResources.DrawableResources.iconVisible, null) :
                            getResources().getDrawable(AppResources.DrawableResources.iconHidden, null);
                    icon.setTint(joystick.visible ? Color.WHITE : Color.RED);

                    // Dibuja el ícono en la esquina superior derecha
                    float iconSize = 30 * density; // Tamaño fijo del ícono en píxeles
                    int iconLeft = (int) (joystick.posX + joystick.radius * 0.7f - iconSize / 2f);
                    int iconTop = (int) (joystick.posY - joystick.radius * 0.7f - iconSize / 2f);
                    icon.setBounds(iconLeft, iconTop, (int) (iconLeft + iconSize), (int) (iconTop + iconSize));
                    icon.draw(canvas);
                }
            }
        }

        // Dibuja el menú si está abierto
        if (menuOpen) {
            // The menu is drawn after the controls so it covers them. The Edit entry reads "Done"
            // while editing.
            canvas.drawRect(menuRect, menuBackgroundPaint);
            float cornerRadius = 10 * density;
            canvas.drawRoundRect(editButtonRect, cornerRadius, cornerRadius, menuButtonPaint);
            canvas.drawRoundRect(resetButtonRect, cornerRadius, cornerRadius, menuButtonPaint);
            canvas.drawRoundRect(exitButtonRect, cornerRadius, cornerRadius, menuButtonPaint);
            if (editMode) {
                canvas.drawRoundRect(hideAllButtonRect, cornerRadius, cornerRadius, menuButtonPaint);
                canvas.drawRoundRect(showAllButtonRect, cornerRadius, cornerRadius, menuButtonPaint);
                canvas.drawText("Hide all", hideAllButtonRect.centerX(), hideAllButtonRect.centerY() + labelPaint.getTextSize() / 3, labelPaint);
                canvas.drawText("Show all", showAllButtonRect.centerX(), showAllButtonRect.centerY() + labelPaint.getTextSize() / 3, labelPaint);
            }
            canvas.drawText(editMode ? "Done" : "Edit", editButtonRect.centerX(), editButtonRect.centerY() + labelPaint.getTextSize() / 3, labelPaint);
            canvas.drawText("Reset", resetButtonRect.centerX(), resetButtonRect.centerY() + labelPaint.getTextSize() / 3, labelPaint);
            canvas.drawText("Exit", exitButtonRect.centerX(), exitButtonRect.centerY() + labelPaint.getTextSize() / 3, labelPaint);
            Log.d(TAG, "Drawing menu: " + menuRect.toString());
        }
    }

    /**
     * Back is consumed to open the menu instead of passing on; other keys go to View. This works
     * only while the view has focus, which the constructor requests.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMenu();
            Log.d(TAG, "Back button pressed, showing menu");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the layout only when either side changes by at least 1 px or layoutReady was
     * cleared. Otherwise the current controls, including a knob held off-center, are kept as they
     * are.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Math.abs(w - lastWidth) < 1 && Math.abs(h - lastHeight) < 1 && layoutReady) {
            Log.d(TAG, "onSizeChanged: Usando configuración cacheada");
            return;
        }
        initGamepad(w, h);
        lastWidth = w;
        lastHeight = h;
        layoutReady = true;
    }

    /**
     * Declared here but created in the constructor; it fills speedRect only in edit mode.
     */
    public Paint speedBackgroundPaint;

    /**
     * Returns true for every event, so all touches are consumed. A down goes to the menu first,
     * then to edit-mode targets, then to normal controls. Moves and ups act through the pointer
     * maps filled on down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In portrait with the menu closed and edit mode off, touches are swallowed with no
        // effect, matching onDraw, which shows no controls then.
        if (!isLandscape && !menuOpen && !editMode) return true;

        int width = getWidth();
        int height = getHeight();
        int action = event.getActionMasked();
        // The action index names the pointer that went down or up; the MOVE case loops over every
        // pointer instead.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        float x, y;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
                Log.d(TAG, "Touch DOWN/POINTER_DOWN at x=" + x + ", y=" + y + ", pointerId=" + pointerId);

                // Primero el menú
                if (menuOpen) {
                    // While the menu is open it takes every down. Entries are tested top to
                    // bottom, and each hit closes the menu. Edit toggles the mode, so choosing
                    // "Done" leaves edit mode.
                    if (editButtonRect.contains(x, y)) {
                        editMode = !editMode;
                        menuOpen = false;
                        Log.d(TAG, "Edit mode toggled: " + editMode);
                        invalidate();
                        return true;
                    }
                    if (resetButtonRect.contains(x, y)) {
                        // Reset rebuilds all controls at their defaults, discarding their current
                        // positions and sizes.
                        resetPreferences();
                        menuOpen = false;
                        Log.d(TAG, "Reset button pressed");
                        invalidate();
                        return true;
                    }
                    // Exit casts the context to MainActivity, so this view must be created with
                    // that activity as its context or the cast throws ClassCastException.
                    if (exitButtonRect.contains(x, y)) {
                        ((MainActivity) getContext()).exitGamepad();
                        menuOpen = false;
                        invalidate();
                        return true;
                    }
                    if (editMode) {
                        // Hide all sets visible to false on every button, joystick and the stats
                        // block and saves each one. In normal mode they then vanish and ignore
                        // touches until edit mode or Show all restores them.
                        if (hideAllButtonRect.contains(x, y)) {
                            for (GamepadButton button : buttons) {
                                button.visible = false;
                                saveButton(button);
                            }
                            for (int i = 0; i < joysticks.size(); i++) {
                                GamepadJoystick joystick = joysticks.get(i);
                                joystick.visible = false;
                                saveJoystick(i, joystick);
                            }
                            speedVisible = false;
                            saveSpeed();
                            menuOpen = false;
                            invalidate();
                            Log.d(TAG, "Ocultar Todo presionado");
                            return true;
                        }
                        if (showAllButtonRect.contains(x, y)) {
                            for (GamepadButton button : buttons) {
                                button.visible = true;
                                saveButton(button);
                            }
                            for (int i = 0; i < joysticks.size(); i++) {
                                GamepadJoystick joystick = joysticks.get(i);
                                joystick.visible = true;
                                saveJoystick(i, joystick);
                            }
                            speedVisible = true;
                            saveSpeed();
                            menuOpen = false;
                            invalidate();
                            Log.d(TAG, "Mostrar Todo presionado");
                            return true;
                        }
                    }
                    // A touch outside the panel closes the menu, and a touch inside it on no entry
                    // leaves it open. In both cases the touch reaches nothing else.
                    if (!menuRect.contains(x, y)) {
                        menuOpen = false;
                        invalidate();
                    }
                    return true;
                }

                // Modo edición
                if (editMode) {
                    // The edit-mode pick order is stats visibility icon, stats box, joysticks,
                    // then buttons, and the first match handles the touch. hitZoneOffset moves the
                    // zone center from the icon's left edge to its middle.
                    float hitZoneSize = 30 * density; // Tamaño del hit zone en dp, convertido a píxeles
                    float hitZoneOffset = hitZoneSize / 2; // Ajuste para centrar la zona

                    // Hit zone del ícono a la derecha del rectángulo de velocidad
                    float speedHitX = speedRect.right + 5 * density + hitZoneOffset; // Fuera del rectángulo con margen
                    float speedHitY = speedRect.centerY(); // Centrado verticalmente en el rectángulo

                    // A stats visibility toggle is saved immediately.
                    if (isInsideHitZone(x, y, speedHitX, speedHitY, hitZoneSize)) {
                        speedVisible = !speedVisible;
                        saveSpeed();
                        Log.d(TAG, "Toggled visibility for Speedometer: " + speedVisible);
                        invalidate();
                        return true;
                    }

                    // A drag started inside the box keeps this anchor; each ACTION_MOVE shifts
                    // speedX and speedY by the finger's delta from it.
                    if (speedRect.contains(x, y)) {
                        draggingSpeed = true;
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                        return true;
                    }

                    // Joysticks en edición
                    for (GamepadJoystick joystick : joysticks) {
                        // The touch must first be inside the circle, so only the part of the icon
                        // zone that overlaps the circle toggles visibility. Anywhere else in the
                        // circle selects the joystick.
                        if (joystick.containsPoint(x, y)) {
                            float joyHitX = joystick.posX + joystick.radius * 0.7f;
                            float joyHitY = joystick.posY - joystick.radius * 0.7f;
                            if (isInsideHitZone(x, y, joyHitX, joyHitY, 20 * density)) {
                                joystick.visible = !joystick.visible;
                                saveJoystick(joysticks.indexOf(joystick), joystick);
                                invalidate();
                                return true;
                            }
                            // Selecting a joystick drops any button selection.
                            joysticksByPointer.put(pointerId, joystick);
                            buttonsByPointer.clear();
                            lastTouchX = x;
                            lastTouchY = y;
                            // The grab point decides the edit: farther than 0.7 radius from the
                            // center resizes, nearer moves. With radius 100, a touch 80 px out
                            // resizes and one 50 px out moves.
                            float distance = (float) Math.sqrt(Math.pow(x - joystick.posX, 2) + Math.pow(y - joystick.posY, 2));
                            resizingItem = distance > joystick.radius * 0.7f;
                            movingItem = !resizingItem;
                            invalidate();
                            return true;
                        }
                    }

                    // Botones en edición
                    for (GamepadButton button : buttons) {
                        if (button.containsPoint(x, y)) {
                            float btnHitX = button.posX + button.radius * 0.7f;
                            float btnHitY = button.posY - button.radius * 0.7f;
                            if (isInsideHitZone(x, y, btnHitX, btnHitY, 20 * density)) {
                                button.visible = !button.visible;
                                saveButton(button);
                                invalidate();
                                return true;
                            }
                            // Selecting a button clears both maps, so only this button is being
                            // edited.
                            buttonsByPointer.clear();
                            buttonsByPointer.put(pointerId, button);
                            joysticksByPointer.clear();
                            lastTouchX = x;
                            lastTouchY = y;
                            float distance = (float) Math.sqrt(Math.pow(x - button.posX, 2) + Math.pow(y - button.posY, 2));
                            resizingItem = distance > button.radius * 0.7f;
                            movingItem = !resizingItem;
                            invalidate();
                            return true;
                        }
                    }
                    // Edit-mode touches that hit nothing are consumed.
                    return true;
                }

                // Modo normal: interacción con joysticks y botones
                for (GamepadButton button : buttons) {
                    // Normal mode tests buttons before joysticks and takes the first visible hit,
                    // so each finger presses at most one control. Hidden controls cannot be
                    // pressed.
                    if (button.visible && button.containsPoint(x, y)) {
                        buttonsByPointer.put(pointerId, button);
                        if (buttonListener != null) {
                            buttonListener.onButtonChanged(button.label, true);
                        }
                        invalidate();
                        return true;
                    }
                }
                for (GamepadJoystick joystick : joysticks) {
                    if (joystick.visible && joystick.containsPoint(x, y)) {
                        joysticksByPointer.put(pointerId, joystick);
                        // The knob jumps to the touch at once, clamped to the rim, and the
                        // listener is told on the down rather than waiting for a move.
                        joystick.moveKnob(x, y, width, height);
                        if (joystickListener != null) {
                            // The listener gets the knob offset divided by the radius, in -1..1
                            // per axis, times 1.5. A knob 50 px right of center on radius 100
                            // sends x 0.75. y grows downward as in screen coordinates.
                            float normX = (joystick.knobX - joystick.posX) / joystick.radius;
                            float normY = (joystick.knobY - joystick.posY) / joystick.radius;
                            joystickListener.onJoystickMoved(joysticks.indexOf(joystick), normX * 1.5f, normY * 1.5f);
                        }
                        invalidate();
                        return true;
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // One MOVE carries every active finger, and each finger affects only the control
                // mapped to its own id.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    x = event.getX(i);
                    y = event.getY(i);
                    int currentPointerId = event.getPointerId(i);

                    // During a stats drag the baseline start moves by the delta and is clamped to
                    // within one margin of each edge, e.g. x between 20 and width minus 20. The
                    // position is saved on every step.
                    if (editMode && draggingSpeed) {
                        float deltaX = x - lastTouchX;
                        float deltaY = y - lastTouchY;
                        // Restringe al área visible
                        speedX = Math.max(margin, Math.min(width - margin, speedX + deltaX));
                        speedY = Math.max(margin, Math.min(height - margin, speedY + deltaY));
                        lastTouchX = x;
                        lastTouchY = y;
                        saveSpeed();
                        updateSpeedRect();
                        invalidate();
                        return true;
                    } else if (editMode && joysticksByPointer.containsKey(currentPointerId)) {
                        GamepadJoystick joystickToEdit = joysticksByPointer.get(currentPointerId);
                        float oldX = joystickToEdit.posX;
                        float oldY = joystickToEdit.posY;
                        if (movingItem) {
                            float newX = oldX + (x - lastTouchX);
                            float newY = oldY + (y - lastTouchY);
                            joystickToEdit.posX = Math.max(margin, Math.min(width - margin, newX));
                            joystickToEdit.posY = Math.max(margin, Math.min(height - margin, newY));
                            joystickToEdit.knobX = joystickToEdit.posX;
                            joystickToEdit.knobY = joystickToEdit.posY;
                            Log.d(TAG, "Moving joystick " + joysticks.indexOf(joystickToEdit) + " to x=" + joystickToEdit.posX + ", y=" + joystickToEdit.posY);
                        } else if (resizingItem) {
                            float newRadius = (float) Math.sqrt(Math.pow(x - oldX, 2) + Math.pow(y - joystickToEdit.posY, 2));
                            // The radius is clamped to 20..100 dp, which is 40..200 px at density
                            // 2, so dragging onto the center still leaves a usable control.
                            joystickToEdit.radius = Math.max(20 * density, Math.min(100 * density, newRadius));
                            Log.d(TAG, "Resizing joystick " + joysticks.indexOf(joystickToEdit) + " to radius=" + joystickToEdit.radius);
                        }
                        lastTouchX = x;
                        lastTouchY = y;
                        // Saved on every move event, so the layout survives a restart without a
                        // separate commit step.
                        saveJoystick(joysticks.indexOf(joystickToEdit), joystickToEdit);
                        invalidateJoystick(joystickToEdit);
                        // continue skips the normal knob tracking below for this pointer.
                        continue;
                    } else if (editMode && buttonsByPointer.containsKey(currentPointerId)) {
                        GamepadButton buttonToEdit = buttonsByPointer.get(currentPointerId);
                        if (buttonToEdit != null) {
                            float oldX = buttonToEdit.posX;
                            float oldY = buttonToEdit.posY;
                            float oldRadius = buttonToEdit.radius;
                            // A button move uses the same delta and clamping as a joystick. Only
                            // the center is clamped, so up to one radius of the circle can extend
                            // past an edge.
                            if (movingItem) {
                                float newX = oldX + (x - lastTouchX);
                                float newY = oldY + (y - lastTouchY);
                                buttonToEdit.posX = Math.max(margin, Math.min(width - margin, newX));
                                buttonToEdit.posY = Math.max(margin, Math.min(height - margin, newY));
                                Log.d(TAG, "Moving button " + buttonToEdit.label + " to x=" + buttonToEdit.posX + ", y=" + buttonToEdit.posY);
                            } else if (resizingItem) {
                                float newRadius = (float) Math.sqrt(Math.pow(x - oldX, 2) + Math.pow(y - buttonToEdit.posY, 2));
                                buttonToEdit.radius = Math.max(20 * density, Math.min(100 * density, newRadius));
                                Log.d(TAG, "Resizing button " + buttonToEdit.label + " to radius=" + buttonToEdit.radius);
                            }
                            lastTouchX = x;
                            lastTouchY = y;
                            saveButton(buttonToEdit);
                            // The old position and radius captured above let invalidateButton also
                            // clear the area the button left.
                            invalidateButton(oldX, oldY, oldRadius, buttonToEdit);
                            continue;
                        }
                    }

                    // Normal knob tracking sends a listener update on every move event for a held
                    // joystick.
                    if (joysticksByPointer.containsKey(currentPointerId)) {
                        GamepadJoystick joystickToMove = joysticksByPointer.get(currentPointerId);
                        joystickToMove.moveKnob(x, y, width, height);
                        invalidateJoystick(joystickToMove);
                        if (joystickListener != null) {
                            float normX = (joystickToMove.knobX - joystickToMove.posX) / joystickToMove.radius;
                            float normY = (joystickToMove.knobY - joystickToMove.posY) / joystickToMove.radius;
                            joystickListener.onJoystickMoved(joysticks.indexOf(joystickToMove), normX * 1.5f, normY * 1.5f);
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifting pointer is released; it is the one identified by the action
                // index.
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
                Log.d(TAG, "Touch UP/POINTER_UP at x=" + x + ", y=" + y + ", pointerId=" + pointerId);

                // Any up ends a stats drag and is consumed without touching the pointer maps.
                if (draggingSpeed) {
                    draggingSpeed = false;
                    invalidate();
                    return true;
                }

                if (joysticksByPointer.containsKey(pointerId)) {
                    GamepadJoystick releasedJoystick = joysticksByPointer.get(pointerId);
                    // A normal release recenters the knob and reports (0, 0), so the receiver sees
                    // the stick return to rest.
                    if (!editMode) {
                        releasedJoystick.resetKnob();
                        invalidateJoystick(releasedJoystick);
                        if (joystickListener != null) {
                            joystickListener.onJoystickMoved(joysticks.indexOf(releasedJoystick), 0, 0);
                        }
                        joysticksByPointer.remove(pointerId);
                    } else {
                        // En modo edición, liberar el joystick seleccionado al soltar
                        if (buttonsByPointer.containsKey(pointerId) || joysticksByPointer.containsKey(pointerId)) {
                            GamepadButton buttonToEdit = buttonsByPointer.get(pointerId);
                            if (buttonToEdit != null) {
                                invalidateButton(buttonToEdit.posX, buttonToEdit.posY, buttonToEdit.radius, buttonToEdit);
                                buttonsByPointer.remove(pointerId);
                            } else if (joysticksByPointer.containsKey(pointerId)) {
                                GamepadJoystick joystickToEdit = joysticksByPointer.get(pointerId);
                                invalidateJoystick(joystickToEdit);
                                joysticksByPointer.remove(pointerId);
                            }
                            movingItem = false;
                            resizingItem = false;
                            invalidate();
                        }
                    }
                } else if (editMode) {
                    // En modo edición, liberar cualquier botón seleccionado al soltar
                    if (buttonsByPointer.containsKey(pointerId) || joysticksByPointer.containsKey(pointerId)) {
                        GamepadButton buttonToEdit = buttonsByPointer.get(pointerId);
                        if (buttonToEdit != null) {
                            invalidateButton(buttonToEdit.posX, buttonToEdit.posY, buttonToEdit.radius, buttonToEdit);
                            buttonsByPointer.remove(pointerId);
                        } else if (joysticksByPointer.containsKey(pointerId)) {
                            GamepadJoystick joystickToEdit = joysticksByPointer.get(pointerId);
                            invalidateJoystick(joystickToEdit);
                            joysticksByPointer.remove(pointerId);
                        }
                        movingItem = false;
                        resizingItem = false;
                        invalidate();
                        return true;
                    }
                } else {
                    // Liberar el botón asociado al soltar en modo normal
                    if (buttonsByPointer.containsKey(pointerId) && !editMode) {
                        // Only the pointer that pressed a button releases it. Moves never recheck
                        // buttons, so a finger sliding off a button keeps it pressed until that
                        // finger lifts.
                        GamepadButton releasedButton = buttonsByPointer.get(pointerId);
                        if (releasedButton != null) {
                            if (buttonListener != null) {
                                buttonListener.onButtonChanged(releasedButton.label, false);
                                Log.d(TAG, "Botón " + releasedButton.label + " liberado en modo normal, pointerId=" + pointerId);
                            }
                            buttonsByPointer.remove(pointerId); // Eliminar específicamente el botón asociado al pointerId
                            invalidate();
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lifts every finger at once: controls held in normal mode are
                // released to the listener, and the edit selection and the speed drag end.
                if (!editMode) {
                    for (GamepadButton heldButton : buttonsByPointer.values()) {
                        if (buttonListener != null) {
                            buttonListener.onButtonChanged(heldButton.label, false);
                        }
                    }
                    for (GamepadJoystick heldJoystick : joysticksByPointer.values()) {
                        heldJoystick.resetKnob();
                        if (joystickListener != null) {
                            joystickListener.onJoystickMoved(joysticks.indexOf(heldJoystick), 0, 0);
                        }
                    }
                }
                buttonsByPointer.clear();
                joysticksByPointer.clear();
                movingItem = false;
                resizingItem = false;
                draggingSpeed = false;
                invalidate();
                return true;

            // Other actions are consumed with no effect.
            default:
                return true;
        }
    }

    /**
     * Listeners are optional; every callback site checks for null first.
     */
    public void setOnButtonListener(ButtonListener listener) {
        this.buttonListener = listener;
    }

    public void setOnJoystickListener(JoystickListener listener) {
        this.joystickListener = listener;
    }

    /**
     * joystickId is the index in joysticks. x and y range over -1.5..1.5 and are (0, 0) on release
     * or cancel.
     */
    public interface JoystickListener {
        void onJoystickMoved(int joystickId, float x, float y);
    }

    /**
     * Called with true on press and false on release or cancel; buttonLabel is the label string
     * such as "A" or "LB".
     */
    public interface ButtonListener {
        void onButtonChanged(String buttonLabel, boolean isPressed);
    }

    /**
     * Holds a stick's center, radius, visibility and knob position. The knob starts at the center
     * and is moved only by moveKnob, resetKnob or an edit-mode move.
     */
    public class GamepadJoystick {
        public float posX, posY;
        public float knobX, knobY;
        public float radius;
        public boolean visible;

        public GamepadJoystick(float posX, float posY, float radius, boolean visible) {
            this.posX = posX;
            this.posY = posY;
            this.knobX = posX;
            this.knobY = posY;
            this.radius = radius;
            this.visible = visible;
        }

        /**
         * The boundary counts as inside. The same test grabs a stick in normal mode and selects it
         * in edit mode.
         */
        public boolean containsPoint(float x, float y) {
            float dist = (float) Math.sqrt(Math.pow(x - posX, 2) + Math.pow(y - posY, 2));
            return dist <= radius;
        }

        public void resetKnob() {
            knobX = posX;
            knobY = posY;
        }

        /**
         * Keeps the knob within the base circle by scaling the offset back to the radius. A touch
         * 200 px right of a radius 100 stick gives scale 0.5 and a knob 100 px right. A touch at
         * the center never divides, because the distance is not above the radius.
         */
        public void moveKnob(float touchX, float touchY, float viewWidth, float viewHeight) {
            float dx = touchX - posX;
            float dy = touchY - posY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance > radius) {
                float scale = radius / distance;
                dx *= scale;
                dy *= scale;
            }
            knobX = posX + dx;
            knobY = posY + dy;
        }
    }

    /**
     * The label is the drawn text, the preferences key part and the listener's identifier all at
     * once; color is set only at creation.
     */
    public class GamepadButton {
        public String label;
        public float posX, posY;
        public float radius;
        public boolean visible;
        public int color;

        public GamepadButton(String label, float posX, float posY, float radius, int color, boolean visible) {
            this.label = label;
            this.posX = posX;
            this.posY = posY;
            this.radius = radius;
            this.color = color;
            this.visible = visible;
        }

        /**
         * Uses the same inclusive circle test as GamepadJoystick.containsPoint, for both pressing
         * and edit selection.
         */
        public boolean containsPoint(float x, float y) {
            float dist = (float) Math.sqrt(Math.pow(x - posX, 2) + Math.pow(y - posY, 2));
            return dist <= radius;
        }
    }
}
