/*
 * Persists one selectable option of a field: its name, text, value, score, description and
 * selected flag, with the links attached to it. deepCopy clones it for a new field.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "field_options")
public final class FieldOption extends Model {
  @Column(name = "name") public String name = "";
  /**
   * Fields such as selected and score default to false and 0 when not set.
   */
  @Column(name = "selected") public boolean selected;
  @Column(name = "text") public String text = "";
  @Column(name = "value") public String value = "";
  @Column(name = "score") public int score;
  @Column(name = "description") public String description = "";
  @Column(name = "accessibilityLabel") public String accessibilityLabel;

  public List<Link> links = new ArrayList<>();
  public List<Link> dbLinks() {
    return getMany(Link.class, "fieldOption");
  }

  @Column(name = "field") public Field field;
  public View view;

  /**
   * Builds an unsaved option owned by the field passed in.
   */
  public FieldOption deepCopy(final Field field) {
    final FieldOption copy = new FieldOption();

    copy.name = this.name;
    copy.selected = this.selected;
    copy.text = this.text;
    copy.value = this.value;
    copy.score = this.score;
    copy.description = this.description;
    copy.accessibilityLabel = this.accessibilityLabel;

    for (final Link link : this.links) {
      // Links are owned by the option copy, not by a field, so the field argument is null.
      copy.links.add(link.deepCopy(null, copy));
    }

    copy.field = field;
    // The View is the same object as on the original.
    copy.view = this.view;

    return copy;
  }

  /**
   * Leaves out description and accessibilityLabel.
   */
  @Override public String toString() {
    return "{" +
        "name='" + name + '\'' +
        ", selected=" + selected +
        ", text='" + text + '\'' +
        ", value='" + value + '\'' +
        ", score=" + score +
        '}';
  }
}
