/*
 * Stores one element's visual style and placement as a row of the "layouts" table through
 * ActiveAndroid, linked to its owning Field or TDDialog. Font, color, border, parent alignment and
 * edge anchors are plain columns. Width, height, belowMultiple and imagePadding each exist twice:
 * a persisted String column with a db prefix, and a typed field without @Column that ActiveAndroid
 * ignores. deepCopy builds an unsaved duplicate pointing at a new owner, carrying the typed forms
 * rather than the db strings.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.views.Padding;

import java.util.List;

@Table(name = "layouts")
public final class Layout extends Model {

    @Column(name = "font")
    public Font font;

    @Column(name = "font_size")
    public Float fontSize;

    @Column(name = "font_size_max")
    public Float fontSizeMax;

    @Column(name = "line_height")
    public Float lineHeight;

    @Column(name = "text_align")
    public TextAlign textAlign;

    @Column(name = "background_color")
    public String backgroundColor;

    @Column(name = "background_style")
    public BackgroundStyle backgroundStyle;

    @Column(name = "elevation")
    public Float elevation;

    @Column(name = "wireframe")
    public String wireframe;

    @Column(name = "corner_radius")
    public Float cornerRadius;

    @Column(name = "border_thickness")
    public Float borderThickness;

    /**
     * Border color is kept as an Integer while backgroundColor is a String, so the two colors are
     * not held in the same form.
     */
    @Column(name = "border_color")
    public Integer borderColor;

    @Column(name = "align_x_parent")
    public AlignXParent alignXParent;

    @Column(name = "align_y_parent")
    public AlignYParent alignYParent;

    /**
     * Anchor values are free strings stored verbatim, and deepCopy passes each of them, nulls
     * included, straight to the copy.
     */
    @Column(name = "anchor_x_to")
    public String anchorXTo;

    @Column(name = "anchor_x_align")
    public AnchorXAlign anchorXAlign;

    @Column(name = "anchor_y_to")
    public String anchorYTo;

    @Column(name = "anchor_y_align")
    public AnchorYAlign anchorYAlign;

    @Column(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @Column(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @Column(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @Column(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @Column(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @Column(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @Column(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @Column(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    @Column(name = "image_padding")
    public String dbImagePadding;

    @Column(name = "width")
    public String dbWidth;

    public Size width;

    @Column(name = "height")
    public String dbHeight;

    public Size height;

    @Column(name = "below_multiple")
    public String dbBelowMultiple;

    /**
     * Not persisted; dbBelowMultiple is the stored form.
     */
    public List<String> belowMultiple;

    /**
     * Foreign key to the owning Field; deepCopy sets it, and dialog, from its arguments instead of
     * copying them.
     */
    @Column(name = "field")
    public Field field;

    @Column(name = "dialog")
    public TDDialog dialog;

    // region Non-column vars

    public Padding imagePadding;

    /**
     * Unlike imagePadding, innerPadding has no db string column at all, so it exists only in
     * memory.
     */
    public Padding innerPadding;

    // endregion

    @Column(name = "visible")
    public boolean visible = true;

    // region Public methods
    public Layout deepCopy(Field field, TDDialog dialog) {
        // The copy is a new Model with no row yet, so it has no id until it is saved.
        Layout copy = new Layout();
        copy.font = this.font;
        copy.fontSize = this.fontSize;
        copy.fontSizeMax = this.fontSizeMax;
        copy.lineHeight = this.lineHeight;
        copy.textAlign = this.textAlign;
        copy.backgroundColor = this.backgroundColor;
        copy.backgroundStyle = this.backgroundStyle;
        copy.elevation = this.elevation;
        copy.wireframe = this.wireframe;
        copy.cornerRadius = this.cornerRadius;
        copy.borderThickness = this.borderThickness;
        copy.borderColor = this.borderColor;
        copy.alignXParent = this.alignXParent;
        copy.alignYParent = this.alignYParent;
        copy.anchorXTo = this.anchorXTo;
        copy.anchorXAlign = this.anchorXAlign;
        copy.anchorYTo = this.anchorYTo;
        copy.anchorYAlign = this.anchorYAlign;
        copy.anchorLeftToLeft = this.anchorLeftToLeft;
        copy.anchorLeftToRight = this.anchorLeftToRight;
        copy.anchorRightToRight = this.anchorRightToRight;
        copy.anchorRightToLeft = this.anchorRightToLeft;
        copy.anchorTopToTop = this.anchorTopToTop;
        copy.anchorTopToBottom = this.anchorTopToBottom;
        copy.anchorBottomToBottom = this.anchorBottomToBottom;
        copy.anchorBottomToTop = this.anchorBottomToTop;
        // Padding, Size and the belowMultiple list are assigned by reference, so the copy shares
        // these objects with the original; changing one's list changes the other's.
        copy.imagePadding = this.imagePadding;
        copy.innerPadding = this.innerPadding;
        copy.visible = this.visible;
        copy.width = this.width;
        copy.height = this.height;
        copy.belowMultiple = this.belowMultiple;
        // Owner links come from the arguments, either of which may be null, so the copy can belong
        // to a different Field or dialog than the source.
        copy.field = field;
        copy.dialog = dialog;
        return copy;
    }
    // endregion
}
