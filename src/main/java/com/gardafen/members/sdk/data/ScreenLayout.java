/*
 * Stores one layout variant of a screen in "screen_layouts", identified by layoutId and a minimum
 * width. Its sections are either queried as Section rows that point here through "screenLayout" or
 * held in the in-memory sections list. deepCopy duplicates the sections under the new layout and
 * attaches it to the given screen.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    // region Column vars
    @Column(name = "min_width")
    public int minWidth;

    @Column(name = "layout_id")
    public String layoutId;

    @Column(name = "screen")
    public Screen screen;
    // endregion

    // region Non-column vars

    public List<Section> dbSections(){
        // Runs a new query on each call; the result is not stored in sections.
        return getMany(Section.class, "screenLayout");
    }
    public List<Section> sections = new ArrayList<>();

    // endregion

    // region Public methods
    public ScreenLayout deepCopy(Screen screen) {
        ScreenLayout screenLayoutCopy = new ScreenLayout();
        screenLayoutCopy.layoutId = this.layoutId;
        screenLayoutCopy.minWidth = this.minWidth;

        // Each section is copied with the new layout as owner, and the copies keep the source
        // order.
        for (Section section: this.sections) {
            Section sectionCopy = section.deepCopy(screenLayoutCopy);
            screenLayoutCopy.sections.add(sectionCopy);
        }

        screenLayoutCopy.screen = screen;
        return screenLayoutCopy;
    }
    // endregion
}
