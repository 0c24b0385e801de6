/*
 * Keeps the local favourites store in step with the server in a fixed order. First, local rows
 * marked for deletion are removed. Next, pending inserts are uploaded or pending server deletes
 * are sent. Only when neither step had work are favourites requested from the device's last update
 * date. Completion callbacks from the repository drive the steps that remain. The no-arg and
 * Parcel constructors leave the repository null, so attach must run before start.
 */
package br.com.telletec.taxion.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.ResultCallback;
import br.com.telletec.taxion.ui.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SyncManager implements Parcelable, Serializable {
	
	private FavoritController repository;
	private Thread syncThread;
	private int version;
	private long lastSyncTime = 0L;
	private Context context;
	
	/**
	 * run is synchronized on this Runnable, so overlapping calls on the task run one at a time.
	 * lastSyncTime is set before runSync, so a sync that fails still counts as the latest attempt,
	 * and any exception is only printed.
	 */
	private Runnable syncTask = new Runnable() {
		
		@Override
		public synchronized void run() {
			try {				
				lastSyncTime = System.currentTimeMillis();
				
				runSync();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			} // catch
		} // run()
	};	

	public SyncManager() {
	} // SyncManager()
	
	public SyncManager(Context context) {
		this.context = context;
		repository = new FavoritController(this.context);
		
		registerSyncListener();
	} // SyncManager()
	
	private SyncManager(Parcel src) {
		// Only version is restored, so context and repository stay null until attach is called.
		version = src.readInt();
	} // SyncManager()

	private void saveLastSync(Date date) {
		repository.requestFavorits(0, date);
	} // saveLastSync()
	
	private void registerSyncListener() {
		repository.addListener(new ResultCallback() {
			
			@Override
			public void onSucceeded(ResultCallback.CallbackResult status) {
				// Only a SUCCESS status moves the chain on; any other status ends the sync at this
				// step.
				if (status == ResultCallback.CallbackResult.SUCCESS) {
					syncAfterRetry();					
				} // if					
			} // onSucceeded()
			
			@Override
			public void onFinished(ResultCallback.CallbackResult result) { }

			@Override
			public void onCancelled(ResultCallback.CallbackResult status) {
				if (status == ResultCallback.CallbackResult.SUCCESS) {
					syncFromServer();					
				} // if	
			} // onCancelled()
		}); // addListener()
	} // registerSyncListener()
	
	private void runSync() {
		removeCompleted();
		
		// The && short-circuits: retryFailed runs only when uploadPending found nothing. Example:
		// with 3 pending inserts, sendInsertList is called and returns true, so the deletes and
		// the favourites request wait for the repository callback.
		if (!uploadPending() && !retryFailed()) {
			saveLastSync(App.getSettings().getDevice().getLastUpdate());
		} // if
	} // runSync()
	
	private boolean uploadPending() {
		ArrayList<Field> params = repository.listDisplayedFavorits();
		
		if (params.size() > 0) {
			repository.sendInsertList(0, params);
			
			return true;
		} else {
			return false;
		} // else
	} // uploadPending()

	private void removeCompleted() {
		for (Field f : repository.listPendingDeletes()) {
			// Each row is removed by passing its getQuantity() value to deleteFavoritAt.
			repository.deleteFavoritAt(f.getQuantity());
		} // for
	} // removeCompleted()
	
	private boolean retryFailed() {
		ArrayList<Field> params = repository.listPendingServerDeletes();
		
		if (params.size() > 0) {
			repository.sendDeleteList(0, params);
			
			return true;
		} else {
			return false;
		} // else
	} // retryFailed()
	
	private void syncFromServer() {
		saveLastSync(App.getSettings().getDevice().getLastUpdate());
	} // syncFromServer()
	
	private void syncAfterRetry() {
		if (!retryFailed()) {
			saveLastSync(App.getSettings().getDevice().getLastUpdate());
		} // if	
	} // syncAfterRetry()
	
	// The task is run through run(), so it executes on the calling thread.
	public void start() {
		if ((syncThread == null) || (syncThread.getState() != Thread.State.RUNNABLE)) {
			// The elapsed time is cut to whole seconds. Example: 20,000 ms gives 20, which is not
			// over 30. This check only controls the wrapping step inside it; syncTask.run() below
			// runs whenever the outer condition holds.
			if ((lastSyncTime == 0) || ((int)((System.currentTimeMillis() - lastSyncTime) / 1000) > 30)) {
				if (syncThread == null) {
					syncTask = new Thread(syncTask);
				} // if
			} // if
			
			syncTask.run();
		} // if
	} // start();
	
	public void attach(Context context) {
		// Fills in only what is missing. The listener is registered only when the repository is
		// created here, so calling attach again does not register a second listener.
		if (this.context == null) {
			this.context = context;
		} // if
		
		if (repository == null) {
			repository = new FavoritController(this.context);
			
			registerSyncListener();
		} // if
	} // attach()

	public static final Parcelable.Creator<SyncManager> CREATOR = new Parcelable.Creator<SyncManager>() {
		
		@Override
		public SyncManager createFromParcel(Parcel in) {
			return new SyncManager(in);
		}

		@Override
		public SyncManager[] newArray(int size) {
			return new SyncManager[size];
		}		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes version alone, matching the single readInt in the Parcel constructor; the two
		// must stay in the same order.
		dest.writeInt(version);
	} // writeToParcel()

} // SyncManager
