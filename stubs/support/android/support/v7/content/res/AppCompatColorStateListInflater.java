// Stand-in for the support library's AppCompatColorStateListInflater, whose appcompat-v7 AAR needs
// appcompat's own generated R: only the member that AppCompatResources calls, handed on to the
// platform.
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import org.xmlpull.v1.XmlPullParser;

final class AppCompatColorStateListInflater {

    static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws Exception {
        // Platform parsing reads android:alpha but, unlike appcompat's own inflater, ignores
        // app:alpha.
        return ColorStateList.createFromXml(resources, parser, theme);
    }
}
