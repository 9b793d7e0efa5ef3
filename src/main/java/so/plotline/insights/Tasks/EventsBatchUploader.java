package so.plotline.insights.Tasks;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Database.StoredEventDao;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;

/**
 * Batches metric events: each is kept in stored_events until sent, and the oldest stored ones, at
 * most maxBatch a request, are sent with ClickTracker.sendEvents once maxBatch of them wait or
 * every maxWaitSeconds.
 */
public class EventsBatchUploader {
    public final int maxBatch;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean sending = false;

    public EventsBatchUploader(int maxBatch, int maxWaitSeconds) {
        this.maxBatch = maxBatch;
        long wait = Math.max(1, maxWaitSeconds);
        scheduler.scheduleAtFixedRate(this::upload, wait, wait, TimeUnit.SECONDS);
    }

    public static void addEvent(MetricEvent event) {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        UserDatabase db = Plotline.getInstance().getDb();
        if (uploader == null || db == null) {
            return;
        }
        StoredEvent row = new StoredEvent();
        row.eventName = event.eventName;
        row.eventProperties = event.properties.toString();
        row.timestamp = event.timestamp;
        db.getStoredEventDao().insert(row);
        uploader.uploadIfFull(db.getStoredEventDao());
    }

    /** An upload at once while maxBatch events wait. */
    public void uploadIfFull(StoredEventDao dao) {
        if (!scheduler.isShutdown() && dao.count() >= maxBatch) {
            scheduler.execute(this::upload);
        }
    }

    public static void stopAll() {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader != null) {
            uploader.scheduler.shutdownNow();
            Plotline.getInstance().setEventsBatchUploader(null);
        }
    }

    /** The sent rows are deleted only once the server took them. */
    public void upload() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (sending || db == null) {
                return;
            }
            final StoredEventDao dao = db.getStoredEventDao();
            final List<StoredEvent> rows = dao.getFirst(maxBatch);
            if (rows.isEmpty()) {
                return;
            }
            JSONArray events = new JSONArray();
            for (StoredEvent row : rows) {
                events.put(new JSONObject()
                        .put("eventName", row.eventName)
                        .put("properties", new JSONObject(row.eventProperties))
                        .put("timestamp", row.timestamp));
            }
            sending = true;
            ClickTracker.sendEvents(events, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    dao.delete(rows);
                    sending = false;
                    // The rest go in the next requests while maxBatch of them still wait.
                    uploadIfFull(dao);
                }

                @Override
                public void onFailure() {
                    sending = false;
                }
            });
        } catch (Exception e) {
            sending = false;
            DebugHelper.logException(e);
        }
    }
}
