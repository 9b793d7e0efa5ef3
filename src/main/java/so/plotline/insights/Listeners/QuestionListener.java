package so.plotline.insights.Listeners;

import java.util.List;

/** Told by a study screen when its question is answered (or the study is done). */
public interface QuestionListener {
    /**
     * ThankYouView calls this with type "THANK_YOU", isDone true and an empty answer list.
     */
    void onQuestionAnswered(String questionType, int questionIndex, boolean isDone, List<String> answers);
}
