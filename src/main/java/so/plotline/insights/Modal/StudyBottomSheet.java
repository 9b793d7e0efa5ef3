/*
 * Runs a bottom-sheet dialog that takes the user through a study's questions one screen at a time.
 * create builds the dialog and calls setup, which stores the study settings and then calls
 * showQuestions. That method installs a listener that each QuestionScreen reports answers to; the
 * listener reads the answered question's actions to pick the next screen, sends the response and
 * tracking events, and swaps views inside the dialog's linear layout. Past the last question it
 * shows a ThankYouView or dismisses, and any dismissal clears Plotline's study-shown flag. Static
 * helpers collect image, Lottie and preloadable web-view resources from templates and build
 * default text style options.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.Listeners.QuestionListener;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.Models.StudyState;
import so.plotline.insights.Models.TextStyleOption;
import so.plotline.insights.Models.StudyTemplates;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyBottomSheet extends BottomSheetDialog {

    /**
     * Replaced each time a new question is shown; the listener removes this view from the layout
     * before adding the next one, so it must always hold the view currently on screen.
     */
    public QuestionScreen questionView;

    /**
     * Created once in showQuestions and handed to every QuestionScreen and to the ThankYouView, so
     * all screens report back through the same navigation logic.
     */
    public QuestionListener questionListener;
    public String studyId;
    public List<StudyTemplates> questions;
    /**
     * Unboxed when the flow runs past the last question, so it must be non-null by then.
     */
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    public Boolean hidePlotline;
    public String thankYouImageUrl;
    public int thankYouImageWidth;

    /**
     * setup builds the first question screen immediately, so the returned dialog is ready to show
     * without further calls.
     */
    public static StudyBottomSheet create(
            Context parent,
            String studyId,
            List<StudyTemplates> questions,
            Boolean showThankYouScreen,
            String thankYouScreenText,
            Boolean hidePlotline,
            String thankYouImageUrl,
            int thankYouImageWidth
            ) {
        StudyBottomSheet studyBottomSheet = new StudyBottomSheet(parent);
        studyBottomSheet.setup(
            studyId,
            questions,
            showThankYouScreen,
            thankYouScreenText,
            hidePlotline,
            thankYouImageUrl,
            thankYouImageWidth
        );
        return studyBottomSheet;
    }

    public StudyBottomSheet(@NonNull Context context) {
        super(context, R.style.plotline_study_bg);
        // The layout must be inflated here because showQuestions looks up plotline_scrollview and
        // ll_dialog_layout in it.
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));
        // Resetting the shared flag on any dismissal, whether by the user, by the flow ending or
        // by a redirect, lets Plotline show another study later.
        setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    /**
     * Every field is assigned before showQuestions runs, because both the listener and the first
     * screen read these fields.
     */
    public void setup(
            String studyId,
            List<StudyTemplates> questions,
            Boolean showThankYouScreen,
            String thankYouScreenText,
            Boolean hidePlotline,
            String thankYouImageUrl,
            int thankYouImageWidth
    ) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
        this.thankYouImageUrl = thankYouImageUrl;
        this.thankYouImageWidth = thankYouImageWidth;
        showQuestions();
    }

    /**
     * Any exception thrown by dismiss is logged instead of propagated, so the navigation code can
     * call this from any state without crashing.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void showQuestions() {
        NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        LinearLayout ll_dialog = findViewById(R.id.ll_dialog_layout);
        ll_dialog.setBackgroundColor(Color.TRANSPARENT);
        this.questionView = new QuestionScreen();
        // isDone short-circuits to dismissal. Otherwise the answered question's actions decide a
        // status and target, and the status defaults to NEXT, which means the following index.
        this.questionListener = (questionType, questionIndex, isDone, answers) -> {
            if (isDone) {
                dismissSafely();
            } else {
                JSONArray actions = questions.get(questionIndex).actions;
                String status = "NEXT";
                String target = null;
                int targetQ = questionIndex + 1;
                JSONObject action;
                try {
                    // Actions are applied in order and each match overwrites status and target, so
                    // the last matching action wins. The break after END leaves only the answers
                    // loop, not this action loop.
                    for (int i = 0; i < actions.length(); i++) {
                        action = actions.getJSONObject(i);
                        String qAction = action.getString("action");
                        String qEffect = action.getString("effect");
                        String qPlatform = action.getString("platform");
                        // A SUBMIT action applies whatever the selected answers were.
                        if(qAction.equals("SUBMIT")) {
                            // REDIRECT and CALLBACK count only for the ANDROID platform. An effect
                            // without a target leaves the status unchanged.
                            if (qEffect.equals("SKIP") || qEffect.equals("TRACK_EVENT") || qEffect.equals("IDENTIFY_USER") || ((qEffect.equals("REDIRECT") || qEffect.equals("CALLBACK")) && qPlatform.equals("ANDROID"))) {
                                //Effects which need to be handled
                                if (action.has("target")) {
                                    status = qEffect;
                                    target = action.getString("target");
                                }
                            } else if (qEffect.equals("END")) {
                                status = qEffect;
                            }
                        } else {
                            // Any other action applies only when its action string equals one of
                            // the selected answers.
                            for (String questionAnswer : answers) {
                                if (qAction.equals(questionAnswer)) {
                                    if (qEffect.equals("SKIP") || qEffect.equals("TRACK_EVENT") || qEffect.equals("IDENTIFY_USER") || ((qEffect.equals("REDIRECT") || qEffect.equals("CALLBACK")) && qPlatform.equals("ANDROID"))) {
                                        //Effects which need to be handled
                                        if (action.has("target")) {
                                            status = qEffect;
                                            target = action.getString("target");
                                        }
                                    } else if (qEffect.equals("END")) {
                                        status = qEffect;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }

                // Handle effects
                switch (status) {
                    // Jumps to the question whose id equals the target, and the last match wins.
                    // For example, with ids a, b and c, answering index 0 with target "c" gives
                    // targetQ 2. An unknown id keeps the next index.
                    case "SKIP":
                        if (target != null) {
                            for (StudyTemplates s : questions) {
                                if (s.id.equals(target)) targetQ = questions.indexOf(s);
                            }
                        }
                        break;
                    // Setting targetQ to the list size marks the study completed and leads to the
                    // thank-you screen or dismissal.
                    case "END":
                        targetQ = questions.size();
                        break;
                    // The target is a JSON string holding eventName and optional properties. A
                    // parse or tracking failure is logged and navigation goes on to the next
                    // question.
                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                JSONObject targetObj = new JSONObject(target);
                                String eventName = targetObj.getString("eventName");
                                JSONObject eventProperties = new JSONObject();
                                if (targetObj.has("properties")) {
                                    eventProperties = targetObj.getJSONObject("properties");
                                }
                                Plotline.track(eventName, eventProperties);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                JSONObject targetObj = new JSONObject(target);
                                Plotline.identify(targetObj);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    // Only marks completion here. The URI is opened further down, after the
                    // response and events have been sent.
                    case "REDIRECT":
                        if (target != null) {
                            targetQ = questions.size();
                        }
                        break;
                    // Every key of the target JSON is copied as a string into the map passed to
                    // the registered redirect listener. Nothing happens if no listener is set, and
                    // targetQ is not changed.
                    case "CALLBACK":
                        if (target != null) {
                            try {
                                JSONObject targetObj = new JSONObject(target);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> redirectParams = new HashMap<String, String>();
                                    Iterator<String> iter = targetObj.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        redirectParams.put(key, targetObj.getString(key));
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(redirectParams);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                }

                if (!isDone) {
                    // Completion means the flow ran exactly past the end. For example, with 3
                    // questions, NEXT on index 2 gives targetQ 3, so the value is true; END and
                    // REDIRECT also give true.
                    Boolean isCompleted = (targetQ == questions.size()) ? true : false;
                    JSONArray answersJsonArray = new JSONArray();
                    for (String answer : answers) {
                        answersJsonArray.put(answer);
                    }
                    // The raw answers are sent before any redirect dismisses the dialog, so the
                    // response is recorded even when the user leaves the app.
                    ClickTracker.sendResponse(studyId, questions.get(questionIndex).id, answersJsonArray, isCompleted);

                    // Track event
                    try {
                        JSONObject studyProperties = null;
                        // Study properties from the study store are attached to the event when the
                        // study is known; otherwise null is passed.
                        StudyState studyState = Plotline.getInstance().getStudyStore().studies.get(studyId);
                        if (studyState != null) {
                            studyProperties = studyState.properties;
                        }

                        List<String> answerList = answers;
                        // Smiley answers arrive zero-based and are shifted by one for the event,
                        // so "0" becomes "1". Both the joined text and the answers array use the
                        // shifted values. A non-numeric answer throws and skips this event only.
                        if ("SMILEY_RATING".equals(questionType)) {
                            answerList = new ArrayList<>();
                            answersJsonArray = new JSONArray();
                            for (String ans : answers) {
                                answerList.add(String.valueOf(Integer.parseInt(ans) + 1));
                                answersJsonArray.put(String.valueOf(Integer.parseInt(ans) + 1));
                            }
                        }

                        JSONObject props = new JSONObject();
                        props.put("studyId", studyId);
                        props.put("questionId", questions.get(questionIndex).id);
                        props.put("questionType", questionType);
                        props.put("questionIndex", questionIndex);
                        props.put("question", questions.get(questionIndex).question);
                        // Multiple answers become a single string, for example "A, B".
                        props.put("answer", TextUtils.join(", ", answerList));
                        props.put("answers", answersJsonArray);
                        props.put("isCompleted", isCompleted);
                        PlotlineUtils.trackEvent("Plotline Study Answered", props, studyProperties);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    // Completion is tracked only after the answered event.
                    if (isCompleted) {
                        // Track Study event
                        try {
                            JSONObject studyProperties = null;
                            StudyState studyState = Plotline.getInstance().getStudyStore().studies.get(studyId);
                            if (studyState != null) {
                                studyProperties = studyState.properties;
                            }

                            JSONObject props = new JSONObject();
                            props.put("studyId", studyId);
                            PlotlineUtils.trackEvent("Plotline Study Completed", props, studyProperties);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                }

                // The dialog is dismissed and the target opened as an ACTION_VIEW URI. The return
                // skips the thank-you screen. If starting the activity fails, control falls
                // through, and because targetQ is already the list size it ends at the thank-you
                // screen or dismissal.
                if (status != null && status.equals("REDIRECT") && target != null) {
                    try {
                        dismissSafely();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(target));
                        getContext().startActivity(intent);
                        return;
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }

                if (targetQ >= questions.size()) {
                    // The ThankYouView gets the last question index and the same listener, and it
                    // replaces the question view in place.
                    if (showThankYouScreen) {
                        ll_dialog.removeView(questionView.getView());
                        ThankYouView thankYouView = new ThankYouView(getContext(), (questions.size() - 1), thankYouScreenText, questionListener, hidePlotline, thankYouImageUrl, thankYouImageWidth);
                        // Fade transitions are only requested on API 21 and above; older devices
                        // swap views without animation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            TransitionManager.beginDelayedTransition(ll_dialog, new Fade(Fade.IN));
                        }
                        ll_dialog.addView(thankYouView);
                    } else {
                        dismissSafely();
                    }
                } else {
                    ll_dialog.removeView(questionView.getView());
                    // A fresh screen is built for targetQ, and its question's preventDismiss sets
                    // whether a tap outside or the back action may close the dialog.
                    questionView = new QuestionScreen(getContext(), targetQ, questions, questionListener, hidePlotline);
                    setCanceledOnTouchOutside(!questions.get(targetQ).preventDismiss);
                    setCancelable(!questions.get(targetQ).preventDismiss);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TransitionManager.beginDelayedTransition(ll_dialog, new Fade(Fade.IN));
                    }
                    // A null view means the question could not be rendered, so the dialog closes
                    // rather than showing an empty sheet.
                    if (questionView.getView() != null) {
                        ll_dialog.addView(questionView.getView());
                        try {
                            // Resets the scroll position so a long previous question does not
                            // leave the new one scrolled down.
                            scrollView.scrollTo(0, 0);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    } else {
                        dismissSafely();
                    }
                }
            }
        };

        // With no questions the dialog dismisses at once and never shows content.
        if (questions == null || questions.size() == 0) {
            dismissSafely();
        } else {
            this.questionView = new QuestionScreen(getContext(), 0, questions, questionListener, hidePlotline);
            if (questionView.getView() != null) {
                ll_dialog.addView(this.questionView.getView());
                setCanceledOnTouchOutside(!questions.get(0).preventDismiss);
                setCancelable(!questions.get(0).preventDismiss);
                try {
                    // Expanding the sheet and capping its width apply only when the non-legacy
                    // Material mode is used. A width of -1 means no cap. The cap is given in dp,
                    // converted to pixels and applied only in landscape.
                    if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        BottomSheetBehavior<FrameLayout> behaviour = getBehavior();
                        behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                        if ((Plotline.getInstance().getStudyLandscapeWidth() != -1) && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            int width_px = (int) (DensityUtils.dpToPx(Plotline.getInstance().getStudyLandscapeWidth()));
                            behaviour.setMaxWidth(width_px);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                dismissSafely();
            }
        }
    }

    /**
     * Collects each question's non-empty image URL, every option icon URL and the thank-you image
     * URL, in that order. thankYouImageUrl must be non-null. A JSONException stops collection but
     * returns the URLs gathered so far.
     */
    public static List<String> collectImageUrls(List<StudyTemplates> templates, String thankYouImageUrl) {
        List<String> urls = new ArrayList<>();
        try {
            for (StudyTemplates t : templates) {
                if (t.imageUrl != null) {
                    if (!t.imageUrl.isEmpty()) urls.add(t.imageUrl);
                }

                // options is read for every template, and each icon that is present and not JSON
                // null adds its url.
                for (int i = 0; i < t.options.length(); ++i) {
                    JSONObject option = t.options.getJSONObject(i);
                    if (option.has("icon") && !option.isNull("icon")) {
                        JSONObject icon = option.getJSONObject("icon");
                        urls.add(icon.getString("url"));
                    }
                }
            }
            if (!thankYouImageUrl.isEmpty()) {
                urls.add(thankYouImageUrl);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return urls;
    }

    /**
     * Returns the URL of every question whose flow screen is of type LOTTIE, in question order.
     */
    public static List<String> getLottieUrls(List<StudyTemplates> templates) {
        List<String> urls = new ArrayList<>();
        for (StudyTemplates t : templates) {
            if (t.flowScreen != null && Objects.equals(t.flowScreen.type, "LOTTIE")) {
                urls.add(t.flowScreen.url);
            }
        }
        return urls;
    }

    /**
     * Only web-view flow screens flagged preload are returned; other web-view questions are left
     * out.
     */
    public static List<FlowScreen> getWebViewQuestions(List<StudyTemplates> templates) {
        List<FlowScreen> webViewQuestions = new ArrayList<>();
        for (StudyTemplates t : templates) {
            if (t.flowScreen != null && Objects.equals(t.flowScreen.type, "WEBVIEW") && t.flowScreen.preload) {
                webViewQuestions.add(t.flowScreen);
            }
        }
        return webViewQuestions;
    }

    /**
     * Tries one primary style followed by three secondary styles. Null styles and options that
     * fail isValid are dropped, so the result has between zero and four entries.
     */
    public static List<TextStyleOption> createDefaultOptions() {
        List<TextStyleOption> options = new ArrayList<>();
        List<TextStyle> defaultStyles = Arrays.asList(
            ColorHelper.primaryStyle,
            ColorHelper.secondaryStyle,
            ColorHelper.secondaryStyle,
            ColorHelper.secondaryStyle
        );
        for (TextStyle textStyle : defaultStyles) {
            if (textStyle != null) {
                TextStyleOption option = new TextStyleOption(textStyle);
                if (option.isValid()) {
                    options.add(option);
                }
            }
        }
        return options;
    }
}
