/*
 * insert replaces any row with the same attributeName. updateAttribute changes nothing when the
 * name has no row. getAttribute returns null when the name is missing.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {
    @Query("SELECT * FROM attributes WHERE attributeName = :attributeName")
    AttributeEntity getAttribute(String attributeName);

    @Query("SELECT * FROM attributes")
    List<AttributeEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AttributeEntity attribute);

    @Query("UPDATE attributes SET value = :value WHERE attributeName = :attributeName")
    void updateAttribute(String attributeName, String value);

    @Query("DELETE FROM attributes")
    void deleteAll();
}
