package so.plotline.insights.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Modal.ModalController;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;

/**
 * Every interval, evaluates the journeys' campaigns not yet shown against the user's attributes
 * and event counts, and hands the eligible ones to the modal.
 */
public class DecisionTask {
    public static final List<DecisionTask> running = new CopyOnWriteArrayList<>();

    public final ScheduledExecutorService scheduler;

    public DecisionTask(int intervalSeconds) {
        int interval = Math.max(1, intervalSeconds);
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "plotline-decision");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::evaluate, interval, interval, TimeUnit.SECONDS);
        running.add(this);
    }

    public void evaluate() {
        try {
            Plotline plotline = Plotline.getInstance();
            if (Boolean.TRUE.equals(plotline.getShouldDisablePlotline()) || ModalController.current != null || plotline.getStudyShown()) {
                return;
            }
            // The user's events go in as properties, each event name with its count.
            JSONObject eventCounts = new JSONObject();
            if (plotline.getDb() != null) {
                for (EventEntity event : plotline.getDb().getEventDao().getAll()) {
                    eventCounts.put(event.eventName, event.count);
                }
            }
            List<Campaign> eligible = new ArrayList<>();
            for (Campaign campaign : plotline.getJourneyStore().campaigns) {
                if (!plotline.getJourneyStore().shownIds.contains(campaign.id)
                        && PlotlineUtils.evaluateConditions(campaign.conditions, campaign.conditionParams, eventCounts, null)) {
                    eligible.add(campaign);
                }
            }
            if (!eligible.isEmpty()) {
                PlotlineUtils.recordLoadStarts(eligible);
                PlotlineUtils.showEligibleModal(eligible);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void stopAll() {
        for (DecisionTask task : running) {
            task.scheduler.shutdownNow();
        }
        running.clear();
        // A later init starts a new task.
        Plotline.getInstance().setDecisionScheduler(null);
    }
}
