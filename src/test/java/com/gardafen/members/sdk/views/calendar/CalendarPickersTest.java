/*
 * Shows a form through FreshStart and drives its calendar pickers. It checks that a time chosen
 * for one day is cleared when a day without slots is picked. It also checks that a listener set
 * before the choices are filled hears only the first choice.
 */
package com.gardafen.members.sdk.views.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The calendar pickers' day and time choices. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickersTest {
    @Test
    public void aDayWithoutSlotsOffersNoTime() throws Exception {
        // The slot is at 10:00 UTC tomorrow; today has none.
        MainActivity activity = FreshStart.show("{\"name\":\"S\",\"title\":\"Form\",\"osController\":{\"iOS\":\"BaseViewController\"},"
                + "\"fields\":[{\"name\":\"slots\",\"type\":\"formCalendarPickerSlots\",\"title\":\"When\",\"data\":"
                + com.gardafen.members.sdk.ui.FieldTypesTest.CALENDAR + "}]}");
        TimeSlotCalendarPicker picker = (TimeSlotCalendarPicker) activity.navigationController.getTopController().fields.get("slots");
        CalendarPickerView calendar = picker.findViewById(R.id.calendar_view);
        // The date listener is a private field, so reflection fetches it, and onDateSelected is
        // fired directly after each selectDate, as a tap would.
        java.lang.reflect.Field listener = CalendarPickerView.class.getDeclaredField("dateListener");
        listener.setAccessible(true);
        // 24 * 3600 * 1000 ms is one day, so tomorrow is now plus one day.
        Date today = new Date(), tomorrow = new Date(today.getTime() + 24 * 3600 * 1000L);
        calendar.selectDate(tomorrow);
        ((CalendarPickerView.OnDateSelectedListener) listener.get(calendar)).onDateSelected(tomorrow);
        SelectionGrid times = picker.findViewById(R.id.time_slot_grid);
        // Clicking the first time cell picks tomorrow's slot and gives the picker a value.
        times.getChildAt(0).performClick();
        assertNotNull(picker.getFieldValue());

        calendar.selectDate(today);
        ((CalendarPickerView.OnDateSelectedListener) listener.get(calendar)).onDateSelected(today);
        // Today has no slots, so switching to it must drop the picked time.
        assertNull(picker.getFieldValue());
    }

    @Test
    public void aSelectionListenerSetFirstHearsTheFirstSelection() throws Exception {
        MainActivity activity = FreshStart.show("{\"name\":\"S\",\"title\":\"Form\",\"osController\":{\"iOS\":\"BaseViewController\"},\"fields\":[]}");
        SelectionHolder holder = new SelectionHolder(activity);
        List<Integer> heard = new ArrayList<>();
        holder.setOnSelectListener((view, date) -> heard.add(holder.indexOfChild(view)));
        holder.setSelections(new String[] {"First choice", "Second choice"});
        // Exactly [0] means the first choice was reported once and the second was never reported.
        assertEquals(List.of(0), heard);
    }
}
