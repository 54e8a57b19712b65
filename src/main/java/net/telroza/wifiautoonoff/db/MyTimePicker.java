package net.telroza.wifiautoonoff.db;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker dialog for the off/on times of a schedule and for the timer duration. The picked
 * time goes to the listener.
 */
public class MyTimePicker extends TimePickerDialog {

    public MyTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
