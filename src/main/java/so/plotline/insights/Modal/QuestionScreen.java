/*
 * Builds the view for one study question. The constructor takes the question at index, picks two
 * text styles from StudyBottomSheet.createDefaultOptions, builds the answer controls with
 * addAnswers, and then wraps them with an optional image, a bold title, an optional description
 * and an optional branding line. Every answer goes to QuestionListener.onQuestionAnswered with the
 * question's type, its index, isDone false and a list of answer strings. getView returns null when
 * there are fewer than two styles, when addAnswers builds nothing, or when any step throws.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.QuestionListener;
import so.plotline.insights.Models.StudyTemplates;
import so.plotline.insights.Models.TextStyleOption;
import so.plotline.insights.Plotline;

/**
 * The view of one study question (the types StudyTemplates names). Single choice, ratings and
 * smileys answer on tap; multiple choice and text answer with the submit button; a question with a
 * flowScreen shows that screen. A type it does not know gives no view, which closes the sheet.
 */
public class QuestionScreen {
    /**
     * Order sets the answer: the smiley at position i answers String.valueOf(i), and the array
     * length sets how many smileys are shown.
     */
    static final String[] SMILEYS = {"\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D"};

    /**
     * Null until the constructor finishes building, and it stays null after any failure.
     */
    private View view;
    private Context context;
    /**
     * primary styles selected options and the submit button; secondary styles unselected options.
     */
    private TextStyleOption primary;
    private TextStyleOption secondary;

    /**
     * Leaves view null, so getView returns null.
     */
    public QuestionScreen() {
    }

    public QuestionScreen(Context context, int index, List<StudyTemplates> questions, QuestionListener listener, Boolean hidePlotline) {
        this.context = context;
        List<TextStyleOption> styles = StudyBottomSheet.createDefaultOptions();
        // With fewer than two default styles the constructor returns early, before any view is
        // built.
        if (styles.size() < 2) return;
        primary = styles.get(0);
        secondary = styles.get(1);
        try {
            // An out-of-range index throws here, and the catch below turns that into a null view.
            StudyTemplates q = questions.get(index);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            // Answers are built first, so an unknown type or an unbuildable flow screen stops the
            // work before any outer layout is made.
            if (!addAnswers(body, q, index, listener)) return;

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(20);
            root.setPadding(pad, pad, pad, pad);
            // Color.parseColor throws on a malformed color string; the catch below turns that into
            // a null view.
            root.setBackground(PlotlineUtils.createTopRoundedDrawable(16, Color.parseColor(ColorHelper.backgroundColor)));
            if (!TextUtils.isEmpty(q.imageUrl)) {
                ImageView image = new ImageView(context);
                image.setAdjustViewBounds(true);
                Glide.with(context).load(q.imageUrl).into(image);
                root.addView(image);
            }
            TextView title = text(q.question, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
            if (!TextUtils.isEmpty(q.description)) root.addView(text(q.description, 14));
            root.addView(body);
            // Boolean.TRUE.equals treats a null hidePlotline as false, so the branding shows
            // unless it is explicitly true.
            if (!Boolean.TRUE.equals(hidePlotline)) {
                TextView brand = text("Powered by Plotline", 11);
                brand.setGravity(Gravity.CENTER);
                root.addView(brand);
            }
            view = root;
        } catch (Exception e) {
            DebugHelper.logException(e);
            view = null;
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Returns false only when no answer view can be built: the flow screen's builder gave null, or
     * the type is unknown.
     */
    private boolean addAnswers(LinearLayout body, StudyTemplates q, int index, QuestionListener listener) {
        String type = q.type;
        // A flowScreen takes precedence over type, though type is still passed on with the answer.
        if (q.flowScreen != null) {
            // A screen question (web view, ...): the action that its buttons or page send is the answer,
            // taken on the UI thread as a page sends it on the JavaScript bridge thread.
            View screen = FlowViewBuilder.buildView(context, q.flowScreen, null,
                    (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> new Handler(Looper.getMainLooper()).post(() ->
                            listener.onQuestionAnswered(type, index, false, Collections.singletonList(action))), false, false);
            if (screen == null) return false;
            body.addView(screen);
            return true;
        }
        switch (type) {
            case "SINGLE_CHOICE":
            case "MULTIPLE_CHOICE":
                // Both choice types build the same rows; multiple decides only what a tap does.
                boolean multiple = type.equals("MULTIPLE_CHOICE");
                // Holds the chosen option texts in tap order, shared by every row's click listener
                // and the submit button of this one question.
                List<String> selected = new ArrayList<>();
                for (int i = 0; i < q.options.length(); i++) {
                    JSONObject option = q.options.optJSONObject(i);
                    // Entries that aren't JSON objects are skipped without a row.
                    if (option == null) continue;
                    // optString returns "" when "text" is missing, so such an option answers with
                    // an empty string.
                    String answer = option.optString("text");
                    LinearLayout row = new LinearLayout(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(12), dp(10), dp(12), dp(10));
                    JSONObject icon = option.optJSONObject("icon");
                    if (icon != null && !TextUtils.isEmpty(icon.optString("url"))) {
                        ImageView iv = new ImageView(context);
                        Glide.with(context).load(icon.optString("url")).into(iv);
                        row.addView(iv, new LinearLayout.LayoutParams(dp(24), dp(24)));
                    }
                    TextView label = text(answer, 15);
                    row.addView(label);
                    style(row, label, secondary);
                    row.setOnClickListener(v -> {
                        // A single-choice tap answers at once with a one-element list.
                        if (!multiple) {
                            listener.onQuestionAnswered(type, index, false, Collections.singletonList(answer));
                        } else if (selected.remove(answer)) {
                            style(row, label, secondary);
                        } else {
                            selected.add(answer);
                            style(row, label, primary);
                        }
                    });
                    addSpaced(body, row);
                }
                if (multiple) {
                    addSubmit(body, v -> {
                        // Submitting with nothing chosen does nothing. The listener gets a copy,
                        // so taps after submitting don't change the answer it holds.
                        if (!selected.isEmpty()) listener.onQuestionAnswered(type, index, false, new ArrayList<>(selected));
                    });
                }
                return true;
            case "RATING":
            case "SMILEY_RATING":
                boolean smiley = type.equals("SMILEY_RATING");
                LinearLayout scale = new LinearLayout(context);
                scale.setGravity(Gravity.CENTER);
                // Stars come from maxRating, so a maxRating of 0 or less shows no items.
                int count = smiley ? SMILEYS.length : q.maxRating;
                for (int i = 0; i < count; i++) {
                    // Stars answer "1".."maxRating"; smileys "0".."4" (shifted in the Answered event).
                    String answer = String.valueOf(smiley ? i : i + 1);
                    TextView item = text(smiley ? SMILEYS[i] : "\u2605", 32);
                    item.setPadding(dp(6), 0, dp(6), 0);
                    item.setOnClickListener(v -> listener.onQuestionAnswered(type, index, false, Collections.singletonList(answer)));
                    scale.addView(item);
                }
                addSpaced(body, scale);
                return true;
            case "TEXT":
                EditText input = new EditText(context);
                input.setHint(q.placeholder);
                input.setMinLines(3);
                input.setGravity(Gravity.TOP);
                addSpaced(body, input);
                // The text is trimmed, so "  ok " answers "ok"; empty input still answers with a
                // list holding "".
                addSubmit(body, v -> listener.onQuestionAnswered(type, index, false,
                        Collections.singletonList(input.getText().toString().trim())));
                return true;
            default:
                return false;
        }
    }

    private void addSubmit(LinearLayout body, View.OnClickListener onClick) {
        TextView submit = text("Submit", 15);
        submit.setGravity(Gravity.CENTER);
        submit.setPadding(dp(12), dp(12), dp(12), dp(12));
        style(submit, submit, primary);
        submit.setOnClickListener(onClick);
        addSpaced(body, submit);
    }

    /**
     * For the submit button, box and label are the same view.
     */
    private void style(View box, TextView label, TextStyleOption option) {
        box.setBackground(option.background());
        label.setTextColor(option.textColor);
    }

    private void addSpaced(LinearLayout parent, View child) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        parent.addView(child, lp);
    }

    private TextView text(String s, int sp) {
        TextView tv = new TextView(context);
        tv.setText(s);
        // SP sizes follow the user's font scale; DIP sizes ignore it.
        tv.setTextSize(Plotline.getShouldScaleFontSize() ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, sp);
        tv.setTextColor(Color.parseColor(ColorHelper.textColor));
        return tv;
    }

    /**
     * The converted pixel value is truncated to an int.
     */
    private int dp(int v) {
        return (int) DensityUtils.dpToPx(v);
    }
}
