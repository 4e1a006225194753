/*
 * Logs a user into an FTP server with credentials typed on screen, lists the restaurant files in a
 * configured folder, and opens the tabbed screen. Both the OK button and the keyboard Done action
 * go through loginAction, which packs server settings and credentials into a Multi_Login and runs
 * DownloadRestaurants. That task shows a blocking dialog, connects and lists files off the UI
 * thread, and then, back on the UI thread, either reports the first failed step or writes one
 * local config record per restaurant, starts a download and opens TabHost. Credentials are kept in
 * shared preferences, which also prefill the fields when the screen is opened with the isSettings
 * extra.
 */
package com.ralledor.mobile.restaurantinstantview.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.mobile.restaurantinstantview.Ftp;
import com.ralledor.mobile.restaurantinstantview.Multi_Login;
import com.ralledor.mobile.restaurantinstantview.OperazioniFile;
import com.ralledor.mobile.restaurantinstantview.R;
import com.ralledor.mobile.restaurantinstantview.Report;
import com.ralledor.mobile.restaurantinstantview.TabHost;
import com.ralledor.mobile.restaurantinstantview.utils.ConstantManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Logging extends BaseActivity {
	private TextView username;
	private TextView password;	
	private TextView usernameText;
	private TextView passwordText;	
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the storage permission
	 * answer.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logging);		
		// From API 23 on, storage write permission is granted at runtime; the views are wired in
		// every branch because the request is asynchronous, so the screen is usable before the
		// user answers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(checkPermission()){
				setItems();
				setLogAction();
			}else{
				requestPermission();
				setItems();
				setLogAction();
			}
		}else{
			setItems();
			setLogAction();
		}		
	}
   
	// controlli permit di sistema
	private boolean checkPermission() {
	    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
	    // If the user refused before, only a toast is shown and no new request is made, so the
	    // permission must then be granted from the app settings.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
	        Toast.makeText(this,"Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
	    } else  {
	        ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);
	    }
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_CODE:
	            // An empty grantResults array, as when the request is interrupted, falls into the
	            // denied branch; either answer is only logged.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Log.e("value", "Permission Granted, Now you can use local drive .");
	            } else {
	                Log.e("value", "Permission Denied, You cannot use local drive .");
	            }
	            break;
	    }
	}
	
	private void setItems(){
		usernameText = (TextView)findViewById(R.id.login_username_text);
		username = (TextView)findViewById(R.id.login_username);
		passwordText = (TextView)findViewById(R.id.login_password_text);
		password = (TextView)findViewById(R.id.login_password);
		// With isSettings set, the fields are prefilled from the saved credentials and restyled
		// for the settings background.
		boolean isSettings = getIntent().getBooleanExtra("isSettings", false);		
		if(isSettings){
			findViewById(R.id.logging_parent).setBackgroundResource(R.drawable.settings);
			username.setText(getSharedPref().getString(ConstantManager.USERNAME, ""));
			username.setTextColor(getResources().getColor(android.R.color.black));
			username.setBackgroundResource(R.drawable.edittext_grey_border);
			password.setText(getSharedPref().getString(ConstantManager.PASSWORD, ""));
			password.setTextColor(getResources().getColor(android.R.color.black));
			password.setBackgroundResource(R.drawable.edittext_grey_border);
			usernameText.setTextColor(getResources().getColor(android.R.color.black));
			passwordText.setTextColor(getResources().getColor(android.R.color.black));
		}
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					loginAction();
				}
				// Returning false leaves the Done action to the default handling after the login
				// starts.
				return false;
			}
		});
	}
	
	private void setLogAction() {
		findViewById(R.id.login_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAction();
			}
		});
	}
	
	private void loginAction(){
		// Both fields must be non-empty; server address, folder and port come from string
		// resources, not from the user.
		if(!TextUtils.isEmpty(username.getText()) && !TextUtils.isEmpty(password.getText())){
			Multi_Login login = new Multi_Login();
			login.setServer(getString(R.string.server_address));
			login.setUsername(username.getText().toString());
			login.setPassword(password.getText().toString());
			login.setDirectory(getString(R.string.server_folder));
			// The port stays a string here and is parsed in doInBackground, where a non-numeric
			// value throws and is reported as a connection failure.
			login.setPort(getString(R.string.server_port));
			new DownloadRestaurants().execute(login);
		}else{
			Toast.makeText(getApplicationContext(), R.string.Inserisci_tutti_i_valori, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class DownloadRestaurants extends AsyncTask<Multi_Login, Void, Void> {
		private ArrayList<Multi_Login> multiLogins = new ArrayList<>();
		private Multi_Login logData;
		private File directory = new File(Environment.getExternalStorageDirectory()+ "/RestaurantInstantView" ); //cartella applicativa
		private String record;
		private OperazioniFile op = new OperazioniFile();
		/**
		 * Filled on the worker thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private ArrayList<String> restaurants = new ArrayList<>();//nomi senza prefisso ed estensione
		private AlertDialog readingRestaurants;
		private SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSSZ");		
		/**
		 * One flag per step: connect, login, change directory; 1 means failed or not reached. Each
		 * step clears only its own flag, so a refused login leaves {0, 1, 1} and index 1 is the
		 * step reported.
		 */
		private int[] errors = new int[]{1, 1, 1};
		
	    @Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
			// it.
			readingRestaurants = new AlertDialog.Builder(Logging.this)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Lettura_Ristorante)
				.create();
			readingRestaurants.show();
		}
	    
		@Override
		protected Void doInBackground(Multi_Login... params) {
			logData = params[0];
			FTPClient ftp = new FTPClient();
			try {
				// Two seconds to open the connection; once connected, socket reads time out after
				// five seconds.
				ftp.setConnectTimeout(2000);
				ftp.connect(logData.getServer(), Integer.parseInt(logData.getPort()));
			    int reply = ftp.getReplyCode();
			    // A non-positive greeting reply skips every later step and leaves all three flags
			    // at 1.
			    if (FTPReply.isPositiveCompletion(reply)) {
			    	ftp.setSoTimeout(5000);
			    	errors[0] = 0;
					boolean success = ftp.login(logData.getUsername(), logData.getPassword());
					if(success){
						errors[1] = 0;
						ftp.enterLocalPassiveMode();  
				        success = ftp.changeWorkingDirectory(logData.getDirectory());
				        if(success){
				        	errors[2] = 0;
				        	String[] files = ftp.listNames();//solo nomi
							for(String file : files){
								if(file.startsWith("4femobile_")){
									// Strips the 10-character prefix and the last four characters,
									// so "4femobile_abc.dat" gives "abc".
									restaurants.add(file.substring(10, file.length() - 4));
								}
							}
							// Credentials are saved only when at least one restaurant file was
							// found.
							if(!restaurants.isEmpty()){
								getSharedPref().edit().putString(ConstantManager.USERNAME, logData.getUsername()).commit();
								getSharedPref().edit().putString(ConstantManager.PASSWORD, logData.getPassword()).commit();
							}
							ftp.logout();
				        }else{
				        	errors[2] = 1;
				        }
					}
					ftp.disconnect();
			    }
			}catch (Exception e){
				e.printStackTrace();
			}
			finally{
				try {
					// Disconnects again here so the connection is closed even when an exception
					// skipped the disconnect above.
					if(ftp.isConnected()){
						ftp.disconnect();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			readingRestaurants.dismiss();
			// An empty list means a step failed or the folder held no matching file.
			if(restaurants.isEmpty()){
				Report rp = new Report();
	    		Date date = new Date();
	    		String output = null;
	    		// Walks the flags in step order; the break after the switch stops at the first one
	    		// still set, so only one dialog and one report line come out.
	    		for(int i = 0; i < errors.length; i++){
		    		if(errors[i] == 1){
		    			switch (i) {				
						case 0:
							output = "#14: " + outFormat.format(date) + " Class: Setting i Description: Connection Failed";
							new AlertDialog.Builder(Logging.this)
								.setCancelable(true)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.Errore_connessione)
								.setMessage(R.string.Errore_server_porta)
								.show();
							break;
						case 1:
							output = "#15: " + outFormat.format(date) + " Class: Setting  Description: Login Failed";
							new AlertDialog.Builder(Logging.this)
								.setCancelable(true)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.Errore_login)
								.setMessage(R.string.Errore_username_password)
								.show();
							break;
						case 2:
							output = "#16: " + outFormat.format(date) + " Class: Setting  Description: Change Directory Failed";
							new AlertDialog.Builder(Logging.this)
								.setCancelable(true)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.Errore_login)
								.setMessage(R.string.Errore_directory)
								.show();
							break;

						default:
							break;
						}
		    			break;
		    		}		    		
		    	}
	    		rp.write_report_append(output);
	    		// no step failed, so the server listed no restaurant: this dialog says so
	    		if(output == null)
	    			new AlertDialog.Builder(Logging.this)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Lettura_Ristorante)
					.setMessage(R.string.Errore_lettura_ristoranti)
					.show();
				return;
			}else{
				// Marks the first restaurant as current; createConfigFile later overwrites it
				// while looping.
				logData.setRistorante(restaurants.get(0));
			}
			CheckFile();
		}
		
		 // controllo esistenza directory
	    private void CheckFile() {
	    	Ftp ftp = new Ftp();	
	    	// Uses the app folder when it exists, otherwise tries to create it first.
	    	if(directory.isDirectory() && directory.exists()){		
	    		createConfigFile(ftp);
	    	}else{
	    		createDirectory(ftp);
	    	}	
	    }
	    
	    // creazione directory se non esiste
		private void createDirectory(Ftp ftp) {
			// mkdir creates only the last folder level and returns false when it cannot create it.
			boolean success = directory.mkdir();
			if(!success){
				Toast.makeText(getApplicationContext(), R.string.Cartella_Setting_non_creata_riprovare, Toast.LENGTH_SHORT).show();
				Date date = new Date();
	    		String errore = "#26: " + outFormat.format(date) + " Class: Setting.Controlli aggiunta file  Description: Creation Setting folder failed ";
	    		Report rp = new Report();
	    		rp.write_report_append(errore);
			}else{
				createConfigFile(ftp);
			}
		}
	    
		private void createConfigFile(Ftp ftp) {
			boolean isRecord = false;
			// Calls write_new_record with an empty string before the loop appends one record for
			// each restaurant.
			op.write_new_record("", Logging.this);
			for(String item : restaurants){
				logData.setRistorante(item);
				multiLogins.add(new Multi_Login(logData.getUsername(), logData.getPassword(), logData.getServer(), logData.getPort(), item, logData.getDirectory()));//carico array per chiamata successiva 
				// One line per restaurant: user|password|server|port|restaurant|directory, ending
				// in a newline.
				record = logData.getUsername()+"|"+logData.getPassword()+"|"+logData.getServer()+"|"+logData.getPort()+"|"+item+"|"+logData.getDirectory()+"\n";//scrivo record nel config
				// isRecord becomes true if at least one append succeeds, even when others fail.
				if(op.write_record_append(record, Logging.this)){
					isRecord = true;
				}
			}
			if(isRecord){
				Date date = new Date();
				String error_35 = "#35: " + outFormat.format(date) + " Class: Setting.CreateConfigFile Description: Download file restaurant and xml Failed ";
				// The prepared #35 text is passed with the download request together with the
				// login data.
				ftp.Dowload(logData, Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, Logging.this, error_35);
				getSharedPref().edit().putString(ConstantManager.USERNAME, logData.getUsername()).commit();
				getSharedPref().edit().putString(ConstantManager.PASSWORD, logData.getPassword()).commit();
				Intent intent = new Intent(Logging.this, TabHost.class);
				// After the loop logData holds the last restaurant, so for the list [A, B] the
				// extra is B.
				intent.putExtra("Nome_File", logData.getRistorante());
				intent.putExtra("Config", multiLogins);
				startActivity(intent);
				// Finishing removes the login screen, so Back from TabHost does not return here.
				finish();
			}else{
				// No record was written, so the failure is only logged to the report and the user
				// stays on this screen.
				Date date = new Date();
				String error_29 = "#29: " + outFormat.format(date) + " Class: Setting.Controlli aggiunta file "
						+ " Description: Save first record into config Failed. Restaurant: " + logData.getRistorante();
	    		Report rp = new Report();
	    		rp.write_report_append(error_29);
			}
		}
	}
}
