/*
 * Lets the user change one schedule entry's start time through a time picker. The dialog opens at
 * the "HH:MM" time and entry index from its arguments. On confirmation the new time is
 * zero-padded, backupCron is called, the entry's first four characters are overwritten, and the
 * screen is redrawn and marked unsaved.
 */
package za.co.dalveria.chcontrol.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.SchdDevice;

public class TimePickerFragment extends DialogFragment implements  TimePickerDialog.OnTimeSetListener {
    int hrs;
    int mins;
    int pos;
    SchdDevice callingActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker starts at the "HH:MM" time passed in the arguments
        String[] timeArr = getArguments().getString("time").split(":");
        hrs = Integer.parseInt(timeArr[0]);
        mins = Integer.parseInt(timeArr[1]);
        pos = getArguments().getInt("pos");
        return new TimePickerDialog(getActivity(), this, hrs, mins, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String hr = "";
        String min = "";
        // Pads each part to two digits, so hour 7 and minute 5 give "0705".
        if(hourOfDay<10) hr = "0"+hourOfDay;
        else hr = String.valueOf(hourOfDay);
        if(minute<10) min = "0"+minute;
        else min = String.valueOf(minute);
        // The hosting activity must be a SchdDevice, or this cast throws ClassCastException.
        callingActivity = (SchdDevice)getActivity();
        callingActivity.backupCron();
        Device d = callingActivity.getDevice();
        String cron = d.getCron(pos);
        // Replace the leading HHMM of the schedule entry, keep the rest
        cron = hr+min+cron.substring(4);
        callingActivity.putCron(pos, cron);
        callingActivity.drawSchedules();
        callingActivity.unsavedChanges();
    }
}
