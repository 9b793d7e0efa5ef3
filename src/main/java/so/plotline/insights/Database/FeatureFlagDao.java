/*
 * insertAll replaces rows by featureFlagId. FeatureFlagsTask clears the table first, so it mirrors
 * the last config.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FeatureFlagDao {
    @Query("SELECT * FROM feature_flags")
    List<FeatureFlagEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FeatureFlagEntity> flags);

    @Query("DELETE FROM feature_flags")
    void deleteAll();
}
