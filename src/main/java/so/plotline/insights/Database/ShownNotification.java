package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A push notification already shown, so that it is not shown twice. */
@Entity(tableName = "shown_notifications")
public class ShownNotification {
    /**
     * The id is the key, so a second insert of the same notification keeps the first row and its
     * time.
     */
    @PrimaryKey
    @NonNull
    public String notificationId;
    public long shownAtMs;
    public String provider;

    public ShownNotification(@NonNull String notificationId, long shownAtMs, String provider) {
        this.notificationId = notificationId;
        this.shownAtMs = shownAtMs;
        this.provider = provider;
    }
}
