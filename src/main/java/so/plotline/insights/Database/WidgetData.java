package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The widget steps (a JSON array) stored for one client element id. */
@Entity(tableName = "widget_data")
public class WidgetData {
    /**
     * Column names differ from the field names: clientElementId, widgetData and lastUpdated.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "clientElementId")
    public String id = "";
    @ColumnInfo(name = "widgetData")
    public String data;
    @ColumnInfo(name = "lastUpdated")
    public Long timestamp;
}
