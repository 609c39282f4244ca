package it.infofactory.android.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Round knob made of a back image with a rotor image on top. Dragging turns the rotor to the
 * touch angle around the centre, a tap toggles a boolean state.
 */
public class RoundKnobButton extends RelativeLayout {

    /**
     * Receives the knob's tap, rotation and size change events.
     */
    public interface RoundKnobButtonListener {
        void onStateChange(boolean newstate);

        /**
         * percentage is the rotor angle as a share of a full turn, 0 to 100.
         */
        void onRotate(float percentage);

        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private ImageView backView;
    private ImageView rotorView;
    /** Second rotor image passed by the caller; only stored. */
    private int rotorImage2;
    private boolean state;
    private RoundKnobButtonListener listener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean moved;

    public RoundKnobButton(Context context, int backImage, int rotorImage, int rotorImage2, int width, int height, boolean state) {
        super(context);
        this.rotorImage2 = rotorImage2;
        this.state = state;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        backView = createImage(context, backImage, width, height);
        rotorView = createImage(context, rotorImage, width, height);
        addView(backView);
        addView(rotorView);
    }

    /**
     * Builds a centred ImageView showing resId scaled to width x height.
     */
    private static ImageView createImage(Context context, int resId, int width, int height) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT);
        imageView.setLayoutParams(params);
        return imageView;
    }

    public void SetListener(RoundKnobButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the rotor to degrees (0 at the top, clockwise) without notifying the listener.
     */
    public void setRotorPosAngle(float degrees) {
        rotorView.setRotation(degrees);
    }

    /**
     * Replaces the rotor image; the current angle is kept.
     */
    public void setRotorImage(Context context, int resId, boolean keepAngle) {
        rotorView.setImageResource(resId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) listener.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves within the touch slop still count as a tap.
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) return true;
                moved = true;
                float angle = getAngle(event.getX(), event.getY());
                setRotorPosAngle(angle);
                if (listener != null) listener.onRotate(angle / 360 * 100);
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    state = !state;
                    if (listener != null) listener.onStateChange(state);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Angle of (x, y) around the view centre in degrees, 0 at the top going clockwise, 0..360.
     */
    private float getAngle(float x, float y) {
        double dx = x - getWidth() / 2f;
        double dy = y - getHeight() / 2f;
        float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
        return angle < 0 ? angle + 360 : angle;
    }
}
