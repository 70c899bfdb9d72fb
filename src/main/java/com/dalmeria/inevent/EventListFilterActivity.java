/*
 * Lets the user narrow an event list by choosing a date range from a radio group and, optionally,
 * one specific day through a switch and a date picker dialog. The launching intent's "type" and
 * "date" extras pre-set the controls, and every way out (Apply, Reset, the toolbar home arrow and
 * the back key) goes through onBackPressed, which sends the choice back as a result. The calendar
 * holds the picked day at all times, while date copies it only while the switch is on. The type
 * field stays null until Reset sets it or onBackPressed reads the radio group.
 */
package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EventListFilterActivity extends ToolbarActivity {

    private RadioGroup radioDates;
    private SwitchCompat switchSelectDate;
    private TextView queryDate;
    /**
     * Null means no specific day is chosen; it is non-null only while the switch is on, or when a
     * date was passed in the intent.
     */
    private Date date = null;
    /**
     * Null until Reset forces ALL_EVENTS or onBackPressed reads it from the checked radio button.
     */
    private Type type = null;
    private Button buttonChangeDate, buttonReset, buttonApply;
    /**
     * Keeps the last picked day even while the switch is off, so turning the switch back on
     * restores that day.
     */
    private Calendar calendar;
    /**
     * Picked once in onCreate from the device language and reused by the date dialog's OK handler.
     */
    private SimpleDateFormat formatter;

    /**
     * Travels as the serializable "type" extra in both directions: read in onCreate and written by
     * onBackPressed.
     */
    public enum Type {
        ALL_EVENTS,
        NEXT_EVENTS,
        PAST_EVENTS,
        TODAY,
        TOMORROW
    }

    @Override
    public void onBackPressed() {

        // type is only set beforehand by the reset button
        if ( this.type == null) {
            // set type value according to selected radio button
            int id = radioDates.getCheckedRadioButtonId();
            // There is no case for -1 (nothing checked) or an unknown id, so type stays null and a
            // null "type" extra is returned.
            switch (id) {
                case R.id.radioNextEvents: this.type = Type.NEXT_EVENTS; break;
                case R.id.radioAllEvents: this.type = Type.ALL_EVENTS; break;
                case R.id.radioPastEvents: this.type = Type.PAST_EVENTS; break;
                case R.id.radioToday: this.type = Type.TODAY; break;
                case R.id.radioTomorrow: this.type = Type.TOMORROW; break;
            }
        }
        Intent data = new Intent();
        // The date goes back as epoch milliseconds, with -1 meaning no specific day; onCreate
        // reads the same sentinel on the way in.
        data.putExtra("date", date != null ? date.getTime() : -1);
        data.putExtra("type", type);
        // Result code 111 carries both extras to whichever activity started this screen for a
        // result.
        setResult(Codes.FOR_FILTER_OK, data);
        GlobalContents.slideTransitionFinish(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list_filter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Filter);
        radioDates = (RadioGroup) findViewById(R.id.radioDates);
        switchSelectDate = (SwitchCompat) findViewById(R.id.switchSelectDate);
        queryDate = (TextView) findViewById(R.id.queryDate);
        buttonChangeDate = (Button) findViewById(R.id.buttonChangeDate);
        buttonReset = (Button) findViewById(R.id.buttonReset);
        buttonApply = (Button) findViewById(R.id.buttonApply);
        calendar = new GregorianCalendar();


        // Getting data passed in the intent
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The extra is read untyped and cast, so the caller must have put a Type value under
            // "type".
            Type t = (Type) getIntent().getExtras().get("type");
            Long d = getIntent().getExtras().getLong("date");
            // -1 is the value onBackPressed writes when no day was chosen, so only other values
            // restore the calendar and turn the switch on.
            if (d != -1) {
                calendar.setTimeInMillis(d);
                switchSelectDate.setChecked(true);
                // the switch listener is not attached yet, so keep the date here
                date = calendar.getTime();
            }
            ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(false); // remove default radio button
            switch (t) {
                case ALL_EVENTS: ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(true); break;
                case NEXT_EVENTS: ((AppCompatRadioButton) findViewById(R.id.radioNextEvents)).setChecked(true); break;
                case PAST_EVENTS: ((AppCompatRadioButton) findViewById(R.id.radioPastEvents)).setChecked(true); break;
                case TODAY: ((AppCompatRadioButton) findViewById(R.id.radioToday)).setChecked(true); break;
                case TOMORROW: ((AppCompatRadioButton) findViewById(R.id.radioTomorrow)).setChecked(true); break;
                // Catches any constant not listed above and falls back to All Events.
                default: ((AppCompatRadioButton) findViewById(R.id.radioAllEvents)).setChecked(true); break;
            }
        }

        // Apply button is enabled when a new radio button is selected
        radioDates.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setApplyButtonEnabled();
            }
        });

        // Set date in correct position for displaying parameters
        if (Locale.getDefault().getLanguage().equals("pt")) {
            formatter = new SimpleDateFormat("dd 'de' MMMM - yyyy");
        } else {
            formatter = new SimpleDateFormat("MMMM dd - yyyy");
        }
        // The label always shows the calendar's day, even while the switch is off and no date is
        // being sent.
        queryDate.setText(formatter.format(calendar.getTime()));

        // Switch select date listener
        switchSelectDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on reuses the day already in the calendar instead of opening
                // the picker.
                if (isChecked) {
                    date = calendar.getTime();
                    setApplyButtonEnabled();
                    setButtonChangeDateColorEnabled();

                } else {
                    date = null;
                    // Apply only goes grey if no radio button is checked, because a checked range
                    // still counts as a choice to apply.
                    setApplyButtonDisabled();
                    setButtonChangeDateColorDisabled();
                }
            }
        });

        // Change date button listener
        buttonChangeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens only while a date is set, that is, while the switch is on.
                if (date != null) {
                    LayoutInflater inflater = EventListFilterActivity.this.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_select_date, null, false);
                    final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date);
                    // DatePicker months count from zero, the same as Calendar.MONTH, so the values
                    // pass through unchanged.
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    AlertDialog ad = new AlertDialog.Builder(EventListFilterActivity.this)
                            .setTitle(R.string.dialog_select_a_date)
                            .setView(dialogView)
                            .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only year, month and day are replaced, so the time of day
                                    // stays as it was when the calendar was created or restored.
                                    calendar.set(Calendar.YEAR, datePicker.getYear());
                                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    date = calendar.getTime();
                                    queryDate.setText(formatter.format(calendar.getTime()));
                                }
                            })
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create();
                    ad.show();
                }
            }
        });

        // Reset button listener
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting type first makes onBackPressed skip the radio group, so the result is
                // always All Events with no date.
                date = null;
                type = Type.ALL_EVENTS;
                onBackPressed();
            }
        });

        // Apply button listener
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply adds no logic of its own, because onBackPressed builds the result from the
                // current controls.
                onBackPressed();
            }
        });

    }

    /**
     * Only the text colour changes to show the state; the button stays clickable either way.
     */
    public void setApplyButtonEnabled() {
        if (buttonApply != null)
            buttonApply.setTextColor(ContextCompat.getColor(this, R.color.infoBoxGreen));
    }

    public void setApplyButtonDisabled() {
        // It reverts to the header colour only when no radio button is checked.
        if (radioDates.getCheckedRadioButtonId() == -1)
            if (buttonApply != null)
                buttonApply.setTextColor(ContextCompat.getColor(this, R.color.textHeader));
    }

    public void setButtonChangeDateColorEnabled() {
        if (buttonChangeDate != null)
            buttonChangeDate.setTextColor(ContextCompat.getColor(this, R.color.textHeader));
    }

    public void setButtonChangeDateColorDisabled() {
        if (buttonChangeDate != null)
            buttonChangeDate.setTextColor(ContextCompat.getColor(this, R.color.textDisabled));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so that a result is set. Every other item reports that
        // it was not handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
}
