// Stand-in for the support library's AppCompatDrawableManager, whose appcompat-v7 AAR needs
// appcompat's own generated R: only the members that AppCompatResources calls, handed on to the
// platform.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {

    private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

    public static AppCompatDrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int id) {
        // A plain platform load, without the tinting the real manager gives appcompat's own
        // drawables.
        return context.getDrawable(id);
    }
}
