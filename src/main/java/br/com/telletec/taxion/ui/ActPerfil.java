/*
 * Shows the signed-in account's name, email and cellphone, and lets the user edit the name and
 * cellphone or log out. editMode decides what both buttons do. The edit button first switches into
 * edit mode, then validates and sends the update through LoginManager. The disconnect button logs
 * out in view mode and reverts the fields in edit mode. LoginManager and InfoDialog report back
 * through listeners added after restoreState creates them, and those callbacks close the screen,
 * open ActValidation or show messages. A Timer re-checks the scroll view height to show or hide
 * the top bar, and state is carried across recreation through the Bundle.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.ActionCodes;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TaxionUtils;
import br.com.telletec.taxion.util.TripleDesCipher;

import java.util.Timer;
import java.util.TimerTask;

public class ActPerfil extends Activity {
	
	private ImageButton backButton;
	
	private RelativeLayout topBar;
	private ClsCustomScrollView scrollView;
	private TextView nameLabel;
	private EditText nameField,emailField,cellphoneField;
	private Button editButton;
	private Button disconnectButton;
	
	private LoginManager userController;
	private InfoDialog dialog;
	/**
	 * Holds the one pending scroll check; scheduleScrollCheck cancels it before replacing it, and
	 * onDestroy cancels it.
	 */
	private Timer timer;
	private TripleDesCipher credentials;
	/**
	 * 0 is view mode with the fields disabled and 1 is edit mode; it is saved with the instance
	 * state and read by refreshUserData and the focus listeners to pick field styles.
	 */
	private int editMode=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Aplica o efeito slide
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        //Aplica a internacionalizacao
        TaxionUtils.applyAppLocale();
        
        setContentView(R.layout.lyt_act_perfil_new);
        
        // Recuperando e Configurando os objetos
        findViews();
        setListeners();
        restoreState(savedInstanceState);
        // The view listeners are set before restoreState, but the dialog and controller listeners
        // come after it because dialog and userController are created there.
        setDialogListener();
        setControllerListener();
    }
	
    // Liberando recursos
    @Override
    protected void onDestroy(){
		super.onDestroy();
		// Cancelling stops a pending scroll check from touching views after the activity is gone.
		if(timer!=null)
			timer.cancel();
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismissSafely();
        }
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        // The typed name and cellphone are read before the layout is re-inflated, because
        // refreshUserData refills the fields from the stored account; writing them back afterwards
        // keeps unsaved edits across the configuration change.
        String name=nameField.getText().toString();
        String cellphone=cellphoneField.getText().toString();
        setContentView(R.layout.lyt_act_perfil_new);
        findViews();
        setListeners();
        refreshUserData();
        nameField.setText(name);
        cellphoneField.setText(cellphone);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Defino os parametros para recuperar a activity
        outState.putSerializable("appStatus", App.getSettings());
        // "dialogMain" holds the on-screen dialog's state for restoreDialog, while "dialog" holds
        // the controller's session info, which restoreState hands back through
        // userController.attach.
        outState.putSerializable("dialogMain",dialog.getState());
        outState.putSerializable("dialog",userController.getSessionInfo());
        outState.putSerializable("ctrUser",userController);
        outState.putSerializable("mode", editMode);
    }
    
    private void findViews(){
    	//Recuperando as referencias das views
    	try{
    		topBar=(RelativeLayout)findViewById(R.id.lytTopBar);
    		scrollView=(ClsCustomScrollView)findViewById(R.id.svSolicitation);
    		backButton=(ImageButton)findViewById(R.id.imgBack);
    		nameLabel=(TextView)findViewById(R.id.lblNameUser);
    		nameField=(EditText)findViewById(R.id.txtName);
    		emailField=(EditText)findViewById(R.id.txtEmail);
    		cellphoneField=(EditText)findViewById(R.id.txtCellphone);
    		editButton=(Button)findViewById(R.id.btnEdit);
    		disconnectButton=(Button)findViewById(R.id.btnDisconnect);
    	}catch(Exception e){
    		//Ignora a falha
    	}
    }
    
    private void finishWithResult(int progress) {
		// Only 0 maps to RESULT_OK; any other value, such as 1 from the back arrow, gives
		// RESULT_CANCELED. The transition is set after finish so it applies to the closing
		// animation.
		setResult((progress==0)?RESULT_OK:RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
	}

	@SuppressLint("NewApi")
	private void setFieldStyle(int lytId, int fldId, int esp, int color){
		// A drawable id of 0 clears the background instead of loading a resource.
		if(esp==0){
    		findViewById(lytId).setBackground(null);
    	}else{
    		findViewById(lytId).setBackgroundResource(esp);
    	}
		//A cor do texto e sempre preta
		((EditText)findViewById(fldId)).setTextColor(getResources().getColor(R.color.black));
	}
	
	private void scheduleScrollCheck(long delay){
		// A new request cancels the old Timer, so repeated idle events keep pushing the single
		// check later.
		if(timer!=null)
			timer.cancel();
		
		timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				// This runs on the Timer's own thread, so the visibility change goes through
				// setTopBarVisibility, which posts it to the UI thread; the bar shows only when
				// the scroll view is taller than 200 px, so a height of 180 hides it.
				scrollView.setTimeLastModification(System.currentTimeMillis());
				setTopBarVisibility((scrollView.getHeight()>200)?RelativeLayout.VISIBLE:RelativeLayout.GONE);
			}
		}, delay);
	}
	
	private void restoreState(Bundle savedInstanceState){
		// The dialog exists before any restore step, so restoreDialog and the listeners always
		// have one; restoreDialog may replace it.
		dialog=new InfoDialog(ActPerfil.this,ActPerfil.this);
    	try{
    		//Restaura estado da activity
	    	if(savedInstanceState==null){
	    		// On a first start a new LoginManager is built with the cipher; on recreation the
	    		// serialized one is reattached instead.
	    		credentials=new TripleDesCipher(App.getSettings().getDevice().getKey(), App.getSettings().getDevice().getIv());
	        	userController=new LoginManager(ActPerfil.this, ActPerfil.this, credentials);
	        }else{
				Session status=(Session) savedInstanceState.getSerializable("appStatus");
				// Bundled settings win only when none are in memory or their timestamp is newer,
				// so a fresher live session is not replaced by an older copy.
				if(App.getSettings()==null||status.getTimestamp()>App.getSettings().getTimestamp())
					App.setSettings(status);
				restoreDialog((FormField) savedInstanceState.getSerializable("dialogMain"));			
				// The cipher reads the device key and IV from the settings, so it is built only
				// after the bundled settings may have replaced them.
				credentials=new TripleDesCipher(App.getSettings().getDevice().getKey(), App.getSettings().getDevice().getIv());
				userController=(LoginManager)savedInstanceState.getSerializable("ctrUser");
				editMode=savedInstanceState.getInt("mode");
				// attach gives the restored controller this activity, the new cipher and the
				// session info saved under "dialog".
				userController.attach(ActPerfil.this, ActPerfil.this,credentials,(FormField) savedInstanceState.getSerializable("dialog"));
	        }
	    	refreshUserData();
	    	// The first top bar check runs 2000 ms after creation; later ones come from the scroll
	    	// view's idle events.
	    	scheduleScrollCheck(2000);
    	}catch (Exception e){
    		// Failures are only logged, and the screen stays open with whatever was restored
    		// before the failure.
    		Log.e("ActMain","restoreActivity: "+e.getMessage());
    	}
	}
	
	private void updateUser(final User u){
    	runOnUiThread(new Runnable(){
			public void run(){
				// Posted to the UI thread with request code 0 and the UPDATE_USER action.
				userController.updateUser(0, AccountCallback.AccountAction.UPDATE_USER, u,true);
	    	}
		});
    }
	
	private void requestProfile(final ActionCodes.ActionCode action){
		runOnUiThread(new Runnable(){
			public void run() {
				// Logs out through the controller with the PERFIL action, posted to the UI thread.
				userController.logout(0, AccountCallback.AccountAction.PERFIL, true, true);
	    	}
		});
	}
	
	private void restoreDialog(FormField field){
		// Only an editable saved state is used: a dialog that was closing is dismissed, and any
		// other is shown again in a new dialog with the saved values and state.
		if(field!=null&&field.getEditable()){
			if(field.getState()==FormField.FieldState.CLOSING)
				dialog.dismiss();
			else{
				dialog=new InfoDialog(ActPerfil.this, ActPerfil.this);
				dialog.showInfo(field.getMaxLength(),field.getVisible(),field.getLocked());
				dialog.setState(field);
			}
		}
	}
	
	private void setFieldsEnabled(boolean flag){
		// A true flag disables both fields and false enables them; the email field is handled
		// separately in refreshUserData.
		nameField.setEnabled(!flag);
		cellphoneField.setEnabled(!flag);
	}
	
	private void setListeners(){
		//Setando os Listeners
		try{
			scrollView.setEventChangedListener(new ClsCustomScrollView.ScrollIdleListener(){				
				@Override
				public void onIdle(){
					// Each idle event from the scroll view schedules a top bar check 600 ms later.
					scheduleScrollCheck(600);
				}				
			});
			backButton.setOnClickListener(new View.OnClickListener(){    			
    			@Override
    			public void onClick(View view){
    				// The back arrow closes with 1, which gives RESULT_CANCELED.
    				finishWithResult(1);		
    			}
    		});
    		
    		editButton.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View view){
					// The first press enables the fields, relabels the buttons and puts the cursor
					// at the end of the name. A later press validates and sends only the name and
					// cellphone, and editMode stays 1 until a controller result closes the screen
					// or the cancel button resets it.
					if(editMode==0){
						setFieldsEnabled(false);
						setEditMode(true);
						nameField.requestFocus();
						nameField.setSelection(nameField.getText().toString().length());
						editMode=1;
					}else{
						if(validateFields()){
							User u=new User();
							u.setName(nameField.getText().toString().trim());
							// The punctuation is stripped from the number; for example "(11)
							// 9876-5432" becomes "1198765432".
							u.setCellphone(cellphoneField.getText().toString().replace("(","").replace(")","").replace(" ","").replace("-",""));
							updateUser(u);
						}
					}
				}
			});
    		
    		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener(){				
				@Override
				public void onFocusChange(View v,boolean hasFocus){
					// Gaining focus applies the selected background; losing it picks the enabled
					// style in view mode and the plain one in edit mode.
					if(hasFocus)
						setFieldStyle(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select,R.color.black);
					else
						setFieldStyle(R.id.lytNome,R.id.txtName,(editMode==0)?R.drawable.mol_top_cornes_enabled:R.drawable.mol_top_cornes,R.color.gray_dark);
				}
			});
    		
    		cellphoneField.setOnFocusChangeListener(new View.OnFocusChangeListener(){				
				@Override
				public void onFocusChange(View v,boolean hasFocus){
					if(hasFocus)
						setFieldStyle(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select,R.color.black);
					else
						setFieldStyle(R.id.lytCellphone,R.id.txtCellphone,(editMode==0)?R.drawable.mol_middle_cornes_enabled:R.drawable.mol_middle_cornes,R.color.gray_dark);
				}
			});
    		
    		disconnectButton.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View view){
					// In view mode this button logs out; in edit mode it acts as cancel, restoring
					// both fields from the stored account and returning to view mode.
					if(editMode==0)
						requestProfile(ActionCodes.ActionCode.LOGOUT);
					else{
						nameField.setText(App.getSettings().getAccount().getName());
						cellphoneField.setText(App.getSettings().getAccount().getCellphone());
						setFieldsEnabled(true);
						setEditMode(false);
						editMode=0;
					}
				}
			});
    		
    		//Mascara para o telefone
    		TaxionUtils.attachPhoneMask(cellphoneField);
    	}catch(Exception e){
    		//Ignora a falha
    	}
	}
	
	private void setTopBarVisibility(final int visibility){
		// Posting to topBar runs the change on the UI thread, which is needed because the timer
		// calls this from its own thread.
		topBar.post(new Runnable(){
			
			@Override
			public void run(){
				topBar.setVisibility(visibility);				
			}
		});
	}
	
	private void showConfirmDialog(final User u) {
		// Code 10 and the User passed here match the onFailure branch of the dialog listener,
		// which casts the message to User and opens ActValidation.
		dialog.showInfo(R.drawable.ic_info, false, false);
		dialog.showResult(getString(R.string.lbl_sms_confirm_cellphone), 10, 3000,u);
	}
	
	private void setEditMode(boolean editMode){
		// Entering edit mode restyles only the name field because it receives focus; leaving edit
		// mode resets both fields.
		if(editMode){
			editButton.setText(getString(R.string.lbl_save));
			disconnectButton.setText(getString(R.string.lbl_cancel2));
			setFieldStyle(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select,R.color.black);
		}else{
			editButton.setText(getString(R.string.lbl_edit2));
			disconnectButton.setText(getString(R.string.lbl_disconnect));
			setFieldStyle(R.id.lytNome,R.id.txtName,R.drawable.mol_top_cornes_enabled,R.color.gray_dark);
			setFieldStyle(R.id.lytCellphone,R.id.txtCellphone,R.drawable.mol_middle_cornes_enabled,R.color.gray_dark);
		}
	}
	
	private void setDialogListener(){
		dialog.addListener(new ResponseListener(){
			@Override
            public void onStatus(int status){
                //Nao faz nada
            }
			
			@Override
			public void onResult(int code, Object message){
				//Nao faz nada
			}
			
			@Override
			public void onResponse(Object a, Object b, Object c, String m){
                //Nao faz nada
            }
			
			@Override
			public void onFailure(int code, Object message){
				// Code 10 opens ActValidation for the User carried as the message; any other code
				// closes the screen, so 0 gives RESULT_OK and anything else RESULT_CANCELED.
				if(code!=10)
					finishWithResult(code);
				else openValidation((User)message);
			}
			
			@Override
			public void onSuccess(int code, Object message){
					dialog.dismiss();
					
			}

			@Override
			public void onCancel(int code, Object message) {
				dialog.dismiss();
				// Code 1 is the code used by both buttons of the forced-logout prompt; it also
				// logs out of Facebook and shows the done message for 2000 ms without the button
				// bar.
				if(code==1){
					userController.logoutFacebook();
					dialog.setButtonBarVisible(false);
					dialog.showResult(getString(R.string.lbl_logout_done),0, 2000,null);
				}
			}
		});
	}	
	
	private void openValidation(final User u){
		// Email and password come from the User handed over by the dialog; request code 100 is the
		// one onActivityResult waits for.
		Intent it=new Intent(ActPerfil.this,ActValidation.class);
        it.putExtra("email", u.getEmail());
        it.putExtra("password", u.getPassword());
        it.putExtra("screen", 1);
        startActivityForResult(it,100);
	}
	
	private void setControllerListener(){
		userController.addListener(new AccountCallback(){

			@Override
			public void onAccountResult(AuthResult result, AccountAction action, String msg, String data){
				
			}

			@Override
			public void onSessionResult(SessionResult result){
				switch(result){
	        		// The forced-logout prompt cannot be cancelled by the user, and both of its
	        		// buttons use code 1, the code the dialog listener's onCancel checks.
	        		case FORCE_LOGOUT:
	        			dialog.showInfo(R.drawable.ic_notice,false, false);
	        			dialog.setCancelable(false);
	        			dialog.setInfoMessage(getString(R.string.lbl_force_logout));
	        			dialog.setProgressVisible(false);
	        			dialog.showMessage(1, getString(R.string.lbl_yes));
		    			dialog.showAltMessage(1, getString(R.string.lbl_cancel));
	        			break;
	        		case SUCESS:
	        			finishWithResult(0);
	        			break;
	        		default:break;
	        	}
			}
			
			@Override
			public void onAccountOperation(AccountOperation op, Object data){
				switch(op){
					case UPDATE_ACCOUNT:
						// An empty String closes with RESULT_OK, a non-empty one shows the SMS
						// confirmation for the current account, and data that is not a String is
						// ignored.
						if(data instanceof String){
							if(data.equals(""))	
								finishWithResult(0);
							else showConfirmDialog(App.getSettings().getAccount());
						}
						break;
					default:break;
				}				
			}

			@Override
			public void onConnectionChanged(boolean connected){
				
			}
		});
	}
	
	private void refreshUserData(){
		// The fields are filled only when the session is AUTHORIZED and otherwise keep their text.
		// Email is always disabled, and the other fields and buttons follow editMode, so a
		// recreated screen comes back in the same mode.
		if(App.getSettings().getLastStatus()==Session.Status.AUTHORIZED){
            nameLabel.setText(App.getSettings().getAccount().getName().toString());
            nameField.setText(App.getSettings().getAccount().getName().toString());
            emailField.setText(App.getSettings().getAccount().getEmail().toString());
            cellphoneField.setText(App.getSettings().getAccount().getCellphone().toString());
            emailField.setEnabled(false);
            if(editMode==0){
            	setFieldsEnabled(true);
            	setEditMode(false);
            }else{
            	setFieldsEnabled(false);
    			setEditMode(true);
            }
		}
	}
	
	private boolean validateFields(){
		EditText field=null;
		// The name must be non-empty, longer than 3 characters after trimming, and pass
		// isNotRepeatedSequence; "Ana" fails on length while "Anna" passes it. Only the first
		// failing field gets a message and the focus.
		if(nameField.getText().toString().equals("")||nameField.getText().toString().trim().length()<=3||!TaxionUtils.isNotRepeatedSequence(nameField.getText().toString().trim())){
			dialog.showInfo(R.drawable.ic_alert, false, false);
			dialog.showResult(getString(R.string.msg_perfil_1), -1, 3000, null);
			field=nameField;
		}else if(cellphoneField.getText().toString().trim().replace("(","").replace(")","").replace("-","").replace(" ","").length()<8){
			dialog.showInfo(R.drawable.ic_alert, false, false);
			dialog.showResult(getString(R.string.msg_solicitation_3), -1, 3000, null);
			field=cellphoneField;
		}else return true;
		field.requestFocus();
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// Request 100 is the ActValidation screen from openValidation; whatever it returns,
			// this screen closes with RESULT_OK.
			case 100:
				finishWithResult(0);
				break;
			default:break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
	        // Back is consumed and closes with RESULT_CANCELED, like the back arrow.
	        case KeyEvent.KEYCODE_BACK:
	            finishWithResult(1);
	            return true;
	        default:
				break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
