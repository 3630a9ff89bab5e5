/*
 * Loads a font file from the app's assets and uses reflection to write it into the named static
 * Typeface field, so later uses of that face get the asset font.
 */
package net.talvoza.ball;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Puts a font from assets in place of one of Typeface's static faces, so views in that face show
 * it.
 */
public class TypefaceUtil {

    public static void overrideFont(Context context, String defaultFontName, String assetFontName) {
        try {
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), assetFontName);
            Field defaultFont = Typeface.class.getDeclaredField(defaultFontName);
            defaultFont.setAccessible(true);
            // The target is null because the field is static; any failure, such as a missing asset
            // or an unknown field name, is only logged and leaves the face unchanged.
            defaultFont.set(null, customFont);
        } catch (Exception e) {
            Log.e("TypefaceUtil", "Can't set " + assetFontName + " in place of " + defaultFontName, e);
        }
    }
}
