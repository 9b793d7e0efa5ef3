package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A metric event waiting to be sent in a batch. */
@Entity(tableName = "stored_events")
public class StoredEvent {
    /**
     * Auto ids grow with each insert, so ordering by eventId gives insertion order.
     */
    @PrimaryKey(autoGenerate = true)
    public int eventId;
    public String eventName;
    public String eventProperties;
    public Long timestamp;
}
