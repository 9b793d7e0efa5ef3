/*
 * Holds the style values of a textStyle object: strings and textSize are null when absent, and the
 * other numbers take fixed defaults. clone gives a field-by-field copy, so a caller can change one
 * use without touching the shared style.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/** The look of a text, button or container, as the config's "textStyle" objects give it. */
public class TextStyle implements Cloneable {
    public String textColor;
    public String color;
    public String backgroundColor;
    public String backgroundType;
    public String imageUrl;
    public String progressColor;
    public String borderColor;
    public Float textSize;
    /**
     * These defaults hold for the no-argument constructor, a null JSON object, and any key that is
     * absent.
     */
    public int fontWeight = 400;
    public int maxLines = 0;
    public int borderWidth = 0;
    public float cornerRadius = 0;

    public TextStyle() {
    }

    public TextStyle(JSONObject json) {
        if (json == null) return;
        textColor = json.optString("textColor", null);
        color = json.optString("color", null);
        backgroundColor = json.optString("backgroundColor", null);
        backgroundType = json.optString("backgroundType", null);
        imageUrl = json.optString("imageUrl", null);
        progressColor = json.optString("progressColor", null);
        borderColor = json.optString("borderColor", null);
        // textSize stays null when the key is absent or JSON null, so an unset size is distinct
        // from 0.
        if (json.has("textSize") && !json.isNull("textSize")) {
            textSize = (float) json.optDouble("textSize");
        }
        // Passing the field as the fallback keeps its default when the key is missing or not a
        // number.
        fontWeight = json.optInt("fontWeight", fontWeight);
        maxLines = json.optInt("maxLines", maxLines);
        borderWidth = json.optInt("borderWidth", borderWidth);
        cornerRadius = (float) json.optDouble("cornerRadius", cornerRadius);
    }

    @Override
    public TextStyle clone() {
        try {
            // Every field is a primitive or an immutable String or Float, so this shallow copy
            // shares no mutable state with the original.
            return (TextStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            DebugHelper.logException(e);
            return new TextStyle();
        }
    }
}
