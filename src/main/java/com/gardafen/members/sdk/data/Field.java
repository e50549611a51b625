/*
 * Defines a persisted UI field: its text, colours, padding, params and action, the screen, footer,
 * hidden-field screen or conditional that owns it, and its links, options, rules and alternative
 * layouts. In-memory lists stand beside db-prefixed columns and the getMany loaders that read
 * child rows. It also holds runtime view state such as the View, a click listener and a top
 * margin. deepCopy clones the field and its children for a new owner.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "fields")
public final class Field extends Model {
  public static final String FIELD_DATA_KEY = "field_data";

  @Column(name = "data") public byte[] dbData;
  @Column(name = "color") public String color = "";
  @Column(name = "image") public String image = "";
  @Column(name = "name") public String name = "";
  @Column(name = "osController") public String osController = "";
  public Padding padding = new Padding();
  @Column(name = "padding") public String dbPadding = "";
  /**
   * padding and params are in-memory only; their stored forms are the dbPadding and dbParams
   * strings.
   */
  public ArrayList<String> params = new ArrayList<>();
  @Column(name = "params") public String dbParams = "";
  @Column(name = "placeholder") public String placeholder = "";
  @Column(name = "text") public String text = "";
  @Column(name = "textColor") public String textColor = "";
  @Column(name = "requestKey") public String requestKey = "";
  @Column(name = "title") public String title = "";
  @Column(name = "type") public String type = "";
  @Column(name = "layout") public Layout layout;
  @Column(name = "dialog") public TDDialog dialog;
  @Column(name = "fieldLayout") public FieldLayout fieldLayout;

  @Column(name = "action") public Action action;
  public HashMap<String, Object> data = new HashMap<>();

  @Column(name = "screenFooter") public Screen screenFooter;
  @Column(name = "screenHiddenFields") public Screen screenHiddenFields;
  @Column(name = "screen") public Screen screen;

  @Column(name = "conditional") public Conditional conditional;

  /**
   * None of these runtime members are columns, so they are lost when the field is loaded from the
   * database.
   */
  public boolean addedToRoot;
  public View view;
  public List<Field> fields;
  public ClickActionListener clickActionListener;
  public int topMargin;
  @Column(name = "accessibilityLabel") public String accessibilityLabel;

  public List<Link> links = new ArrayList<>();
  /**
   * Each db loader queries child rows whose named column references this field; the matching
   * public list is filled separately.
   */
  public List<Link> dblinks() {
    return getMany(Link.class, "field");
  }

  public List<FieldOption> options = new ArrayList<>();
  public List<FieldOption> dbOptions() {
    return getMany(FieldOption.class, "field");
  }

  public List<Rule> rules = new ArrayList<>();
  public List<Rule> dbRules() {
    return getMany(Rule.class, "field");
  }

  public List<FieldLayout> fieldLayouts = new ArrayList<>();
  public List<FieldLayout> dbFieldLayouts() {
    return getMany(FieldLayout.class, "field");
  }

  @Override public String toString() {
    return "Field{" +
        "color='" + color + '\'' +
        ", image='" + image + '\'' +
        ", name='" + name + '\'' +
        ", params=" + params +
        ", placeholder='" + placeholder + '\'' +
        ", text='" + text + '\'' +
        ", textColor='" + textColor + '\'' +
        ", title='" + title + '\'' +
        ", type='" + type + '\'' +
        ", action=" + action +
        ", data=" + data +
        '}';
  }

  /**
   * A null name returns null without scanning. Otherwise the list is searched in order and the
   * first match wins, so with two fields named "email" the earlier one is returned.
   */
  public static Field getFieldByName(final List<Field> fields, final String name) {
    if (name == null) {
      return null;
    }

    for (final Field f : fields) {
      if (f.name.equals(name)) {
        return f;
      }
    }

    return null;
  }

  public void setOnActionListener(final ClickActionListener listener) {
    this.clickActionListener = listener;
  }

  public boolean isFooter() {
    return screenFooter != null;
  }

  /**
   * Builds an unsaved field whose owners all come from the arguments; fields is the sibling list
   * the copy belongs to.
   */
  public Field deepCopy(final List<Field> fields, final Screen screen, final Screen screenFooter, final Screen screenHiddenFields, final Conditional conditional) {
    final Field copy = new Field();

    copy.color = this.color;
    copy.image = this.image;
    copy.name = this.name;
    copy.osController = this.osController;
    // The Padding object is shared, not cloned.
    copy.padding = this.padding;
    copy.params = new ArrayList<>(this.params);
    copy.placeholder = this.placeholder;
    copy.text = this.text;
    copy.textColor = this.textColor;
    copy.title = this.title;
    copy.type = this.type;
    copy.requestKey = this.requestKey;

    for (final Link link : this.links) {
      // Links are owned by the field copy, with no option owner.
      copy.links.add(link.deepCopy(copy, null));
    }

    for (final FieldOption option : this.options) {
      copy.options.add(option.deepCopy(copy));
    }

    for (final Rule rule : this.rules) {
      copy.rules.add(rule.deepCopy(copy));
    }

    for (final FieldLayout fieldLayout : this.fieldLayouts) {
      copy.fieldLayouts.add(fieldLayout.deepCopy(copy));
    }

    // The action copy gets the new screen and this field copy as its owners.
    copy.action = this.action == null ? null : this.action.deepCopy(screen, copy);
    copy.screen = screen;
    copy.screenFooter = screenFooter;
    copy.screenHiddenFields = screenHiddenFields;
    copy.conditional = conditional;

    copy.accessibilityLabel = this.accessibilityLabel;
    copy.addedToRoot = this.addedToRoot;
    // The View and the click listener are the same objects as on the original, so both fields
    // point to one view.
    copy.view = this.view;
    copy.fields = fields;
    copy.clickActionListener = this.clickActionListener;
    copy.topMargin = this.topMargin;

    // The layout copy receives the field copy as its owner.
    copy.layout = this.layout == null ? null : this.layout.deepCopy(copy, null);

    // A new map, but the values are shared: mutable values put in it are seen by both fields.
    copy.data = new HashMap<>(this.data);

    return copy;
  }
}
