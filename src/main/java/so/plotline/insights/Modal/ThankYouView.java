/*
 * Builds the last screen of a study: a vertical layout with an optional image, a centred message
 * and an optional branding line, on the theme's background. The screen ends the study through the
 * listener with type "THANK_YOU", isDone true and an empty answer list. This happens on a tap or
 * when the delayed task on the main looper runs, whichever comes first; the done flag makes sure
 * the listener is told only once.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.QuestionListener;
import so.plotline.insights.Plotline;

/** The study's last screen: its image and text; it closes the sheet on a tap or after 2 s. */
public class ThankYouView extends LinearLayout {
    static final long CLOSE_DELAY_MS = 2000;
    /**
     * Guard shared by the tap and the timer. Both run on the main thread, so the check and the set
     * need no locking.
     */
    private boolean done = false;

    public ThankYouView(Context context, int questionIndex, String text, QuestionListener listener, Boolean hidePlotline,
                        String imageUrl, int imageWidth) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = PlotlineUtils.getDensity();
        // 24 dp converted to pixels and truncated; at density 2.0 this is 48 px.
        int pad = (int) (24 * density);
        setPadding(pad, pad, pad, pad);
        setBackground(PlotlineUtils.createTopRoundedDrawable(16, Color.parseColor(ColorHelper.backgroundColor)));
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            Glide.with(context).load(imageUrl).into(image);
            // imageWidth is in dp; 120 at density 2.0 gives 240 px, and 0 or less wraps the
            // image's width.
            addView(image, new LayoutParams(imageWidth > 0 ? (int) (imageWidth * density) : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        int unit = Plotline.getShouldScaleFontSize() ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextSize(unit, 18);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.parseColor(ColorHelper.textColor));
        addView(message);
        if (!Boolean.TRUE.equals(hidePlotline)) {
            TextView brand = new TextView(context);
            brand.setText("Powered by Plotline");
            brand.setTextSize(unit, 11);
            addView(brand);
        }
        Runnable close = () -> {
            if (done) return;
            done = true;
            listener.onQuestionAnswered("THANK_YOU", questionIndex, true, new ArrayList<>());
        };
        setOnClickListener(v -> close.run());
        // The timer fires even after a tap; done turns that later call into a no-op.
        new Handler(Looper.getMainLooper()).postDelayed(close, CLOSE_DELAY_MS);
    }
}
