package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The highest slide index of a story that was shown (the last_viewed_slide_index column). */
@Entity(tableName = "storyview")
public class StoryCount {
    @PrimaryKey
    @NonNull
    public String storyId = "";
    /**
     * The field name differs from the column name; queries must use last_viewed_slide_index.
     */
    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer viewCount;
    public Long lastUpdated;
}
