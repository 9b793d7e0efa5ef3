package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One feature flag as the server evaluated it for the user. */
@Entity(tableName = "feature_flags")
public class FeatureFlagEntity {
    /**
     * When the server sends no id, the key is used instead (see FeatureFlagsTask).
     */
    @PrimaryKey
    @NonNull
    public String featureFlagId = "";
    public String key;
    public Boolean inTargetGroup;
    public String experimentType;
    public String variantId;
    public String payload;
}
