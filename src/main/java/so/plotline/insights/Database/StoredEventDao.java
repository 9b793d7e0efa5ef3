/*
 * eventId auto-increments, so both getAll and getFirst return the oldest events first. delete
 * removes exactly the rows passed, by primary key. Events inserted after a batch was read are
 * therefore not lost when that batch is deleted.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoredEventDao {
    @Query("SELECT * FROM stored_events ORDER BY eventId")
    List<StoredEvent> getAll();

    @Query("SELECT * FROM stored_events ORDER BY eventId LIMIT :limit")
    List<StoredEvent> getFirst(int limit);

    @Query("SELECT COUNT(*) FROM stored_events")
    int count();

    @Insert
    void insert(StoredEvent event);

    @Delete
    void delete(List<StoredEvent> events);

    @Query("DELETE FROM stored_events")
    void deleteAll();
}
