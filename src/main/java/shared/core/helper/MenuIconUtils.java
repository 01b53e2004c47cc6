/*
 * Tints a menu item's icon with a colour resource, leaving items without an icon alone.
 */
package shared.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuIconUtils {

    /**
     * Tints the item's icon with a colour resource.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this drawable its own state, so the tint does not reach other users of
            // the same icon.
            icon = icon.mutate();
            icon.setTint(ContextCompat.getColor(context, colorResId));
            item.setIcon(icon);
        }
    }
}
