/*
 * Offers factory methods and two dialog fragments that let the user pick a date or a 24-hour time
 * and write the result into a TextView of the host activity, found by id. The factories copy
 * fields from a Calendar into fragment arguments along with the view id. Each fragment reads them
 * back in onCreate and builds a platform picker dialog whose content is replaced by a spinner
 * layout. The positive button reads that spinner and calls the fragment's own set callback. The
 * date path formats through MainActivity, so the host must be that activity.
 */
package com.GarmeTra.SGControl;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeUI {
    /**
     * The month is stored zero-based, as Calendar.MONTH returns it and as DatePicker expects it,
     * so March is stored as 2.
     */
    public static DatePickerDlg newDateInstance(int resId, Calendar lastAppliedDate) {
        DatePickerDlg frag = new DatePickerDlg();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        args.putInt("year", lastAppliedDate.get(Calendar.YEAR));
        args.putInt("month", lastAppliedDate.get(Calendar.MONTH));
        args.putInt("day", lastAppliedDate.get(Calendar.DAY_OF_MONTH));
        frag.setArguments(args);
        return frag;
    }

    public static TimePickerDlg newTimeInstance(int resId, Calendar lastAppliedDate) {
        TimePickerDlg frag = new TimePickerDlg();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        // HOUR_OF_DAY gives a 24-hour value, so 3 pm is stored as 15 and matches the 24-hour
        // picker.
        args.putInt("hour", lastAppliedDate.get(Calendar.HOUR_OF_DAY));
        args.putInt("min", lastAppliedDate.get(Calendar.MINUTE));
        frag.setArguments(args);
        return frag;
    }

    public static class DatePickerDlg extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Assigned in onCreateDialog and read by the button listener, so the listener works only
         * after the dialog has been built.
         */
        DatePicker picker = null;
        private int resId = 0;
        private int nyear = 0, nmonth = 0, nday = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fields stay zero, so the picker opens at year 0, month 0, day
            // 0.
            if (getArguments() != null) {
                resId = getArguments().getInt("resId");
                nyear = getArguments().getInt("year");
                nmonth = getArguments().getInt("month");
                nday = getArguments().getInt("day");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialog = inflater.inflate(R.layout.date_spinner, null);

            // The listener reads the spinner from the inflated layout, not the dialog's built-in
            // picker; clearing focus first commits a value typed into a spinner field before it is
            // read.
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            picker.clearFocus();

                            onDateSet(picker, picker.getYear(), picker.getMonth(),
                                    picker.getDayOfMonth());
                        }
                    };
            DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), this,
                    nyear, nmonth, nday);

            picker = (DatePicker) dialog.findViewById(R.id.spinnerdate);
            picker.updateDate(nyear, nmonth, nday);
            pickerDialog.setCancelable(true);
            pickerDialog.setCanceledOnTouchOutside(true);
            pickerDialog.setView(dialog);

            // This replaces the dialog's default positive button, so a confirmed date reaches
            // onDateSet through the spinner values.
            pickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btnSet), listener);

            pickerDialog.onDateChanged(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());


            return pickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The dialog's own callback passes its built-in picker, which is no longer on screen
            // once setView swapped in the spinner layout, so only the button path gets past this
            // check.
            if (!view.isShown()) return;

            // If no view with that id exists in the activity, the chosen date is dropped without
            // effect.
            TextView txtView = (TextView) getActivity().findViewById(resId);
            if (txtView != null) {
                // The result is midnight local time on the chosen day, with the month still
                // zero-based.
                Calendar cal = new GregorianCalendar(year, month, day);
                MainActivity activity = (MainActivity) getActivity();
                String localDate = activity.getAppDateFmtByLang(false).format(cal.getTime());
                txtView.setText(localDate);
            }
        }
    }

    public static class TimePickerDlg extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        TimePicker picker = null;
        int resId = 0;
        int nhour = 0, nminute = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                resId = getArguments().getInt("resId");
                nhour = getArguments().getInt("hour");
                nminute = getArguments().getInt("min");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            picker.clearFocus();
                            onTimeSet(picker, picker.getCurrentHour(),
                                    picker.getCurrentMinute());
                        }
                    };
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialog = inflater.inflate(R.layout.time_spinner, null);
            // The final true asks for a 24-hour dialog, matching the 24-hour spinner set below.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, nhour, nminute, true);
            timePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btnSet),
                    listener);

            // Like the date dialog, the spinner from the inflated layout is the picker whose
            // values the positive button forwards.
            picker = (TimePicker) dialog.findViewById(R.id.spinnertime);
            picker.setIs24HourView(true);
            picker.setCurrentHour(nhour);
            picker.setCurrentMinute(nminute);

            timePickerDialog.setCancelable(true);
            timePickerDialog.setCanceledOnTouchOutside(true);
            timePickerDialog.setView(dialog);
            timePickerDialog.onTimeChanged(picker, picker.getCurrentHour(), picker.getCurrentMinute());
            return timePickerDialog;
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            // As with dates, nothing happens if the activity has no view with this id.
            TextView txtView = (TextView) getActivity().findViewById(resId);

            if (txtView != null) {
                // The calendar uses fixed zero date fields, and the set calls apply the hour and
                // minute again; for hour 14 and minute 30 the fields read HOUR_OF_DAY 14 and
                // MINUTE 30.
                Calendar cal = new GregorianCalendar(0, 0, 0, hour, min);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);

                // Only the hour and minute vary in this timestamp; its date part is always the
                // fixed base built above.
                long tmpTS = cal.getTimeInMillis();
                String tmpStr = String.format("", tmpTS);
                txtView.setText(tmpStr);
            }
        }
    }
}
