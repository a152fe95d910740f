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

    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    /**
     * Keyed weakly by Context so entries for a discarded context can be collected. WeakHashMap is
     * not thread-safe, so every access holds CACHE_LOCK.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> CACHE = new WeakHashMap<>(0);
    private static final Object CACHE_LOCK = new Object();

    public AppCompatResources()
    {
    }

    /**
     * From API 23 the platform resolves themed color state lists itself. Below that, a cached list
     * is reused only while the context's configuration still matches.
     */
    public static ColorStateList getColorStateList(Context context, int i)
    {
        if(Build.VERSION.SDK_INT >= 23)
            return context.getColorStateList(i);
        ColorStateList colorstatelist = getCachedColorStateList(context, i);
        if(colorstatelist != null)
            return colorstatelist;
        colorstatelist = inflateColorStateList(context, i);
        // Null means a plain color value or an XML that failed to parse. Nothing is cached in that
        // case.
        if(colorstatelist == null)
            return ContextCompat.getColorStateList(context, i);
        synchronized(CACHE_LOCK)
        {
            SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if(entries == null)
            {
                entries = new SparseArray<>();
                CACHE.put(context, entries);
            }
            // The configuration is stored with the list, so a lookup after a configuration change
            // drops this entry and inflates it again.
            entries.append(i, new ColorStateListCacheEntry(colorstatelist, context.getResources().getConfiguration()));
            return colorstatelist;
        }
    }

    public static Drawable getDrawable(Context context, int i)
    {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    private static ColorStateList inflateColorStateList(Context context, int i)
    {
        Resources resources = context.getResources();
        // One TypedValue per thread avoids an allocation per call without sharing a mutable object
        // between threads.
        TypedValue typedvalue = TYPED_VALUE.get();
        if(typedvalue == null)
        {
            typedvalue = new TypedValue();
            TYPED_VALUE.set(typedvalue);
        }
        // resolveRefs is true, so the type checked next is that of the final value and not of a
        // reference.
        resources.getValue(i, typedvalue, true);
        // plain color values have no XML to inflate
        if(typedvalue.type >= 28 && typedvalue.type <= 31)
            return null;
        Resources resources1 = context.getResources();
        XmlResourceParser parser = resources1.getXml(i);
        try
        {
            return AppCompatColorStateListInflater.createFromXml(resources1, parser, context.getTheme());
        }
        catch(Exception exception)
        {
            // Any parse failure becomes null, and the caller then falls back to ContextCompat.
            return null;
        }
        finally
        {
            parser.close();
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int i)
    {
        synchronized(CACHE_LOCK)
        {
            SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if(entries != null && entries.size() > 0)
            {
                ColorStateListCacheEntry entry = entries.get(i);
                if(entry != null)
                {
                    // A stale entry is removed rather than returned, so the caller inflates a
                    // fresh list for the current configuration.
                    if(entry.configuration.equals(context.getResources().getConfiguration()))
                        return entry.value;
                    // entry was cached for another configuration
                    entries.remove(i);
                }
            }
            return null;
        }
    }

    /**
     * Pairs an inflated list with the configuration it was inflated under.
     */
    private static final class ColorStateListCacheEntry
    {

        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList colorstatelist, Configuration configuration1)
        {
            value = colorstatelist;
            configuration = configuration1;
        }
    }

}
