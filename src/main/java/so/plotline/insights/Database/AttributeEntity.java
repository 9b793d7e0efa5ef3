package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One user attribute, its value kept as a string. */
@Entity(tableName = "attributes")
public class AttributeEntity {
    /**
     * The name is the key, so each attribute has exactly one row.
     */
    @PrimaryKey
    @NonNull
    public String attributeName = "";
    public String value;
}
