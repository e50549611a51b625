/*
 * Persists a named section of a screen layout in "sections"; the field names are stored as the
 * string dbFields, while the fields list has no @Column and lives only in memory.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "sections")
public final class Section extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "fields")
    public String dbFields;

    public List<String > fields;

    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    // region Public methods
    public Section deepCopy(ScreenLayout screenLayout) {
        Section sectionCopy = new Section();
        sectionCopy.name = this.name;
        // The fields list is shared by reference with the original, and dbFields is not copied.
        sectionCopy.fields = this.fields;
        sectionCopy.screenLayout = screenLayout;

        return sectionCopy;
    }
    // endregion
}
