/*
 * Lets the user answer a list of required items taken from the session config and returns the
 * answers to the caller as one string of "index=reply" pairs joined by "|". A string the caller
 * passes back in the "campoObrig" extra is parsed onto the list before RequiredFieldsAdapter is
 * built around it, so reopening the screen shows the earlier answers. Confirm returns RESULT_OK
 * only when every row has a non-blank reply. Back clears the replies in the session config and
 * returns RESULT_CANCELED.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.RequiredFieldsAdapter;
import br.com.telletec.taxion.model.ChatMessage;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;

public class ActRequiredFields extends Activity {

	private final String tag = ActRequiredFields.class.getSimpleName();

	/**
	 * Pipe-separated "index=reply" pairs such as "3=A|5=B". It must be non-null, because
	 * restoreValues calls equals on it.
	 */
	private String requiredFields;
	private ImageButton backButton;
	private Button confirmButton;
	private ListView listView;
	private InfoDialog dialog;
	private RequiredFieldsAdapter adapter;
	/**
	 * Rows shown in the list; onValueChanged writes replies back into this list by position.
	 */
	private ArrayList<ChatMessage> restrictions;
	
	/**
	 * Reads the rows from the session config. A true "alert" extra shows the invalid-input alert
	 * at once.
	 */
	private void readIntent() {
		Intent i = getIntent();
		requiredFields = i.getStringExtra("campoObrig");
		restrictions = App.getSettings().getConfig().getCommissions();
		if (i.getBooleanExtra("alert", false)) {
			showInvalidAlert();
		}
	}

	/**
	 * restoreValues and then loadRestrictions run on both paths, so saved replies are applied
	 * before the adapter is built.
	 */
	private void initState(Bundle savedInstanceState) {
		dialog = new InfoDialog(this, this);
		if (savedInstanceState == null) {
			readIntent();
		} else {
			App.setSettings((Session) savedInstanceState.getSerializable("appStatus"));
			showDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
			restrictions = (ArrayList<ChatMessage>) savedInstanceState.getSerializable("rest");
			requiredFields = savedInstanceState.getString("campoObrig");			
		}
		restoreValues();
		loadRestrictions();
	}
	
	private void showDialog(FormField field){
		if(field != null && field.getEditable()){
			if (field.getState() == FormField.FieldState.CLOSING) {
				dialog.dismiss();
				return;
			} else {
				dialog = new InfoDialog(this, this);
				dialog.showInfo(field.getMaxLength(), field.getVisible(),
						field.getLocked());
				dialog.setState(field);
			}
		}
	}

	/**
	 * Joins every row in adapter order. For example, rows with index 3 and reply "A" and index 5
	 * and reply "B" build "|3=A|5=B", which is returned as "3=A|5=B".
	 */
	private void finishWithResult(boolean result){
		if(result){
			Intent data = new Intent();
			Bundle bDados = new Bundle();
			StringBuilder params = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
            	ChatMessage p = (ChatMessage)adapter.getItem(i);
                params.append("|" + p.getIndex() + "=" + p.getReply());
            }
            // Drops the leading pipe; an empty list yields an empty string.
            String sParam = params.toString().equals("") ? "" : params.toString().substring(1);
	        bDados.putString("campoObrig", sParam);
            data.putExtras(bDados);
            setResult(Activity.RESULT_OK, data);
		}else{
			clearValues();
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * Matches pairs to rows by position: the i-th pair is applied to the i-th row only when its
	 * index equals that row's index. It expects at least as many pairs as rows, each with text
	 * after "=". For example, "3=A|5=B" over rows 3 and 5 sets replies A and B.
	 */
	private void restoreValues(){
		if(!requiredFields.equals("")){
			String[] reqList = requiredFields.toString().split("\\|");
			for(int i = 0; i < restrictions.size(); i++){
				String[] strings = reqList[i].toString().split("=");
				if(restrictions.get(i).getIndex() == Integer.parseInt(strings[0])){
					restrictions.get(i).setReply(strings[1]);
				}
			} 
		}
	}
	
	private void setupDialogListener() {
		dialog.addListener(new ResponseListener() {			
			@Override
			public void onStatus(int opt) {
			}
			
			@Override
			public void onResult(int opt, Object val) {
			}
			
			@Override
			public void onSuccess(int opt, Object val) {
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(int opt, Object val) {
			}
			
			@Override
			public void onResponse(Object opt, Object val1, Object val2, String status) {
			}
			
			@Override
			public void onCancel(int opt, Object val) {
				dialog.dismiss();
			}
		});
	}
	
	private void bindViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			confirmButton = (Button) findViewById(R.id.btnConfirm);
			listView = (ListView) findViewById(R.id.lvList);			
		} catch (Exception e) {
		}
	}
	
	private void bindListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finishWithResult(false);
	            }
	        });
			
			listView.setTextFilterEnabled(true);
			listView.setCacheColorHint(0);
			listView.setDividerHeight(0);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				}
			});
			
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(allFieldsFilled()){
						finishWithResult(true);
					}else{
						showInvalidAlert();
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called from onCreate on the UI thread, so runOnUiThread runs the block at once and adapter
	 * is set before any click can read it. Failures are only logged.
	 */
	private void loadRestrictions() {
		runOnUiThread(new Runnable() {
			@Override
		    public void run() {
			    try{
			        adapter = new RequiredFieldsAdapter(ActRequiredFields.this, restrictions);
			    	
			        adapter.setListener(new RequiredFieldsAdapter.ValueChangeListener() {
					    @Override
					    public void onValueChanged(int index, String value) {
					    	// After an answer is stored, the selection moves to the next row,
					    	// except on the last row.
					    	restrictions.get(index).setReply(value);
					    	if(index < (listView.getCount() - 1)) listView.setSelection(index + 1);
					    }
					});
			    	listView.setAdapter(adapter);			    
			    } catch (Exception e) {
			    	Log.e(tag, "loadDataRestriction: " + e.getMessage());
			    }
		    }
		});
	}
	
	/**
	 * A reply made only of spaces counts as empty; an empty list passes.
	 */
	private boolean allFieldsFilled(){
		boolean result = true;
		 for(int i = 0; i < adapter.getCount(); i++){
			ChatMessage p = (ChatMessage)adapter.getItem(i);
			if(p.getReply().trim().equals("")) return false;
		}
		return result;
	}
	
	/**
	 * Works on the list held in the session config rather than on the restrictions field.
	 */
	private void clearValues(){
		for(int i = 0; i < App.getSettings().getConfig().getCommissions().size(); i++){
			App.getSettings().getConfig().getCommissions().get(i).setReply("");
		}
	}
	
	private void showInvalidAlert() {
		dialog.showInfo(R.drawable.ic_alert, false, false);
		dialog.showResult(getString(R.string.msg_solicitation_18), -1, 3000, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_required_fields);
		bindViews();
		bindListeners();
		initState(savedInstanceState);
		setupDialogListener();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismissSafely();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key is consumed and behaves like the back button, clearing the replies and
		// cancelling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones initState reads on recreation.
		outState.putSerializable("dialogMain", dialog.getState());
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("rest", restrictions);
		outState.putString("campoObrig", requiredFields);
	}

}
