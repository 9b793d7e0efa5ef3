package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One widget of the config's "widgets": the step it shows in the PlotlineWidget of its client
 * element id, when its conditions hold for the user. Several widgets of one id show as cards.
 */
public class WidgetModel {
    public String clientElementId;
    public FlowStep step;
    public Options options = new Options();
    public Animation animation = new Animation();
    // Whether a widget that is neither enabled nor always shown is left out.
    public boolean shouldSkip;
    public double cardHeight;
    public JSONArray conditions;
    public JSONObject conditionParams;
    // Show the widgets of the client element id as swipeable cards, with this carousel config.
    public boolean cardMode;
    public CarouselConfig carouselConfig;
    // The stories of a stories widget: Story for its row, StoryDetail for StoryLauncher.
    public JSONArray stories;

    public static class Options {
        public boolean showAlways;
    }

    public static class Animation {
        public boolean shouldAnimate;
    }

    public WidgetModel(JSONObject json) {
        String widgetId = json.optString("widgetId");
        clientElementId = json.optString("clientElementId");
        JSONObject stepJson = json.optJSONObject("step");
        // A widget without a step is still parsed, but PlotlineWidget.render never shows it.
        step = stepJson != null ? new FlowStep(stepJson, widgetId) : null;
        JSONObject optionsJson = json.optJSONObject("options");
        // Without an "options" object, showAlways is false.
        options.showAlways = optionsJson != null && optionsJson.optBoolean("showAlways", false);
        JSONObject animationJson = json.optJSONObject("animation");
        animation.shouldAnimate = animationJson != null && animationJson.optBoolean("shouldAnimate", false);
        // An absent key reads as true.
        shouldSkip = json.optBoolean("shouldSkip", true);
        // A height in dp, read as 0 when absent. heightPx turns 0 into no minimum height.
        cardHeight = json.optDouble("cardHeight", 0);
        conditions = json.optJSONArray("conditions");
        conditionParams = json.optJSONObject("conditionParams");
        cardMode = json.optBoolean("cardMode", false);
        carouselConfig = CarouselConfig.fromJson(json.optJSONObject("carouselConfig"));
        // When this is non-null, PlotlineWidget shows the stories row and ignores the step.
        stories = json.optJSONArray("stories");
    }
}
