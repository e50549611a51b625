/*
 * Persists one hyperlink in the "links" table: a range and string paired with a url and color,
 * owned by a Field or a FieldOption. deepCopy puts the four values into an unsaved row under new
 * owners.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "links")
public final class Link extends Model {
    // region Column vars
    @Column(name = "range")
    public String range;

    @Column(name = "string")
    public String string;

    @Column(name = "url")
    public String url;

    @Column(name = "linkColor")
    public String linkColor;

    @Column(name = "field")
    public Field field;

    @Column(name = "fieldOption")
    public FieldOption fieldOption;

    // endregion

    // region Overrides
    @Override
    public String toString() {
        // Prints only range, string and url; linkColor and both owner references are left out.
        return "Link{" + "range='" + range + '\'' + ", string='" + string + '\'' + ", url='" + url + '\'' + '}';
    }

    // endregion

    // region Public methods
    public Link deepCopy(Field field, FieldOption fieldOption) {
        Link linkCopy = new Link();
        linkCopy.range = this.range;
        linkCopy.string = this.string;
        linkCopy.url = this.url;
        linkCopy.linkColor = this.linkColor;
        // Owners come from the arguments, so the copy can belong to a different field or option.
        linkCopy.field = field;
        linkCopy.fieldOption = fieldOption;

        return linkCopy;
    }
    // endregion
}
