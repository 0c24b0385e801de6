/*
 * Lets the user mark restrictions from a list, pick a vehicle year and set a rating, then hands
 * all three back to the calling activity. The list comes from the session settings. Codes from the
 * intent, a semicolon-separated string, become checked flags before RestrictionAdapter is built
 * over that list. On leaving by the back button or back key, finishWithResult reads the flags back
 * through the adapter and packs codes, a starred description list, the year and the rating into
 * the result. bindViews must run before restoreState, because restoreState writes into the bound
 * views.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.LanguageAdapter;
import br.com.telletec.taxion.adapter.RestrictionAdapter;
import br.com.telletec.taxion.model.Restriction;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.Date;

public class ActRestriction extends Activity {

	private final String tag = ActRestriction.class.getSimpleName();

	private ImageButton btnBack;

	private ArrayList<Restriction> restrictions;
	private RestrictionAdapter adapter;
	private ListView listRestrictions;

	private TextView txtYear;
	private RatingBar ratingDriver;

	/**
	 * Semicolon-separated restriction codes, for example "3;7", taken from the intent or from
	 * saved state and emptied once they have been turned into checked flags.
	 */
	private String restrictionCodes;

	/**
	 * Needs txtYear and ratingDriver already bound. A year of 0 or less leaves the year view with
	 * its layout text. The rating is passed as an int, so only whole stars arrive.
	 */
	private void loadFromIntent() {
		Intent carrier = getIntent();

		restrictionCodes = carrier.getExtras().getString("restricoes");
		if (carrier.getExtras().getInt("year") > 0) txtYear.setText(String.valueOf(carrier.getExtras().getInt("year")));
		ratingDriver.setRating(carrier.getExtras().getInt("evaluation"));

		restrictions = App.getSession().getSettings().getRestrictions();
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			loadFromIntent();
		} else {
			// The session is restored first because markSelectedRestrictions reads the
			// vehicle-year setting from it.
			App.setSession((Session) savedInstanceState.getSerializable("appStatus"));
			restrictions = (ArrayList<Restriction>) savedInstanceState.getSerializable("rest");
			restrictionCodes = savedInstanceState.getString("restricoes");
		}

		// Runs on both paths, so codes from the intent become selected flags before the adapter
		// is built. The codes are then cleared, so saved state keeps only the list's own flags.
		markSelectedRestrictions();
		restrictionCodes = "";

		setupAdapter();
	}

	/**
	 * Also reveals the vehicle-year row when the settings carry a minimum year above 0. With codes
	 * "3;7", every restriction whose code is 3 or 7 is checked. The inner break stops at the first
	 * match. Flags are only ever set, never cleared, so an item whose code is absent keeps
	 * whatever flag it already had. A code that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	private void markSelectedRestrictions() {
		if (App.getSession().getSettings().getMinVehicleYear() > 0) findViewById(R.id.lytVehicle).setVisibility(View.VISIBLE);

		if (!restrictionCodes.equals("")) {
			String[] codes = restrictionCodes.toString().split(";");

			for (int i = 0; i < restrictions.size(); i++) {
				for (int j = 0; j < codes.length; j++) {
					if (restrictions.get(i).getCode() == Integer.parseInt(codes[j])) {
						restrictions.get(i).setChecked(true);
						break;
					}
				}
			}
		}
	}

	// Collect the page buttons and other controls that will be needed later
	private void bindViews() {
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);

			listRestrictions = (ListView) findViewById(R.id.lvRestriction);

			txtYear = (TextView) findViewById(R.id.txtYearVehicle);

			ratingDriver = (RatingBar) findViewById(R.id.rtbDriverEvaluation);
		} catch (Exception ignored) {
		}
	}

	// Defines what should happen when the user interacts with the form
	private void setupListeners() {
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishWithResult();
				}
			});

			listRestrictions.setTextFilterEnabled(true);
			listRestrictions.setCacheColorHint(0);
			// Row clicks get an empty handler here.
			listRestrictions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				}
			});

			// The year is chosen from a picker dialog instead of being typed.
			txtYear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showYearPicker();
				}
			});

		} catch (Exception ignored) {
		}
	}

	// Sets up an interface to navigate a list of items
	private void setupAdapter() {
		try {
			// The adapter wraps the restrictions list itself, and finishWithResult later reads the
			// checked flags back through adapter.getItem.
			adapter = new RestrictionAdapter(getApplicationContext(), restrictions);
			listRestrictions.setAdapter(adapter);
		} catch (Exception ex) {
			Log.e(tag, "loadDataFavorite: " + ex.getMessage());
		}
	}

	// Builds the return intent and finishes the activity
	private void finishWithResult() {
		Intent carrier = new Intent();
		Bundle extras = new Bundle();

		StringBuilder code = new StringBuilder();
		StringBuilder descr = new StringBuilder();

		Restriction item;

		// Each checked item adds ";code" and "*name\n". Checked items 3 "A" and 7 "B" give ";3;7"
		// and "*A\n*B\n", and substring(1) below drops the leading separator to give "3;7".
		for (int i = 0; i < adapter.getCount(); i++) {
			item = (Restriction) adapter.getItem(i);
			if (item.isChecked()) {
				code.append(";" + item.getCode());
				descr.append("*" + item.getName() + "\n");
			}
		}

		String restricao = "";

		// With nothing checked, both "restricoes" and "detalhes" come back as empty strings.
		if (!code.toString().equals("")) {
			extras.putString("restricoes", code.toString().substring(1)); // removepontovirgula
			restricao = descr.toString();
		} else {
			extras.putString("restricoes", "");
		}

		extras.putString("detalhes", restricao);
		// Any non-numeric text in the year view, such as the "all" label from the picker, is
		// returned as year 0.
		extras.putInt("year", TaxionUtils.isNumeric(txtYear.getText().toString()) ? Integer.parseInt(txtYear.getText()
				.toString()) : 0);
		// The float rating is cast to int, so 3.5 comes back as 3.
		extras.putInt("evaluation", (int) ratingDriver.getRating());

		carrier.putExtras(extras);
		setResult(Activity.RESULT_OK, carrier);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@SuppressLint("DefaultLocale")
	private void showYearPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// This local LanguageAdapter shadows the RestrictionAdapter field for the rest of the
		// method.
		final LanguageAdapter adapter;

		ArrayList<String> options = new ArrayList<String>();

		// A minimum year of 0 in the settings means the list starts from 2000. The upper bound is
		// the current year, read from the formatted date.
		int yearFrom = App.getSession().getSettings().getMinVehicleYear() == 0 ? 2000 : App.getSession().getSettings().getMinVehicleYear();
		int yearTo = Integer.parseInt(TaxionUtils.formatDate(new Date(), "yyyy"));

		// ano atual no topo
		options.add(getString(R.string.lbl_all));
		// Years are added newest first after the "all" label. With minimum Y and current year C,
		// the list is all, C, C-1, ..., Y. If Y is greater than C, only the label is offered.
		while (yearTo >= yearFrom)
			options.add(String.valueOf(yearTo--));

		adapter = new LanguageAdapter(this, options.toArray(new String[options.size()]));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen entry's text is written as is, so choosing the label puts non-numeric
				// text in the view.
				txtYear.setText((String) adapter.getItem(which));
			}
		});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_restriction);

		// Views are bound before listeners are set and before restoreState fills them.
		bindViews();

		setupListeners();

		restoreState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Atende ao botao voltar
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key returns the current selection with RESULT_OK, the same as the back
			// button, rather than cancelling.
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The session and the list with its checked flags are saved. restrictionCodes is saved
		// too, but it is already empty after restoreState.
		outState.putSerializable("appStatus", App.getSession());
		outState.putSerializable("rest", restrictions);
		outState.putString("restricoes", restrictionCodes);
	}
}
