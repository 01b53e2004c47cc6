package shared.core.helper;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The colour with each channel reduced by the factor (0.2 keeps 80%).
     */
    public static int darkenColor(int color, double factor) {
        double keep = 1 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
