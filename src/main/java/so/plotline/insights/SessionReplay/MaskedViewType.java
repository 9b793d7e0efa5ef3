package so.plotline.insights.SessionReplay;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Kinds of views that session replay paints over in its screenshots. The config names them in
 * lower case ("text", "input", "image", "webview").
 */
public enum MaskedViewType {
    TEXT(TextView.class),
    INPUT(EditText.class),
    IMAGE(ImageView.class),
    WEBVIEW(WebView.class);

    public final Class<? extends View> viewClass;

    MaskedViewType(Class<? extends View> viewClass) {
        this.viewClass = viewClass;
    }
}
