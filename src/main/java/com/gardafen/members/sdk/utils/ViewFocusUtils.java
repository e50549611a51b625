/*
 * Moves keyboard focus between form fields laid out as children of a ViewGroup, where some
 * children are wrapper layouts tagged with R.id.container_key that hold fields of their own. Each
 * entry point first searches the siblings inside the field's wrapper, then the outer group from
 * the wrapper's position, so focus leaves a wrapper only after its remaining fields are used up.
 * Fields whose params contain TDFieldOptionLocked are skipped. requestNextFocusableView can also
 * move backward and falls back to the platform's directional focus search.
 */
package com.gardafen.members.sdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public class ViewFocusUtils {
    /**
     * Moves forward only. The field must be a direct child of convertView, or of a tagged wrapper
     * that is itself a direct child; otherwise indexOfChild yields -1 and nothing gets focus.
     */
    public static void requestNextFormTextFieldContainer(ViewGroup convertView, FormTextFieldContainer ftf) {
        ViewGroup relativeLayout = (ViewGroup) ftf.getParent();
        int indexOfContainer;
        if (relativeLayout.getTag(R.id.container_key) != null) {
            indexOfContainer = relativeLayout.indexOfChild(ftf);

            // Nothing is left after the field inside its wrapper, so the search resumes from the
            // wrapper's own index in the outer group.
            if (!findNextFocusFormTextFieldContainer(indexOfContainer, relativeLayout)) {
                indexOfContainer = convertView.indexOfChild(relativeLayout);
                findNextFocusFormTextFieldContainer(indexOfContainer, convertView);
            }
            return;
        }

        indexOfContainer = convertView.indexOfChild(ftf);
        findNextFocusFormTextFieldContainer(indexOfContainer, convertView);
    }

    public static boolean requestNextFocusableView(ViewGroup viewGroup, FormTextFieldContainer view, boolean isForwardFocus) {
        ViewGroup layout = (ViewGroup) view.getParent();
        int indexOfContainer;
        // These three parent kinds count as wrappers: a field inside one is searched against its
        // siblings first, then the wrapper is searched against its siblings in viewGroup.
        if (layout.getTag(R.id.container_key) != null || layout instanceof FormCellWithCheckMultiple || layout instanceof FormDateTimePickerContainer) {
            indexOfContainer = layout.indexOfChild(view);
            if (findAndRequestFocus(indexOfContainer, layout, isForwardFocus)) {
                return true;
            }

            indexOfContainer = viewGroup.indexOfChild(layout);
            if (findAndRequestFocus(indexOfContainer, viewGroup, isForwardFocus)) {
                return true;
            }
        } else {
            indexOfContainer = viewGroup.indexOfChild(view);
            if (findAndRequestFocus(indexOfContainer, viewGroup, isForwardFocus)) {
                return true;
            }
        }

        // Try to find next focusable view using standard android focus search logic
        View nextFocusableView = focusSearch(view, isForwardFocus);
        if (nextFocusableView != null) {
            return nextFocusableView.requestFocus();
        }

        return false;
    }

    private static boolean findNextFocusFormTextFieldContainer(int indexOfContainer, ViewGroup searchingGroup) {
        // An index of -1 means the start view is not a child of searchingGroup; scanning from 0
        // would then wrongly consider every child.
        if (indexOfContainer == -1 || indexOfContainer == searchingGroup.getChildCount()) {
            return false;
        }

        for (int i = indexOfContainer + 1; i < searchingGroup.getChildCount(); i++) {
            View view = searchingGroup.getChildAt(i);
            // A tagged child must be a ViewGroup or the cast throws. Only its direct children are
            // examined, in order, and the first unlocked field wins.
            if (view.getTag(R.id.container_key) != null) {
                ViewGroup relativeLayout = (ViewGroup) view;
                for (int j = 0; j < relativeLayout.getChildCount(); j++) {
                    View v = relativeLayout.getChildAt(j);
                    if (v instanceof FormTextFieldContainer) {
                        FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) v;
                        if (!formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
                            formTextFieldContainer.forceFocus();
                            return true;
                        }
                    }
                }
            }

            // Untagged children are only tested themselves, so fields nested deeper inside them
            // are never reached.
            if (view instanceof FormTextFieldContainer) {
                FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) view;
                if (!formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
                    formTextFieldContainer.forceFocus();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tries horizontal, then vertical from view. When both find nothing, it repeats from each
     * ancestor in turn until one succeeds or the parent is no longer a ViewGroup, and then returns
     * null.
     */
    private static View focusSearch(View view, boolean forward) {
        View nextFocusableChild = view.focusSearch(forward ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
        if (nextFocusableChild == null) {
            nextFocusableChild = view.focusSearch(forward ? View.FOCUS_DOWN : View.FOCUS_UP);
        }

        ViewParent parent;
        if (nextFocusableChild == null && (parent = view.getParent()) instanceof ViewGroup) {
            nextFocusableChild = focusSearch((View) parent, forward);
        }

        return nextFocusableChild;
    }

    private static boolean findAndRequestFocus(final int indexOfRelativeLayout, ViewGroup relativeLayout, final boolean isForwardFocus) {
        if (isForwardFocus) {
            if (findAndRequestFocusForward(indexOfRelativeLayout, relativeLayout)) {
                return true;
            }
        } else {
            if (findAndRequestFocusBackward(indexOfRelativeLayout, relativeLayout)) {
                return true;
            }
        }

        return false;
    }

    private static boolean findAndRequestFocusForward(final int indexOfRelativeLayout, ViewGroup relativeLayout) {
        // Same bounds rule as the forward text-field scan, but here the match is any view that
        // accepts focus, not only text fields.
        if (indexOfRelativeLayout == -1 || indexOfRelativeLayout == relativeLayout.getChildCount()) {
            return false;
        }
        for (int i = indexOfRelativeLayout + 1; i < relativeLayout.getChildCount(); i++) {
            // search childs in relativeLayout
            View view = relativeLayout.getChildAt(i);
            if (view.getTag(R.id.container_key) != null) {
                ViewGroup childRelativeLayout = (ViewGroup) view;
                for (int j = 0; j < childRelativeLayout.getChildCount(); j++) {
                    View v = childRelativeLayout.getChildAt(j);
                    // Children of a tagged wrapper are tried before the wrapper itself, so focus
                    // lands on the first focusable field inside it.
                    if (requestFocus(v, true)) {
                        return true;
                    }
                }
            }

            // search relativeLayout childs
            if (requestFocus(view, true)) {
                return true;
            }
        }

        return false;
    }

    private static boolean findAndRequestFocusBackward(final int indexOfRelativeLayout, ViewGroup relativeLayout) {
        // Index 0 has no earlier sibling and -1 means the view was not found, so both end the
        // search.
        if (indexOfRelativeLayout <= 0) {
            return false;
        }

        View selectedView = relativeLayout.getChildAt(indexOfRelativeLayout);
        // When moving back from a field that holds the inner multiple-cell layout, focus first
        // goes into that cell if it is not already focused, so the cell is visited before any
        // earlier sibling.
        if (selectedView instanceof FormTextFieldContainer) {
            View focusView = selectedView.findViewById(R.id.gardafen_cell_multiple_relative_layout);
            if (focusView != null && !focusView.isFocused() && focusView.requestFocus(View.FOCUS_UP)) {
                return true;
            }
        }

        for (int i = indexOfRelativeLayout - 1; i >= 0; i--) {
            View view = relativeLayout.getChildAt(i);
            if (view.getTag(R.id.container_key) != null) {
                if (view instanceof ViewGroup) {
                    ViewGroup childRelativeLayout = (ViewGroup) view;
                    if (childRelativeLayout.getChildCount() > 0) {
                        // Children are walked from last to first, so backward focus lands on the
                        // wrapper's final field.
                        for (int j = childRelativeLayout.getChildCount() - 1; j >= 0; j--) {
                            View v = childRelativeLayout.getChildAt(j);
                            if (requestFocus(v, false)) {
                                return true;
                            }
                        }
                    }
                }
            }

            // search relativeLayout childs
            if (requestFocus(view, false)) {
                return true;
            }
        }

        return false;
    }

    private static boolean requestFocus(View view, boolean isForwardFocus) {

        // when FormTextFieldContainer has our custom R.id.gardafen_cell_multiple_relative_layout View then focus should be set there
        if (view instanceof FormTextFieldContainer) {
            FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) view;
            // Locked fields fall through to the plain request below.
            if (!formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
                if (isForwardFocus) {
                    View focusableCell = view.findViewById(R.id.gardafen_cell_multiple_relative_layout);
                    if (focusableCell != null && !focusableCell.isFocused() && focusableCell.requestFocus()) {
                        return true;
                    }
                }
                // Reached when moving backward, or when the inner cell is absent, already focused
                // or refuses focus. It always reports success, which stops the calling scan at
                // this field.
                formTextFieldContainer.forceFocus();
                return true;
            }
        }

        // For other views the platform result decides whether the scan continues; for example, a
        // view that cannot take focus returns false.
        return view.requestFocus(isForwardFocus ? View.FOCUS_DOWN : View.FOCUS_UP);
    }
}
