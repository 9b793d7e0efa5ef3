package so.plotline.insights;

/** A tap on a coachmark's circle: the step's NEXT effect. */
public class CoachmarkActionListener {
    public final AnchorViewReadyListener listener;

    public CoachmarkActionListener(AnchorViewReadyListener listener) {
        this.listener = listener;
    }

    public void onTargetClicked() {
        // Goes through the step's own action callback, so a tap on the circle acts like a NEXT
        // button on the step.
        listener.actionCallback.onAction(listener.step.id, "", "NEXT", "", "ANDROID", true, false);
    }
}
