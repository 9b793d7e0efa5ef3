package so.plotline.insights.Models;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.PlotlineUtils;

/** A study option's look, resolved from a TextStyle: its colours parsed, its shape ready. */
public class TextStyleOption {
    public int textColor;
    public int backgroundColor;
    public int borderColor;
    public int borderWidth;
    public float cornerRadius;
    private boolean valid;

    public TextStyleOption(TextStyle style) {
        // Valid only when the text and fill colours parse; a missing border takes the fill.
        valid = ColorHelper.isValidColor(style.textColor) && ColorHelper.isValidColor(style.backgroundColor);
        // When invalid, every field stays 0. Callers must check isValid first.
        if (!valid) return;
        textColor = Color.parseColor(style.textColor);
        backgroundColor = Color.parseColor(style.backgroundColor);
        borderColor = ColorHelper.isValidColor(style.borderColor) ? Color.parseColor(style.borderColor) : backgroundColor;
        borderWidth = style.borderWidth;
        cornerRadius = style.cornerRadius;
    }

    public boolean isValid() {
        return valid;
    }

    public GradientDrawable background() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(backgroundColor);
        // Config values are in dp. For example, a radius of 8 at density 2 gives 16 px.
        shape.setCornerRadius(cornerRadius * PlotlineUtils.getDensity());
        // Rounded up, so a 1 dp border at density 1.5 becomes 2 px and any set border is at least
        // 1 px wide.
        shape.setStroke((int) Math.ceil(borderWidth * PlotlineUtils.getDensity()), borderColor);
        return shape;
    }
}
