/*
 * insert replaces a row with the same eventName. update changes only an existing row matched by
 * eventName and does nothing when there is none.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface EventDao {
    @Query("SELECT * FROM events WHERE eventName = :eventName")
    EventEntity getEvent(String eventName);

    @Query("SELECT * FROM events")
    List<EventEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventEntity event);

    @Update
    void update(EventEntity event);

    @Query("DELETE FROM events")
    void deleteAll();
}
