/*
 * Persists one alternative layout for a field: a layout id, a minimum width and the fields it
 * contains. deepCopy clones it together with those container fields.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "field_layouts")
public final class FieldLayout extends Model {
  @Column(name = "layout_id") public String layoutId;
  @Column(name = "min_width") public int minWidth;
  @Column(name = "field") public Field field;
  public List<Field> containerFields = new ArrayList<>();

  public List<Field> dbContainerFields() {
    return getMany(Field.class, "fieldLayout");
  }

  public FieldLayout deepCopy(final Field field) {
    final FieldLayout copy = new FieldLayout();

    copy.layoutId = this.layoutId;
    copy.minWidth = this.minWidth;
    // Container fields are copied with no screen, footer, hidden-field screen or conditional.
    // Their fieldLayout is then pointed at the copy, which Field.deepCopy does not set.
    for (final Field f : this.containerFields) {
      final Field contFcopy = f.deepCopy(copy.containerFields, null, null, null, null);
      contFcopy.fieldLayout = copy;
      copy.containerFields.add(contFcopy);
    }
    copy.field = field;

    return copy;
  }
}
