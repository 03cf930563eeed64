/*
 * Runs the login screen. On start it derives a device serial from the platform's ANDROID_ID, then
 * after a short delay either logs in silently with the stored account or shows the login form.
 * didInitView tells the two paths apart: actionLogin reads credentials from the form or from
 * stored values, then hands them to ServiceManager.serviceLogin with this activity as the
 * ILoadService callback. onSuccessLoad receives the result code and opens HomeActivity on success.
 * On a listed failure it shows a message and builds the form if it is not up yet.
 */
package com.velmedor.mobile.tepatv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.dialog.PopupWaitingDialog;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.velmedor.mobile.tepatv.util.Utils;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;

import java.security.MessageDigest;

public class LoginActivity extends Activity implements View.OnClickListener, ILoadService{

	//interface
	public Button btnLogin, btnForget;
	public TextView txtCall;
	
	public EditText editUser, editPassword;
	
	// waiting dialog
	public PopupWaitingDialog popProgress;
	/**
	 * Set only at the end of initView. While it is false, the form widgets and popProgress are
	 * still null, so actionLogin uses stored credentials and onSuccessLoad builds the form after a
	 * failure.
	 */
	public boolean didInitView = false;
	/**
	 * Passed to serviceLogin on every attempt, and used as the user name when Constants.loginType
	 * is "device".
	 */
	public String mSn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Globals.appContext = getApplicationContext();
		
		//1. Get Serial Number
		String android_id = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Log.v("LoginId", "Android ID: " + android_id);
		// An ID shorter than 18 characters is right-padded with '0' to 18 characters; a longer one
		// is left as it is.
		int length = android_id.length();
		for(int i = 0; i < 18 - length; i++)
			android_id += "0";
		
		String uniqueId = "";
		for(int i = 0; i < android_id.length(); i++)
		{
			// Puts ':' before every even index except 0 and the last one, so an 18-character ID
			// becomes nine pairs, e.g. "0123456789abcdef00" → "01:23:45:67:89:ab:cd:ef:00".
			if(i != 0 && i%2 == 0 && i != android_id.length() - 1)
				uniqueId += ":";
			
			uniqueId += android_id.charAt(i);
		}
		
		Log.v("LoginId", "Unique ID: " + uniqueId);
		// The colon-separated ID is passed through Utils.productSN, and the result is kept as the
		// serial in mSn.
		mSn = Utils.productSN(uniqueId);
		
		//2. Auto login
		mHandler.sendEmptyMessageDelayed(3, 200);
		
		//mopub init
		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(Constants.mopubAdId)
				.withLogLevel(MoPubLog.LogLevel.DEBUG)
				.withLegitimateInterestAllowed(false)
				.build();
		// Message 3, posted above with a 200 ms delay, reaches mHandler after onCreate has
		// returned, so the login decision comes after this setup.
		MoPub.initializeSdk(this, sdkConfiguration, null);
	}
	
	/**
	 * Reached from mHandler when no stored account exists, or from onSuccessLoad after a failed
	 * silent login.
	 */
	public void initView() {
		setContentView(R.layout.activity_login);
		
		//1. Init interface
		btnLogin = findViewById(R.id.btnLoginLogin);
		
		btnForget = findViewById(R.id.btnLoginForget);
		txtCall = findViewById(R.id.btnLoginCall);
		editUser = findViewById(R.id.edit_login_user);
		editPassword = findViewById(R.id.edit_login_password);
		
		// Created only here, which is why onSuccessLoad checks popProgress for null.
		popProgress = new PopupWaitingDialog(this);
		
		btnLogin.setOnClickListener(this);
		btnForget.setOnClickListener(this);
		txtCall.setOnClickListener(this);
		
		// In device mode the user field holds the serial and cannot be focused; otherwise it is
		// prefilled with the email saved in the "ah_firebase" preferences, if there is one.
		if(Constants.loginType.equals("device"))
		{
			editUser.setText(mSn);
			editUser.setFocusable(false);
			editUser.setFocusableInTouchMode(false);
		}else{
			SharedPreferences sp = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE );
			String email = sp.getString("email", "");
			if(email.length() > 0)
				editUser.setText(email);
		}
		
		//2. Init variable
		didInitView = true;
	}

	/**
	 * Shows a toast and stops if the user or the password is empty; otherwise it sends the login
	 * request, whose reply comes back through onSuccessLoad.
	 */
	public void actionLogin(){
		
		//1. Get login data
		String txtUser = "", txtPassword = "";
		
		//If the app has run and the user hit back or did a pre-autologin, we won't have a view so let's use the global user info instead
		if(didInitView)
		{
			txtUser = editUser.getText().toString();
			txtPassword = editPassword.getText().toString();
		}else{
			if(Constants.loginType.equals("device"))
				txtUser = mSn;
			else{
				SharedPreferences sp = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
				txtUser = sp.getString("email", "");
			}
			
			// On the silent path the stored password is sent unchanged; only a password typed into
			// the form is MD5-hashed below.
			txtPassword = Globals.mAccount.mPassword;
		}
	        
		//2. Check data
		if(txtUser.equals("")){
			Toast.makeText(this, getResources().getString(R.string.login_missing_credentials), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(txtPassword.equals("")){
			Toast.makeText(this, getResources().getString(R.string.login_input_password), Toast.LENGTH_SHORT).show();
			return;
		}
	        
		
		//3. Login and handle result
		//3.1 show loading dialog
		if(didInitView)
		{
			// The waiting dialog is shown only when the form exists, anchored to btnForget.
			popProgress.showAtLocation(btnForget, 0, 0);
			
			//2. Md5 password
			txtPassword = md5(editPassword.getText().toString());
		}
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
		// A missing regId yields "", which is still passed to serviceLogin.
		String newFBToken = sp.getString("regId", "");
		
		
		//2. Call service
		ServiceManager.serviceLogin(txtUser, txtPassword, mSn, newFBToken, this);
	}
    
     @Override
     public void onClick(View v) {
    	 switch (v.getId()) {
			case R.id.btnLoginLogin:
				actionLogin();
				break;
	
			default:
				break;
	        }
	    }
     
     //save and go to portal page
     public void goHomePage(){

    	 // Saves the login state, sets showMenu, and starts HomeActivity in a fresh task with the
    	 // old task cleared, so Back does not return here.
    	 Utils.savePreference(LoginActivity.this, true);
		 
		 Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
		 getSharedPreferences("com.velmedor.mobile.tepatv", MODE_PRIVATE).edit().putBoolean("showMenu", true).apply();
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		 startActivity(intent);
     }
     
     /**
      * Produces the lowercase hex MD5 of the string's default-charset bytes; the 16-byte digest
      * becomes 32 characters. Any exception yields "".
      */
     public String md5(final String s) {
        final String MD5 = "md5";
         try {
             // Create MD5 Hash
             MessageDigest digest = java.security.MessageDigest
                 .getInstance(MD5);
             digest.update(s.getBytes());
             byte messageDigest[] = digest.digest();

             // Create Hex String
             StringBuilder hexString = new StringBuilder();
             // %02X keeps leading zeros, so the byte 0x0A becomes "0A", not "A".
             for (int i=0; i<messageDigest.length; i++)
                 hexString.append(String.format("%02X", messageDigest[i]));
             
             return hexString.toString().toLowerCase();

         } catch (Exception e) {
         }
        return "";
     }
     
     private final Handler mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
         	
         	// Loads the saved account into Globals and clears the current stream URL. It logs in
         	// silently only when both the saved ID and the saved password are non-empty; otherwise
         	// it shows the form.
         	if(msg.what == 3){
                 // read preference info
         		 Utils.loadPreference(LoginActivity.this);
         		 Globals.g_currentStreamUrl = "";
         		 
         		 Log.v("PreAutoLogin", Globals.mAccount + " id: " + Globals.mAccount.mID);
         		 
         		 if(!Globals.mAccount.mID.equals("") && !Globals.mAccount.mPassword.equals(""))
         		 {
                      // login
         			actionLogin();
         		 }else{
         			 initView();
         		 }
         	}
         }
     };
     
     //** interface method implementation **//
 	@Override
 	public void onSuccessLoad(int tag) {
     	//1. hide loading dialog
 		if(popProgress != null)
 			popProgress.hide();
     	// 200 opens the home screen. 400, 401, 402, 403 and 999 each show their own toast and,
     	// after a silent attempt, build the form. Any other tag only hides the dialog.
     	switch (tag) {
			case 200:// Login successfully
				goHomePage();
				break;
			case 400:// wrong password
				Toast.makeText(this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
				if(!didInitView)
				{
					initView();
					if(Constants.loginType.equals("device")) // initView shows the saved email otherwise
						editUser.setText(mSn);
				}
				break;

			case 401:// account has been used by others
				Toast.makeText(this, getResources().getString(R.string.login_failed_cocnurrent), Toast.LENGTH_LONG).show();
				if(!didInitView)
				{
					initView();
					if(Constants.loginType.equals("device"))
						editUser.setText(mSn);
				}
				break;
				
			case 402:// user is not pre-exist
				Toast.makeText(this, getResources().getString(R.string.login_failed_user_not_found), Toast.LENGTH_LONG).show();
				if(!didInitView)
				{
					initView();
					if(Constants.loginType.equals("device"))
						editUser.setText(mSn);
				}
				break;
			case 403:// max devices reached
				Toast.makeText(this, getResources().getString(R.string.login_failed_max_devices_reached), Toast.LENGTH_LONG).show();
				if(!didInitView)
				{
					initView();
					if(Constants.loginType.equals("device"))
						editUser.setText(mSn);
				}
				break;
				
			case 999:// No internet
				Toast.makeText(this, getResources().getString(R.string.login_no_internet), Toast.LENGTH_LONG).show();
				if(!didInitView)
				{
					initView();
					if(Constants.loginType.equals("device"))
						editUser.setText(mSn);
				}
				break;

			default:
				break;
 		}
 	}

 	@Override
 	public void showDialog() {
 	}

 	@Override
 	public void hideDialog() {
 	}
    
 	private static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
         
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
 
        return output.toString();
    }
}
