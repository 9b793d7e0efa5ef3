/*
 * Holds the SDK's colours as static hex strings and two TextStyles built from them. setColors
 * reads each key from a JSON object, keeps the old value when the key is missing or does not
 * parse, then rebuilds both styles from the resulting strings. isValidColor and tintedDrawable are
 * helpers that stand on their own.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONObject;

import so.plotline.insights.Models.TextStyle;

/**
 * The product colours given by Plotline.setColor: "primaryColor" (filled buttons, selections),
 * "secondaryColor" (outlined options), "backgroundColor" and "textColor" of the study sheet.
 */
public class ColorHelper {
    public static String primaryColor = "#3D5AFE";
    public static String secondaryColor = "#E0E0E0";
    public static String backgroundColor = "#FFFFFF";
    public static String textColor = "#212121";
    /**
     * Filled with the primary colour, white text, and a border of the same colour.
     */
    public static TextStyle primaryStyle = buildStyle(primaryColor, "#FFFFFF", primaryColor);
    public static TextStyle secondaryStyle = buildStyle(backgroundColor, textColor, secondaryColor);

    public void setColors(JSONObject colors) {
        primaryColor = validOr(colors.optString("primaryColor"), primaryColor);
        secondaryColor = validOr(colors.optString("secondaryColor"), secondaryColor);
        backgroundColor = validOr(colors.optString("backgroundColor"), backgroundColor);
        textColor = validOr(colors.optString("textColor"), textColor);
        primaryStyle = buildStyle(primaryColor, "#FFFFFF", primaryColor);
        secondaryStyle = buildStyle(backgroundColor, textColor, secondaryColor);
    }

    /**
     * optString gives an empty string for a missing key, which isValidColor rejects, so the
     * fallback is kept.
     */
    private static String validOr(String color, String fallback) {
        return isValidColor(color) ? color : fallback;
    }

    /**
     * The fill goes to both color and backgroundColor; the width of 1, radius of 8 and text size
     * of 15 are the same for both styles.
     */
    private static TextStyle buildStyle(String fill, String text, String border) {
        TextStyle style = new TextStyle();
        style.color = fill;
        style.backgroundColor = fill;
        style.textColor = text;
        style.borderColor = border;
        style.borderWidth = 1;
        style.cornerRadius = 8;
        style.textSize = 15f;
        return style;
    }

    /**
     * Valid means Color.parseColor accepts it, such as #RRGGBB, #AARRGGBB or a named colour; null
     * and empty fail before parsing.
     */
    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableRes, context.getTheme());
        if (drawable == null) return null;
        // mutate() gives this drawable its own state, so the tint does not reach other users of
        // the same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
