/*
 * Shows a date picker and a 24-hour time picker, seeded from the launching intent's "dateTime"
 * extra, and returns the chosen moment to the caller. onCreate binds the views, attaches the
 * button listeners, then runs initState. On a fresh start, initState parses the extra and
 * schedules a delayed picker update through setPickerTime. OK formats the pickers as "dd/MM/yyyy
 * HH:mm" and compares that with the current time. Anything 20 minutes ahead or less, including
 * past times, is returned as a localized "immediate" word instead of the date string.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.util.TaxionUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity DateTimePicker
 * 
 */
public class ActDateTimePicker extends Activity {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button todayButton;
	private Button cancelButton;
	private Button okButton;
	private String dateTime;

	/**
	 * FindViewById
	 * 
	 */
	private void findViews() {
		try {
			datePicker = (DatePicker) findViewById(R.id.dpDate);
			timePicker = (TimePicker) findViewById(R.id.tpTime);
			todayButton = (Button) findViewById(R.id.btnToday);
			cancelButton = (Button) findViewById(R.id.btnCancel);
			okButton = (Button) findViewById(R.id.btnOk);
		} catch (Exception e) {
		}
	}

	/**
	 * Set initial activity state
	 * 
	 */
	private void initState(Bundle state) {
		// The extra is read only on a fresh start, so a recreated activity is not reset to the
		// intent's value.
		if (state == null) {
			readIntentDateTime();
		}
		set24HourView();
	}

	/**
	 * Set pickers from calendar after a short delay
	 * 
	 */
	private void setPickerTime(final Calendar calendar) {
		// The Timer fires once after 200 ms on a background thread and then cancels itself, ending
		// that thread. The picker changes are posted to each view, so they run on the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				datePicker.post(new Runnable() {
					public void run() {
						datePicker.updateDate(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
					}
				});
				timePicker.post(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						timePicker.setCurrentHour(calendar
								.get(Calendar.HOUR_OF_DAY));
						timePicker.setCurrentMinute(calendar
								.get(Calendar.MINUTE));
					}
				});
			}
		}, 200);
	}

	/**
	 * Return to previous activity
	 * 
	 */
	private void finishWithResult(boolean toReturn) {
		if (toReturn) {
			// The picker text is parsed back with the same pattern it was built with. diff is in
			// seconds and min in whole minutes, truncated by integer division.
			Date dateFormat = TaxionUtils.parseDate(formatDateTime(),
					"dd/MM/yyyy HH:mm");
			long scheduledTimestamp = dateFormat.getTime();
			long currentTimestamp = System.currentTimeMillis();
			long diff = (scheduledTimestamp - currentTimestamp) / 1000;

			Intent returnIntent = new Intent();
			Bundle returnParams = new Bundle();
			long min = diff / 60;

			// A time 25 minutes ahead gives diff about 1500 and min 25, so the date string is
			// returned. A time 20 minutes 59 seconds ahead gives min 20, and a past time gives a
			// negative min; both take the immediate branch.
			if (min > 20) {
				returnParams.putString("dateTime",
						formatDateTime());
			} else {
				String immediate;

				// English and Spanish get their own word and every other language gets the
				// Portuguese one. readIntentDateTime accepts all three when the value comes back.
				switch (App.getSettings().getDevice().getLanguage()) {
				case en:
					immediate = "IMMEDIATE";
					break;
				case es:
					immediate = "INMEDIATO";
					break;
				default:
					immediate = "IMEDIATO";
				}
				
				
				returnParams.putString("dateTime", immediate);
			}

			returnIntent.putExtras(returnParams);
			setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

	}

	/**
	 * Enable activity listeners
	 * 
	 */
	private void setListeners() {
		try {
			todayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Today reuses the delayed update path, with a Calendar set to the current
					// moment.
					setPickerTime(Calendar.getInstance());
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(false);
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(true);
				}
			});
		} catch (Exception e) {
			System.out.println("");
		}
	}

	/**
	 * Read date to init with
	 * 
	 */
	private void readIntentDateTime() {
		// The launching intent must carry a "dateTime" extra. Any of the three immediate words
		// leaves the calendar at now; any other value must match "dd/MM/yyyy HH:mm".
		Bundle bundle = getIntent().getExtras();
		dateTime = bundle.getString("dateTime");
		Calendar cal = Calendar.getInstance();
		if (!dateTime.equals("IMEDIATO")
				&& !dateTime.equals("IMMEDIATE")
				&& !dateTime.equals("INMEDIATO")) {
			cal.setTime(TaxionUtils.parseDate(dateTime,
					"dd/MM/yyyy HH:mm"));
		}
		setPickerTime(cal);
	}

	/**
	 * Enable time 24 hours
	 * 
	 */
	private void set24HourView() {
		// The 24-hour view keeps getCurrentHour in the 0 to 23 range that the HH pattern expects.
		timePicker.setIs24HourView(true);
	}

	/**
	 * Get formated datetime of picker
	 * 
	 */
	@SuppressWarnings("deprecation")
	private String formatDateTime() {
		DecimalFormat decimalFormat = new DecimalFormat("00");

		// Clearing focus first lets a value still being typed into the time picker be committed
		// before it is read.
		timePicker.clearFocus();
		
		// The month is zero-based, hence the +1. The "00" format pads single digits, so day 5,
		// month index 2, 9:07 becomes "05/03/yyyy 09:07" with the year unpadded.
		String mountDay = decimalFormat.format(datePicker.getDayOfMonth())
				+ "/"
				+ decimalFormat.format(datePicker.getMonth() + 1)
				+ "/"
				+ String.valueOf(datePicker.getYear())
				+ " "
				+ decimalFormat.format(timePicker.getCurrentHour())
				+ ":"
				+ decimalFormat.format(timePicker.getCurrentMinute());
		return mountDay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TaxionUtils.setFullscreen(this);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_sus_date_time_picker);

		// The views must be found after setContentView and before listeners or state use them.
		findViews();
		setListeners();
		initState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
