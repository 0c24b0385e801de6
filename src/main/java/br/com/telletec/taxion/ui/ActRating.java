/*
 * Shows one past ride taken from a serialized Vehicle and lets the user send a star rating with an
 * observation. The Vehicle comes from the "his" intent extra on a first start, or from the Bundle
 * on recreation, and bindHistory fills the labels from its fields. Sending goes through
 * TaxiRequestManager on the UI thread, and among the controller callbacks only onResultPayload
 * acts, closing the screen with RESULT_OK. The dialog listener ignores every event, and mode 1
 * relabels the second button with the cancel text.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.Vehicle;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;

public class ActRating extends Activity {

	private ImageView rideIcon;
	private TextView dateLabel, originLabel, destinationLabel;
	private RatingBar ratingBar;
	private EditText observationField;
	private Button cancelButton,ratingButton;

	private TaxiRequestManager ratingController;
	private InfoDialog dialog;
	/**
	 * The ride shown on screen; its title is parsed as the session number sent with the rating.
	 */
	private Vehicle history;
	/**
	 * Read from the "mode" extra, defaulting to 0; the value 1 changes the second button's label
	 * in bindHistory.
	 */
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Aplica o efeito slide
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

		// Aplica a internacionalizacao
		TaxionUtils.applyAppLocale();

		// Cria o layout da activity
		setContentView(R.layout.lyt_sus_rating);

		// Recuperando e Configurando os objetos
		findViews();
		setListeners();
		restoreState(savedInstanceState);

		// The view listeners are set before restoreState, but these two come after it because
		// dialog and ratingController are created there.
		setDialogListener();
		setControllerListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dialog != null && dialog.isShowing())
			dialog.dismissSafely();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Defino os parametros para recuperar a activity
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("dialogMain",dialog.getState());
		outState.putSerializable("dialog", ratingController.getDialogInfo());
		outState.putSerializable("ctrDisp", ratingController);
		// The ride and mode are bundled so that recreation does not need the launching intent
		// again.
		outState.putSerializable("his", history);
		outState.putInt("mode", mode);
	}

	private void findViews() {
		// Recuperando as referencias das views
		try {
			rideIcon = (ImageView) findViewById(R.id.ivRide);
			dateLabel = (TextView) findViewById(R.id.txtDate);
			originLabel = (TextView) findViewById(R.id.txtOrigin);
			destinationLabel = (TextView) findViewById(R.id.txtDestination);
			ratingBar = (RatingBar) findViewById(R.id.rtbRating);
			observationField = (EditText) findViewById(R.id.txtObs);
			ratingButton = (Button) findViewById(R.id.btnRating);
			cancelButton = (Button) findViewById(R.id.btnQuestionAfter);
		} catch (Exception e) {
			// Ignora a falha
		}
	}

	private void finishWithResult(int progress) {
		// Only 0 maps to RESULT_OK; the cancel button's -1 and the missing-ride case's 1 both give
		// RESULT_CANCELED.
		setResult((progress == 0) ? RESULT_OK : RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Runs on the UI thread with action 0. Exceptions from the controller call are logged and shown
	 * in a short message, leaving the screen open.
	 */
	private void submitRating(final int session,final float rating,final String observation){
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					ratingController.setRating(0, session, rating, observation, true);
            	}catch (Exception e){
			    	Log.e("ActRating", "submitRating: " + e.getMessage());
			    	Toast.makeText(ActRating.this, getString(R.string.lbl_try_again), Toast.LENGTH_SHORT).show();
	            }
			}
		});
	}
	
	private void restoreState(Bundle savedInstanceState) {
		dialog = new InfoDialog(ActRating.this, ActRating.this);
		try {
			// Restaura estado da activity
			if (savedInstanceState == null) {
				// The intent is read only on a first start; on recreation the bundled ride and
				// mode replace it.
				readIntent();
				ratingController = new TaxiRequestManager(this);
			} else {
				Session status = (Session) savedInstanceState.getSerializable("appStatus");
				restoreDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
				ratingController = (TaxiRequestManager)savedInstanceState.getSerializable("ctrDisp");
				// The restored controller is reattached to this activity along with the dialog
				// info saved under "dialog".
				ratingController.attach(this, this, (FormField)savedInstanceState.getSerializable("dialog"));
				
				// Bundled settings replace the in-memory ones only when none are present or the
				// bundle's timestamp is newer.
				if(App.getSettings()==null||status.getTimestamp()>App.getSettings().getTimestamp())
					App.setSettings(status);			

				history = (Vehicle) savedInstanceState.getSerializable("his");
				mode = savedInstanceState.getInt("mode");
			}
			// Runs on both paths and closes the screen when no ride is available.
			bindHistory();
		} catch (Exception e) {
			Log.e("ActRating", "restoreActivity: " + e.getMessage());
		}
	}
	
	private void restoreDialog(FormField field){
		// Only an editable saved state is used: a dialog that was closing is dismissed, and any
		// other is shown again with the saved values and state.
		if(field!=null&&field.getEditable()){
			if(field.getState()==FormField.FieldState.CLOSING)
				dialog.dismiss();
			else{
				dialog=new InfoDialog(ActRating.this, ActRating.this);
				dialog.showInfo(field.getMaxLength(),field.getVisible(),field.getLocked());
				dialog.setState(field);
			}
		}
	}

	private void setListeners() {
		// Setando os Listeners
		try {
			ratingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The ride title must hold an integer for parseInt; the rating bar's value and
					// the observation text are passed as they are.
					submitRating(Integer.parseInt(history.getTitle()), ratingBar.getRating(), observationField.getText().toString());
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// -1 closes with RESULT_CANCELED, so the caller can tell that no rating was
					// sent.
					finishWithResult(-1);
				}
			});
		} catch (Exception e) {
			// Ignora a falha
		}
	}
	
	private void setControllerListener(){
		//Configurando listener para o controller
        ratingController.setListener(new ServiceCallback(){
			@Override
		    public void onError(String error){
		        //Nao faz nada
		    }
			
			@Override
			public void onResultStatus(ServiceResult e){
				//Nao faz nada
			}
			
			@Override
            public void onResultCancel(ServiceResult e){
				//Nao faz nada
	        }
			
			@Override
			public void onResultCode(ServiceResult e, int g){
				//Nao faz nada
			}
			
			@Override
			public void onResultFlag(ServiceResult e, boolean b){
				//Nao faz nada
			}
			
			@Override
			public void onResultValue(ServiceResult e, Object b){
				//Nao faz nada
			}
			
			@Override
			public void onResultOk(ServiceResult e){
				//Nao faz nada
			}
			
			@Override
			public void onResultMessage(ServiceResult e, String n){
				//Nao faz nada                
			}
			
			@Override
            public void onResultMessages(ServiceResult e, String m, String s){
				//Nao faz nada                
            }
			
			@Override
			public void onResultList(ServiceResult e, ArrayList<Option> list){
				//Nao faz nada
			}
			
			@Override
			public void onResultText(ServiceResult e, String lista){
				//Nao faz nada
			}
			
			@Override
			public void onResultTextPair(ServiceResult e, String l1, String l2){
				//Nao faz nada
			}
			
			@Override
			public void onResultItems(ServiceResult e, List<MapMarker> list){
				
			}
			
			@Override
			public void onResultDetail(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultData(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultNew(ServiceResult s){
				//Nao faz nada
			}
			
			@Override
			public void onResultExpired(ServiceResult s){
				//Nao faz nada
			}
			
			@Override
			public void onResultOther(ServiceResult s){
				//Nao faz nada
			}
			
			@Override
			public void onResultNewDetail(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultExpiredDetail(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultPayload(ServiceResult e, Object data){
				//Agora eu fecho a activity
				finishWithResult(0);
			}
			
			@Override
			public void onResultExtra(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultOtherDetail(ServiceResult e, Object data){
				//Nao faz nada
			}
			
			@Override
			public void onResultNotFound(ServiceResult e){
				//Nao faz nada
            }
		});
	}
	
	private void setDialogListener(){
		// All six callbacks are empty, so no dialog event causes navigation on this screen.
		dialog.addListener(new ResponseListener(){
			@Override
            public void onStatus(int status){
                //Nao faz nada
            }
			
			@Override
			public void onResult(int type, Object message){
				//Nao faz nada				
			}
			
			@Override
			public void onResponse(Object e, Object g, Object f, String m){
                //Nao faz nada
            }
			
			@Override
			public void onFailure(int type,Object extra){
				//Nao faz nada				
			}
			
			@Override
			public void onSuccess(int type, Object message){
				//Nao faz nada				
			}

			@Override
			public void onCancel(int type, Object message) {
				//Nao faz nada				
			}
		});
	}
	
	private void readIntent(){
		Intent it=getIntent();
		// A missing extra leaves history null, which bindHistory treats as having no ride; a
		// missing mode defaults to 0.
		history = (Vehicle) it.getSerializableExtra("his");
		mode = it.getIntExtra("mode", 0);
	}
	
	private void bindHistory(){
		if(history != null) {
			// A city of "S" selects the scheduled-ride icon; null or any other value uses the
			// regular one.
			if(history.getCity()!=null&&history.getCity().equals("S"))
				rideIcon.setImageResource(R.drawable.ic_ride_scheduled_history);
			else rideIcon.setImageResource(R.drawable.ic_ride_history);
			dateLabel.setText(history.getSerial());
			// Joins model, color and year, so the values "A", "B" and "C" show as "A, B - C".
			originLabel.setText(history.getModel() + ", " + history.getColor() + " - " + history.getYear());
			destinationLabel.setText(history.getPhone());
			// The bar starts at the ride's quantity value.
			ratingBar.setRating(history.getQuantity());
		} else {
			// With no ride, a short message appears and the screen closes with RESULT_CANCELED;
			// the mode check below still runs.
			Toast.makeText(this, getString(R.string.lbl_msg_rating), Toast.LENGTH_SHORT).show();
			finishWithResult(1);
		}
		
		// Mode 1 relabels the second button with the cancel text; other modes keep the layout's
		// label.
		if(mode == 1)
			cancelButton.setText(getString(R.string.lbl_cancel));
	}

}
