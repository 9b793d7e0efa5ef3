package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** How far a story was viewed: the index of its last viewed slide. */
@Entity(tableName = "storyview")
public class StoryCount {
    @PrimaryKey
    @NonNull
    public String storyId = "";
    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer viewCount;
    public Long lastUpdated;
}
