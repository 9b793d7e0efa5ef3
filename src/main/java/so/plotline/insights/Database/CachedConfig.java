package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The last fetched config, with its max age and fetch time in milliseconds. */
@Entity(tableName = "init_data")
public class CachedConfig {
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * Field names differ from the column names; queries must use initData, ttl and lastInitTime.
     */
    @ColumnInfo(name = "initData")
    public String configJson;
    @ColumnInfo(name = "ttl")
    public Long maxAge;
    @ColumnInfo(name = "lastInitTime")
    public Long fetchedAt;
}
