/*
 * Holds display settings for a carousel and a flipper, each with its own default. fromJson starts
 * from those defaults and overrides only the keys the JSON holds, while the copy constructor
 * copies every field from another instance. Colour fields and the boxed sideScale and autoPlay
 * stay null unless given, so callers can tell "unset" from a value.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CarouselConfig {
    public boolean loop = false;
    public int startIndex = 0;
    public boolean autoScroll = false;
    public long autoScrollDelay = 3000;
    public boolean sideScaleEnabled = false;
    /**
     * Null unless the JSON gives sideScale.
     */
    public Double sideScale;
    public int pageMargin = 0;
    public boolean usePageContainer = false;
    public boolean measureOnLoad = true;
    public boolean showIndicators = true;
    public boolean indicatorsOnPager = false;
    public int indicatorTopPadding = 8;
    public int indicatorBottomPadding = 8;
    public int indicatorSpacing = 6;
    public int activeSize = 8;
    public int inactiveSize = 6;
    /**
     * Null by default; fromJson also falls back to null, not to these fields' current values.
     */
    public String activeColor;
    public String inactiveColor;
    // push flipper
    public int flipInterval = 3000;
    /**
     * A boxed Boolean, so null means the JSON didn't say.
     */
    public Boolean autoPlay;
    public String activeDotColor;
    public String inactiveDotColor;

    public CarouselConfig() {
    }

    /**
     * Copies every field one by one, so any new field must be added here too or copies lose it.
     */
    public CarouselConfig(CarouselConfig c) {
        loop = c.loop;
        startIndex = c.startIndex;
        autoScroll = c.autoScroll;
        autoScrollDelay = c.autoScrollDelay;
        sideScaleEnabled = c.sideScaleEnabled;
        sideScale = c.sideScale;
        pageMargin = c.pageMargin;
        usePageContainer = c.usePageContainer;
        measureOnLoad = c.measureOnLoad;
        showIndicators = c.showIndicators;
        indicatorsOnPager = c.indicatorsOnPager;
        indicatorTopPadding = c.indicatorTopPadding;
        indicatorBottomPadding = c.indicatorBottomPadding;
        indicatorSpacing = c.indicatorSpacing;
        activeSize = c.activeSize;
        inactiveSize = c.inactiveSize;
        activeColor = c.activeColor;
        inactiveColor = c.inactiveColor;
        flipInterval = c.flipInterval;
        autoPlay = c.autoPlay;
        activeDotColor = c.activeDotColor;
        inactiveDotColor = c.inactiveDotColor;
    }

    public static CarouselConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CarouselConfig c = new CarouselConfig();
        // Each opt call uses the current default as its fallback, so a missing key keeps it; with
        // no "activeSize", the value stays 8.
        c.loop = json.optBoolean("loop", c.loop);
        c.startIndex = json.optInt("startIndex", c.startIndex);
        c.autoScroll = json.optBoolean("autoScroll", c.autoScroll);
        c.autoScrollDelay = json.optLong("autoScrollDelay", c.autoScrollDelay);
        c.sideScaleEnabled = json.optBoolean("sideScaleEnabled", c.sideScaleEnabled);
        // has() checks only the key, so a non-numeric sideScale value becomes NaN.
        c.sideScale = json.has("sideScale") ? json.optDouble("sideScale") : null;
        c.pageMargin = json.optInt("pageMargin", c.pageMargin);
        c.usePageContainer = json.optBoolean("usePageContainer", c.usePageContainer);
        c.measureOnLoad = json.optBoolean("measureOnLoad", c.measureOnLoad);
        c.showIndicators = json.optBoolean("showIndicators", c.showIndicators);
        c.indicatorsOnPager = json.optBoolean("indicatorsOnPager", c.indicatorsOnPager);
        c.indicatorTopPadding = json.optInt("indicatorTopPadding", c.indicatorTopPadding);
        c.indicatorBottomPadding = json.optInt("indicatorBottomPadding", c.indicatorBottomPadding);
        c.indicatorSpacing = json.optInt("indicatorSpacing", c.indicatorSpacing);
        c.activeSize = json.optInt("activeSize", c.activeSize);
        c.inactiveSize = json.optInt("inactiveSize", c.inactiveSize);
        c.activeColor = json.optString("activeColor", null);
        c.inactiveColor = json.optString("inactiveColor", null);
        c.flipInterval = json.optInt("flipInterval", c.flipInterval);
        // The key is checked first, so an absent autoPlay stays null rather than becoming false.
        c.autoPlay = json.has("autoPlay") ? json.optBoolean("autoPlay") : null;
        c.activeDotColor = json.optString("activeDotColor", null);
        c.inactiveDotColor = json.optString("inactiveDotColor", null);
        return c;
    }
}
