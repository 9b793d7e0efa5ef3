package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One tracked event name with its count, first and last use, recent timestamps and properties. */
@Entity(tableName = "events")
public class EventEntity {
    @PrimaryKey
    @NonNull
    public String eventName = "";
    public int count;
    public long firstUsed;
    public long lastUsed;
    /**
     * Both hold serialized text that is parsed by whoever reads it.
     */
    public String timestamps;
    public String properties;
}
