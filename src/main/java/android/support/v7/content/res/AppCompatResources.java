/*
 * Resolves color state lists and drawables by resource id. On API 23 and later, colors come
 * straight from the context. Below that, an XML color resource is inflated with the context theme
 * and cached per context and resource id, together with the configuration it was built under. A
 * cached entry is reused only while that configuration still equals the context's current one.
 * Plain color values and failed inflations fall back to ContextCompat, and drawables go to
 * AppCompatDrawableManager.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources
{

    /**
     * One TypedValue per thread, reused by inflateColorStateList so each lookup avoids a new
     * allocation.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    /**
     * Weak keys let a context be collected while it still has entries; every access holds
     * CACHE_LOCK.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> CACHE = new WeakHashMap<>(0);
    private static final Object CACHE_LOCK = new Object();

    public static ColorStateList getColorStateList(Context context, int resId)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColorStateList(resId);
        ColorStateList colorStateList = getCachedColorStateList(context, resId);
        if(colorStateList != null)
            return colorStateList;
        colorStateList = inflateColorStateList(context, resId);
        // Null means the resource is a plain color or failed to inflate, and neither case is
        // cached.
        if(colorStateList == null)
            return ContextCompat.getColorStateList(context, resId);
        synchronized(CACHE_LOCK)
        {
            SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if(entries == null)
            {
                entries = new SparseArray<>();
                CACHE.put(context, entries);
            }
            // append is cheapest when resId is larger than every key already present, and
            // otherwise acts like put, replacing any entry for that id.
            entries.append(resId, new ColorStateListCacheEntry(colorStateList, context.getResources().getConfiguration()));
            return colorStateList;
        }
    }

    public static Drawable getDrawable(Context context, int resId)
    {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList inflateColorStateList(Context context, int resId)
    {
        Resources resources = context.getResources();
        TypedValue typedValue = TYPED_VALUE.get();
        if(typedValue == null)
        {
            typedValue = new TypedValue();
            TYPED_VALUE.set(typedValue);
        }
        // Passing true resolves references, so an alias to a color literal shows up as a color
        // type below.
        resources.getValue(resId, typedValue, true);
        // plain color values have no XML to inflate
        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return null;
        XmlResourceParser parser = resources.getXml(resId);
        try
        {
            return AppCompatColorStateListInflater.createFromXml(resources, parser, context.getTheme());
        }
        catch(Exception exception)
        {
            // Any parse failure yields null, which sends getColorStateList to the ContextCompat
            // fallback; finally still closes the parser.
            return null;
        }
        finally
        {
            parser.close();
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId)
    {
        synchronized(CACHE_LOCK)
        {
            SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if(entries != null && entries.size() > 0)
            {
                ColorStateListCacheEntry entry = entries.get(resId);
                if(entry != null)
                {
                    // Example: an entry cached in portrait is returned while the configuration is
                    // unchanged; after a rotation equals fails, the entry is removed, and the null
                    // return makes the caller inflate again.
                    if(entry.configuration.equals(context.getResources().getConfiguration()))
                        return entry.value;
                    // entry was cached for another configuration
                    entries.remove(resId);
                }
            }
            return null;
        }
    }

    private static final class ColorStateListCacheEntry
    {

        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList value, Configuration configuration)
        {
            this.value = value;
            this.configuration = configuration;
        }
    }

}
