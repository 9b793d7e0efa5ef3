package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** How many times a story was opened (kept in the last_viewed_slide_index column). */
@Entity(tableName = "storyview")
public class StoryCount {
    @PrimaryKey
    @NonNull
    public String storyId = "";
    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer viewCount;
    public Long lastUpdated;
}
