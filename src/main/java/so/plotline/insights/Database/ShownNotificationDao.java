package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface ShownNotificationDao {
    /** Returns -1 when the id is already there: that notification was shown. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(ShownNotification notification);
}
