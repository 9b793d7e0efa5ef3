/*
 * insertAll replaces rows by clientElementId. getWidget returns null when no row has that id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDao {
    @Query("SELECT * FROM widget_data")
    List<WidgetData> getAll();

    @Query("SELECT * FROM widget_data WHERE clientElementId = :clientElementId")
    WidgetData getWidget(String clientElementId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(WidgetData... widgets);

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
