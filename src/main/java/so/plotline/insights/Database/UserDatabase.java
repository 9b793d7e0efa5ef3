/*
 * Holds eight entity tables at version 8. Changing any entity's columns needs a version bump and a
 * matching migration where the database is built. Room supplies the implementation of each DAO
 * getter. exportSchema false means no schema file is written.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** The SDK's Room database; Plotline.initializeDb builds it and migrates older versions. */
@Database(entities = {EventEntity.class, AttributeEntity.class, WidgetData.class, CachedConfig.class,
        StoryCount.class, StoredEvent.class, FeatureFlagEntity.class, ShownNotification.class},
        version = 8, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    public abstract EventDao getEventDao();

    public abstract AttributeDao getAttributeDao();

    public abstract WidgetDao getWidgetDao();

    public abstract ConfigDao getConfigDao();

    public abstract StoryDao getStoryDao();

    public abstract StoredEventDao getStoredEventDao();

    public abstract FeatureFlagDao getFeatureFlagDao();

    public abstract ShownNotificationDao shownNotificationDao();
}
