/*
 * getViewCounts returns rows only for ids that have one; unknown ids are simply absent. insert
 * overwrites the existing row for the same storyId.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryDao {
    @Query("SELECT * FROM storyview WHERE storyId IN (:storyIds)")
    List<StoryCount> getViewCounts(List<String> storyIds);

    @Query("SELECT * FROM storyview WHERE storyId = :storyId")
    StoryCount get(String storyId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StoryCount storyCount);

    @Query("DELETE FROM storyview")
    void deleteAll();
}
