/*
 * Persists a rule that names a field, a type and a value, along with the fields under it and the
 * screen it belongs to.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "conditionals")
public final class Conditional extends Model {
  @Column(name = "fieldName") public String fieldName;
  @Column(name = "type") public String type;
  @Column(name = "value") public String value;

  public List<Field> fields = new ArrayList<>();
  @Column(name = "screen") public Screen screen;

  /**
   * Loads the Field rows whose conditional column points at this row, unlike the in-memory fields
   * list.
   */
  public List<Field> dbFields() {
    return getMany(Field.class, "conditional");
  }

  public Conditional deepCopy(final Screen screen) {
    final Conditional copy = new Conditional();

    copy.fieldName = this.fieldName;
    copy.type = this.type;
    copy.value = this.value;
    for (final Field f : this.fields) {
      // Each field is copied with the copy's list as its sibling list, the new screen, no footer
      // or hidden-field screen, and the new conditional as its owner.
      copy.fields.add(f.deepCopy(copy.fields, screen, null, null, copy));
    }
    copy.screen = screen;

    return copy;
  }
}
