// Stand-in for the support library's ContextCompat, which is not served under this package name:
// only the member that AppCompatResources calls, handed on to the platform.
package android.support.v4.b;

import android.content.Context;
import android.content.res.ColorStateList;

public class ContextCompat {

    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }
}
