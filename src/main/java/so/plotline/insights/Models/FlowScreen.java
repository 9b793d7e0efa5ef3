/*
 * Parses one JSON node of a screen tree into public fields, calling listFromJson for children and
 * screens. Missing string keys give null, except that layoutType falls back to type and content to
 * html. Sizes default to 0, margins to zeros and carouselHeight to -1. Nested configs come from
 * their own fromJson methods: carouselConfig is always non-null, while carousel, timer, cardStyle
 * and the others may be null. preloadedView is never set by parsing.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;

/**
 * One node of a screen tree from the config: a CONTAINER holding children, or a TEXT, BUTTON,
 * IMAGE, CAROUSEL (its pages in screens), WEBVIEW, TIMER... leaf. Push layouts use the same tree.
 */
public class FlowScreen {
    public static final String WEIGHTED = "WEIGHTED";

    public String type;
    public String layoutType;
    public String text;
    public String html;
    public String content;
    public String url;
    public boolean preload;
    public String alignment;
    public String orientation;
    public String sizing;
    // -1 match parent, > 0 dp, otherwise wrap content
    public Float width = 0F;
    public Float height = 0F;
    // top, right, bottom, left in dp
    public float[] margins = new float[4];
    /**
     * -1 when the JSON gives no carouselHeight.
     */
    public int carouselHeight = -1;
    public TextStyle textStyle;
    public ClickAction clickAction;
    public CardStyle cardStyle;
    public CardContent cardContent;
    public Grid grid;
    public TimerConfig timer;
    public CarouselConfig carousel;
    /**
     * Unlike carousel, this is never null after fromJson; an absent key gets a default
     * CarouselConfig.
     */
    public CarouselConfig carouselConfig;
    public WebViewConfig webViewConfig;
    /**
     * Never null after fromJson; an absent array gives an empty list.
     */
    public List<FlowScreen> children = new ArrayList<>();
    public List<FlowScreen> screens = new ArrayList<>();
    // A preload WEBVIEW question's web view, built and loaded when its study opens.
    public PlotlineWebView preloadedView;

    public static class Grid {
        public int rows;
        public int columns;
    }

    public static FlowScreen fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FlowScreen s = new FlowScreen();
        s.type = json.optString("type", null);
        s.layoutType = json.optString("layoutType", s.type);
        s.text = json.optString("text", null);
        s.html = json.optString("html", null);
        // A web view's content is its URL or its markup
        s.content = json.optString("content", s.html);
        s.url = json.optString("url", null);
        s.preload = json.optBoolean("preload", false);
        s.alignment = json.optString("alignment", null);
        s.orientation = json.optString("orientation", null);
        s.sizing = json.optString("sizing", null);
        // A missing width parses to 0, which the sizing rule above treats as wrap content.
        s.width = (float) json.optDouble("width", 0);
        s.height = (float) json.optDouble("height", 0);
        JSONArray margins = json.optJSONArray("margins");
        // Reads at most four values and leaves the rest 0; [8,16] gives top 8, right 16, bottom 0
        // and left 0. Non-numeric entries read as 0.
        for (int i = 0; margins != null && i < 4 && i < margins.length(); i++) {
            s.margins[i] = (float) margins.optDouble(i, 0);
        }
        s.carouselHeight = json.optInt("carouselHeight", -1);
        // has() checks only the key, so a textStyle value that isn't an object hands null to the
        // TextStyle constructor.
        s.textStyle = json.has("textStyle") ? new TextStyle(json.optJSONObject("textStyle")) : null;
        s.clickAction = ClickAction.fromJson(json.optJSONObject("clickAction"));
        s.cardStyle = CardStyle.fromJson(json.optJSONObject("cardStyle"));
        s.cardContent = CardContent.fromJson(json.optJSONObject("cardContent"));
        JSONObject grid = json.optJSONObject("grid");
        if (grid != null) {
            s.grid = new Grid();
            // A grid object without rows or columns defaults that count to 1.
            s.grid.rows = grid.optInt("rows", 1);
            s.grid.columns = grid.optInt("columns", 1);
        }
        s.timer = TimerConfig.fromJson(json.optJSONObject("timer"));
        s.carousel = CarouselConfig.fromJson(json.optJSONObject("carousel"));
        s.carouselConfig = CarouselConfig.fromJson(json.optJSONObject("carouselConfig"));
        if (s.carouselConfig == null) {
            s.carouselConfig = new CarouselConfig();
        }
        s.webViewConfig = WebViewConfig.fromJson(json.optJSONObject("webViewConfig"));
        s.children = listFromJson(json.optJSONArray("children"));
        s.screens = listFromJson(json.optJSONArray("screens"));
        return s;
    }

    /**
     * A null array gives an empty list, and non-object entries are skipped; the recursion through
     * fromJson handles nesting of any depth.
     */
    public static List<FlowScreen> listFromJson(JSONArray array) {
        List<FlowScreen> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            FlowScreen child = fromJson(array.optJSONObject(i));
            if (child != null) {
                list.add(child);
            }
        }
        return list;
    }
}
