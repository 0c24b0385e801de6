/*
 * Offers up to four discount choices for a payment method and returns the chosen one. The Category
 * from the intent supplies discount percentages as strings through getTags, and detail texts at
 * the same indexes through getAliases. populateOptions styles one button per index and stores the
 * parsed percentage as that button's tag. Tapping a button returns the Category and that
 * percentage as "setOff" with RESULT_OK, while the back key returns RESULT_CANCELED. On recreation
 * the Category comes from saved state, and the saved session replaces the current one only when it
 * is newer.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Category;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

public class ActSetOff extends Activity {

	private RelativeLayout btnOption0, btnOption1, btnOption2, btnOption3;

	private TextView txtDetail0, txtDetail1, txtDetail2, txtDetail3;

	private Category paymentMethod;

	/**
	 * Percentage read from the tapped button's tag. It stays 0 until a button is tapped.
	 */
	private int selectedDiscount = 0;

	private void bindViews() {
		try {
			btnOption0 = (RelativeLayout) findViewById(R.id.btnSetOff0);
			btnOption1 = (RelativeLayout) findViewById(R.id.btnSetOff1);
			btnOption2 = (RelativeLayout) findViewById(R.id.btnSetOff2);
			btnOption3 = (RelativeLayout) findViewById(R.id.btnSetOff3);

			txtDetail0 = (TextView) findViewById(R.id.txtDetails0);
			txtDetail1 = (TextView) findViewById(R.id.txtDetails1);
			txtDetail2 = (TextView) findViewById(R.id.txtDetails2);
			txtDetail3 = (TextView) findViewById(R.id.txtDetails3);
		} catch (Exception ignored) {
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		try {
			if (savedInstanceState == null) {
				readIntent();
			} else {
				// Read from the bundle under "appStatus", but only used below if it is newer than
				// the live session.
				Session sessao = (Session) savedInstanceState.getSerializable("appStatus");
				
				paymentMethod = (Category) savedInstanceState.getSerializable("formaPGTONew");
	
				// The saved session wins when no session is loaded or when its timestamp is
				// greater. An older or equal saved session leaves the current one in place.
				if (App.getSession() == null || sessao.getTimestamp() > App.getSession().getTimestamp()) {
					App.setSession(sessao);
				}
			}

			// Runs on both paths. Any exception from it, such as a tag that is not an integer, is
			// caught and logged below, leaving the buttons after the failing one unconfigured.
			populateOptions();

		} catch (Exception ex) {
			Log.e(ActSetOff.class.getSimpleName(), "restoreActivity: " + ex.getMessage());
		}
	}

	private void finishWithSelection(boolean finish) {
		if (finish) {

			Intent carrier = new Intent();
			Bundle extras = new Bundle();

			// The Category is returned unchanged, with the chosen percentage alongside it as
			// "setOff".
			extras.putSerializable("formaPGTONew", paymentMethod);
			extras.putInt("setOff", selectedDiscount);

			carrier.putExtras(extras);

			setResult(RESULT_OK, carrier);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	// Defines what should happen when the user interacts with the form
	private void setupListeners() {
		try {
			btnOption0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag was set by populateOptions to the parsed percentage for this
					// button's index.
					selectedDiscount = (Integer) btnOption0.getTag();
					finishWithSelection(true);
				}
			});
			btnOption1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedDiscount = (Integer) btnOption1.getTag();
					finishWithSelection(true);
				}
			});
			btnOption2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedDiscount = (Integer) btnOption2.getTag();
					finishWithSelection(true);
				}
			});
			btnOption3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedDiscount = (Integer) btnOption3.getTag();
					finishWithSelection(true);
				}
			});
		} catch (Exception ignored) {
		}
	}

	// Colhe formas de pagamento possiveis
	private void readIntent() {
		Intent carrier = getIntent();

		// lista de formas de pgto disponiveis

		paymentMethod = (Category) carrier.getSerializableExtra("formaPGTONew");
	}

	private void populateOptions() {
		// Tags beyond index 3 are ignored, since only four buttons exist. getAliases must have an
		// entry at every index of getTags that is visited, because both are read with the same j.
		// For tags "0", "5" and "10", button 0 shows the no-discount label, button 1 shows "5%"
		// and button 2 shows "10%". Button 3 is not touched.
		for (int j = 0; j < paymentMethod.getTags().size(); j++) {
			if (j == 0) {
				// Only the first slot can show the no-discount style, and only when its tag parses
				// to 0. A non-zero first tag is styled like the other discounts.
				if (Integer.parseInt(paymentMethod.getTags().get(j)) == 0) {
					btnOption0.setBackgroundResource(R.drawable.sel_button_setoff_a);
					btnOption0.setTag(Integer.parseInt(paymentMethod.getTags().get(j)));
					((TextView) findViewById(R.id.lblSetOff0)).setText("Sem\nDesconto");
					findViewById(R.id.txtSetOff0).setVisibility(View.GONE);

				} else {
					btnOption0.setBackgroundResource(R.drawable.sel_button_setoff_b);
					btnOption0.setTag(Integer.parseInt(paymentMethod.getTags().get(j)));
					((TextView) findViewById(R.id.lblSetOff0)).setText("Desconto");
					((TextView) findViewById(R.id.txtSetOff0)).setText(paymentMethod.getTags().get(j) + "%");
					findViewById(R.id.txtSetOff0).setVisibility(View.VISIBLE);
				}

				btnOption0.setVisibility(View.VISIBLE);

				// The detail text is shown only when the alias is not empty. Otherwise the view
				// keeps its layout visibility.
				if (!paymentMethod.getAliases().get(j).equals("")) {
					txtDetail0.setText(paymentMethod.getAliases().get(j));
					txtDetail0.setVisibility(View.VISIBLE);
				}

			} else if (j == 1) {
				btnOption1.setBackgroundResource(R.drawable.sel_button_setoff_b);
				btnOption1.setTag(Integer.parseInt(paymentMethod.getTags().get(j)));
				((TextView) findViewById(R.id.lblSetOff1)).setText("Desconto");
				findViewById(R.id.txtSetOff1).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtSetOff1)).setText(paymentMethod.getTags().get(j) + "%");
				
				// The alias text is set before the check below, but the view is made visible only
				// for a non-empty alias.
				txtDetail1.setText(paymentMethod.getAliases().get(j));
				
				btnOption1.setVisibility(View.VISIBLE);

				if (!paymentMethod.getAliases().get(j).equals("")) {
					txtDetail1.setText(paymentMethod.getAliases().get(j));
					txtDetail1.setVisibility(View.VISIBLE);
				}

			} else if (j == 2) {
				btnOption2.setBackgroundResource(R.drawable.sel_button_setoff_b);
				btnOption2.setTag(Integer.parseInt(paymentMethod.getTags().get(j)));
				((TextView) findViewById(R.id.lblSetOff2)).setText("Desconto");
				findViewById(R.id.txtSetOff2).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtSetOff2)).setText(paymentMethod.getTags().get(j) + "%");

				txtDetail2.setText(paymentMethod.getAliases().get(j));

				btnOption2.setVisibility(View.VISIBLE);

				if (!paymentMethod.getAliases().get(j).equals("")) {
					txtDetail2.setText(paymentMethod.getAliases().get(j));
					txtDetail2.setVisibility(View.VISIBLE);
				}

			} else if (j == 3) {
				btnOption3.setBackgroundResource(R.drawable.sel_button_setoff_b);
				btnOption3.setTag(Integer.parseInt(paymentMethod.getTags().get(j)));
				((TextView) findViewById(R.id.lblSetOff3)).setText("Desconto");
				findViewById(R.id.txtSetOff3).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtSetOff3)).setText(paymentMethod.getTags().get(j) + "%");

				btnOption3.setVisibility(View.VISIBLE);

				if (!paymentMethod.getAliases().get(j).equals("")) {
					txtDetail3.setText(paymentMethod.getAliases().get(j));
					txtDetail3.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides in upward, while finishWithSelection slides out to the right.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_sus_set_off);
		
		bindViews();

		setupListeners();

		restoreState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Atende ao botao voltar
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key cancels, so the caller gets no discount or Category back.
			finishWithSelection(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getSession());
		// The Category is saved so populateOptions can rebuild the buttons after recreation.
		// selectedDiscount is not saved.
		outState.putSerializable("formaPGTONew", paymentMethod);
	}
}
