/*
 * Draws a ring whose middle line sits at a chosen radius. Each setter stores its value and calls
 * applyRing, which derives the inner radius and thickness and writes them straight into
 * GradientDrawable's private state, along with a flag that stops the level from sweeping the ring.
 * A missing private field surfaces as the checked exception thrown by the setter.
 */
package com.cydeno.flipsi.ui.custom;

import android.graphics.drawable.GradientDrawable;

import java.lang.reflect.Field;

/**
 * A plain ring centred in its bounds, drawn along the orbit that group avatars sit on. The ring's
 * inner radius and thickness have no public setters before API 29, so they are written into the
 * drawable's state by reflection.
 */
public class OrbitDrawable extends GradientDrawable {

    /**
     * Both start at 0, so after the first setter call the ring is drawn with the other value still
     * 0 until it is set too.
     */
    private int orbitRadius;
    private int strokeWidth;

    public OrbitDrawable() {
        super();
        setShape(RING);
    }

    /**
     * radius is the distance from the centre to the middle of the ring's stroke.
     */
    public void setOrbitRadius(int radius) throws NoSuchFieldException, IllegalAccessException {
        orbitRadius = radius;
        applyRing();
    }

    public void setStrokeWidth(int width) throws NoSuchFieldException, IllegalAccessException {
        strokeWidth = width;
        applyRing();
    }

    /**
     * The stroke is centred on the orbit: for a radius of 27 and a width of 4 the ring runs from
     * 25 to 29.
     */
    private void applyRing() throws NoSuchFieldException, IllegalAccessException {
        Field stateField = GradientDrawable.class.getDeclaredField("mGradientState");
        stateField.setAccessible(true);
        Object state = stateField.get(this);
        Class<?> stateClass = state.getClass();

        // Integer halving pushes odd widths slightly outward: radius 27 with width 5 gives inner
        // 25 and outer 30. A width over twice the radius clamps the inner radius to 0.
        setStateField(stateClass, state, "mInnerRadius", Math.max(0, orbitRadius - strokeWidth / 2));
        setStateField(stateClass, state, "mThickness", strokeWidth);
        // By default a ring is swept by the drawable's level, which is 0 here and would draw nothing.
        Field useLevel = stateClass.getDeclaredField("mUseLevelForShape");
        useLevel.setAccessible(true);
        useLevel.setBoolean(state, false);
        invalidateSelf();
    }

    private static void setStateField(Class<?> stateClass, Object state, String name, int value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = stateClass.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(state, value);
    }
}
