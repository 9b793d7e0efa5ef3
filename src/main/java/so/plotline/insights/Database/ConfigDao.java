/*
 * getLatest returns the row with the highest id, or null when the table is empty.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface ConfigDao {
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    CachedConfig getLatest();

    @Insert
    void insert(CachedConfig config);

    @Query("DELETE FROM init_data")
    void deleteAll();
}
