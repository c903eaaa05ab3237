package app.utils;

/**
 * Attributes that CustomAnalogClock_drop reads from its layout, those of an analog clock: the
 * dial and the hour and minute hands. Kept in ascending id order, as obtainStyledAttributes needs.
 */
public class Styleable {
    public static final int[] CustomAnalogClock = {
            android.R.attr.dial, android.R.attr.hand_hour, android.R.attr.hand_minute
    };
}
