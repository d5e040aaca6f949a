/*
 * Serves as the entry screen that either forwards the user straight on or shows login, register
 * and bypass buttons. onCreate reads the launch extras and the private "MuseClient_Pref"
 * preferences to choose one of four paths: a UniPCC hand-off, a Reset that wipes stored
 * credentials, a revisit that jumps to s80_choose_device or MuseClient, or staying here. It then
 * wires the buttons and fills m_strGoogleAccount from the credential store or the device's
 * accounts. The login and register buttons check connectivity through checkNetwork before opening
 * their screens. A WebView popup runs an OAuth2 authorization-code flow whose redirect handler
 * stores the token, then calls fetchGoogleEmail and retrieveProfile, which share the
 * SharedPreferencesCredentialStore, and finally dispatchAccount when the email is verified.
 */
package net.jaldanix.MuseClient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class s10_welcome extends Activity{
    public String TAG = "s10_welcome";
 	
	/**
	 * Holds -1 until the first configuration change, then keeps the orientation locked by
	 * onConfigurationChanged.
	 */
	private int m_nOrientation = -1;
	private Button m_butLoginHermesDDS; 
	private Button m_butRegisterHermesDDS; 
	private Button m_butBypass; 
	/**
	 * Set only by checkNetwork to "na", "WiFi" or "3G", and read right after each call.
	 */
	private String m_strNetworkType;
	private String m_strAction = ""; 
	/**
	 * Filled in onCreate from the credential store or a device account; the login button passes it
	 * on as HermesDDSID and the web login form gets it typed into its Email field.
	 */
	private String m_strGoogleAccount = "";
	Context mContext;

	private TextView m_lblMsg;
	
	private Tracker m_tracker = null;
	private double m_dSampleRate = 100;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older instance cannot wipe a newer one's reference.
	 */
	static Activity g_ps10_welcome;

	/**
	 * Dispatches by button identity. Login and register refresh m_strNetworkType first and show an
	 * alert instead of navigating when no network is connected; bypass needs no network.
	 */
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) { 
			if (v== m_butLoginHermesDDS) {
				checkNetwork();
				if (m_strNetworkType.equals("na"))
		 	   		showAlertDialog(getString(R.string.lblNetworkIsNATitle) ,getString(R.string.lblNetworkIsNAMessage)); 
		 	   	else {
					Intent  intent = new Intent();
					Bundle	bundle = new Bundle();
					bundle.putString("Action", "");	
					bundle.putString("HermesDDSID", m_strGoogleAccount);	
					intent.putExtras(bundle);
					// This screen is not finished here, so Back from the login screen returns to
					// it.
					intent.setClass(s10_welcome.this, s20_login_hermesdds.class);
					startActivity(intent);
		 	   	}
			} else if (v==m_butRegisterHermesDDS) {
				checkNetwork();
				if (m_strNetworkType.equals("na"))
		 	   		showAlertDialog(getString(R.string.lblNetworkIsNATitle) ,getString(R.string.lblNetworkIsNAMessage)); 
		 	   	else {
					startActivity(new Intent(s10_welcome.this, s30_google_login.class));
		 	   	}
			} else if (v== m_butBypass) {
				// Bypass starts device selection as "JustInstalled" with empty credentials and
				// finishes this screen, so Back does not return to it.
				Intent  intent = new Intent();
				Bundle	bundle = new Bundle();
				bundle.putString("Action", "JustInstalled");
				bundle.putString("HermesDDSID", "");	
				bundle.putString("HermesDDSPWD", "");	
				intent.putExtras(bundle);
				intent.setClass(s10_welcome.this, s80_choose_device.class);
				startActivity(intent);
				finish();
	 	   	}
		
		}//end of onClick()
	};
     
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
   	super.onCreate(savedInstanceState);
        setContentView(R.layout.s10_welcome);
        
		// The thread policy only logs disk and network access on the main thread; the token
		// exchange and userinfo request started from the WebView callback run on that thread and
		// are reported here.
		StrictMode.ThreadPolicy policy = 
		           new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		   
		// penaltyDeath makes a leaked SQLite object end the process instead of just logging it.
		StrictMode.VmPolicy vmPolicy = 
			        new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmPolicy);
		
        g_ps10_welcome = this;
        
		Log.i("s10_welcome","onCreate()");


		Intent intent = getIntent();
	    Uri intentUri = intent.getData();

	    // Starts analytics for this activity; onStop and onRestart pair activityStop and
	    // activityStart with this call.
	    EasyTracker.getInstance().setContext(this);
	    EasyTracker.getInstance().activityStart(this);       
	    m_tracker = EasyTracker.getTracker();
	    m_tracker.setSampleRate(m_dSampleRate);
	    
	    // A launch URI with utm_source records the URI path as the campaign; otherwise a referrer
	    // query parameter is recorded. A URI with neither is ignored.
	    if (intentUri != null) {
	        if ( intentUri.getQueryParameter("utm_source") != null) { // Campaign tracking
	            EasyTracker.getTracker().setCampaign(intentUri.getPath());
	        }
	        else if ( intentUri.getQueryParameter("referrer") != null) { // Application Referrals
	            EasyTracker.getTracker().setReferrer(intentUri.getQueryParameter("referrer"));
	        }    
	    }
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
	    
	    Bundle bundle = s10_welcome.this.getIntent().getExtras();
	    // Missing extras count as an empty Action, so the string checks below never see null.
	    m_strAction = (bundle==null)?"": bundle.getString("Action", "");	
	    
	    SharedPreferences preferences = getSharedPreferences( "MuseClient_Pref", MODE_PRIVATE);
	    int nUsageCount =   preferences.getInt("UsageCount", 0);	
	    String strLastActivity =   preferences.getString("LastActivity", "MuseClientActivity");	
	    Log.i("","strLastActivity="+strLastActivity);
		
		// Forwards all received extras plus UniPCC_Login=true to device selection with CLEAR_TOP.
		// It then finishes this screen and any live login or register screen through their static
		// references.
		if (bundle!=null && m_strAction.equalsIgnoreCase("UniPCC")  ) { 
			Intent intent2 = new Intent(s10_welcome.this, s80_choose_device.class);
			bundle.putBoolean("UniPCC_Login", true);
            intent2.putExtras(bundle);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
            Log.i("s10_welcome", "Open form UniPCC");
            startActivity(intent2);
            // finish() does not return from onCreate, so the button wiring and account lookup
            // below still run before the activity is torn down.
            finish();
			
            if (s20_login_hermesdds.g_ps20_login_hermesdds!=null)  s20_login_hermesdds.g_ps20_login_hermesdds.finish();
            if (s50_register_hermesdds.g_ps50_register_hermesdds!=null) s50_register_hermesdds.g_ps50_register_hermesdds.finish();
       } else if (m_strAction.equals("Reset") ){
		    Log.i("","s10=Reset");
			//to clear google account
			credentialStore.clearAccountInfo();
			SharedPreferences preferences0 = getSharedPreferences( "MuseClient_Pref", MODE_PRIVATE);
			preferences0.edit()
				.putString("HERMESID", "")
				.putString("HERMESPWD", "")
				.putInt("UsageCount", 0)
				.commit();
		} else if (nUsageCount > 0){
		    Log.i("","s10=Revisit");
		    if (strLastActivity.equals("MainActivity") ) {
				Intent intent2 = new Intent();
				Bundle bundle2 = new Bundle();
				bundle2.putString("Action", "Revisit");
				intent2.putExtras(bundle2);
				intent2.setClass(this, s80_choose_device.class);
				startActivity(intent2);	
		    } else {
				Intent intent2 = new Intent();
				Bundle bundle2 = new Bundle();
				bundle2.putString("Action", "Revisit");
				intent2.putExtras(bundle2);
				intent2.setClass(this, MuseClient.class);
				startActivity(intent2);		    	
		    }
			finish();
		} else {
		    Log.i("","s10=(other)");
	    }
		
		m_lblMsg = (TextView) findViewById(R.id.lblMsg);
	
		m_butLoginHermesDDS = (Button) findViewById(R.id.butLoginHermesDDS); 
		m_butLoginHermesDDS.setOnClickListener(ButtonClickListener);
		
		
		m_butRegisterHermesDDS = (Button) findViewById(R.id.butRegisterHermesDDS); 
		m_butRegisterHermesDDS.setOnClickListener(ButtonClickListener);
		

		m_butBypass = (Button) findViewById(R.id.butBypass); 
		m_butBypass.setOnClickListener(ButtonClickListener);
		
		    		
    		mContext = getApplicationContext();
		// A stored email wins. Only when it is empty is the first device account of type
		// "com.google" whose name matches the email pattern taken; with no such account the field
		// stays empty.
		m_strGoogleAccount = credentialStore.getGoogleEmail();
		Log.i("s10_welcome","m_strGoogleAccount="+m_strGoogleAccount);
 		if (m_strGoogleAccount.equals("") ){
	        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        Account[] accounts = AccountManager.get(this).getAccounts();
	        for (Account a : accounts) {
	            if (emailPattern.matcher(a.name).matches() && a.type.equals("com.google")) {
	                m_strGoogleAccount = a.name;
	                break;
	            }
	        } 
		}
 		Log.i("s10_welcome","m_strGoogleAccount="+m_strGoogleAccount);

		try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
					String myVerName = pi.versionName;
	       
					// A version name containing "-CN" after its first character hides the register
					// button and shows a welcome message whose links LinkMovementMethod makes
					// clickable.
					if (myVerName.lastIndexOf("-CN")>0) {
						m_butRegisterHermesDDS.setVisibility(View.GONE);
		
							// Display a welcome message with a hyperlink
							TextView txt_WelcomeMessage = (TextView) findViewById(R.id.lblMsg);
							txt_WelcomeMessage.setText(R.string.lblWelcomeMessage_CN);
							txt_WelcomeMessage.setMovementMethod(LinkMovementMethod.getInstance());
					} 
		    	} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
		    	}
		
       	}//end of OnCreate()
    
    
    	@Override
	public void onStart() {
	    	super.onStart();
	    	Log.i(TAG, "onStart");
    	}
    
    	@Override
	public void onResume() {
	    	super.onResume();
	    	Log.i(TAG, "onResume");
    	}
    
    	@Override
	public void onPause() {
	    	super.onPause();
	    	Log.i(TAG, "onPause");
    	}
    
    	@Override
	public void onStop() {
	    	super.onStop();
	    	Log.i(TAG, "onStop");
	    	// Ends the analytics session begun in onCreate or onRestart.
	    	EasyTracker.getInstance().activityStop(this);
    	}
	
    	@Override
	public void onRestart() {
	    	super.onRestart();
	    	Log.i(TAG, "onReStart");
	    	// Resumes analytics after onStop; the first start is covered by onCreate, so this is
	    	// not doubled on launch.
	    	EasyTracker.getInstance().activityStart(this);
    	}
    
        @Override
	public void onDestroy() {
        	  super.onDestroy();
        	Log.i(TAG, "onDestroy");
        	if (g_ps10_welcome == this) g_ps10_welcome = null;
    	}
	
	/**
	 * Any connected network that is not WiFi is reported as "3G".
	 */
	private void checkNetwork(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);  
   	 	NetworkInfo info = cm.getActiveNetworkInfo();  

		 // No active network and a network that is not yet connected both count as unavailable.
		 if ( (info == null) || (!info.isConnected()) ){  
	 		 m_strNetworkType = "na";
		 }
   	 
   	  else {	  
   		   if(info.getType() == ConnectivityManager.TYPE_WIFI){  
  		   		m_strNetworkType = "WiFi"; 
  		   } else {  
   			   m_strNetworkType = "3G";
  		   } 
   	  }
	   
	}

	/**
	 * Filled by retrieveProfile and left unchanged when its request fails.
	 */
	private Person profile;
	WebView webview;
    /**
     * Assigned in onCreate; the OAuth callbacks and retrieveProfile need it set before they run.
     */
    private SharedPreferences prefs;
    static final int HTTP_RESPONSE_503 = 503;
    
	/**
	 * Opens a full-screen focusable popup whose WebView shows the OAuth2 authorization page for
	 * the email scope. The localhost redirect carries either a code, exchanged for a token, or an
	 * error, which clears stored credentials; the popup then closes.
	 */
	private void showLoginWindow(Context context, View parent){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		 DisplayMetrics metrics = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(metrics);
 
		 View vPopupWindow = inflater.inflate(R.layout.s30_login_google, null, false);
		 final PopupWindow pw = new PopupWindow(vPopupWindow, metrics.widthPixels, metrics.heightPixels, true);
		 
		 LinearLayout mLayout = (LinearLayout)vPopupWindow.findViewById(R.id.login_linear);
		 
		 // Back on key down closes the popup; returning false leaves the event to other handlers.
		 mLayout.setOnKeyListener(new View.OnKeyListener()
		    { 
		        public boolean onKey( View v, int keyCode, KeyEvent event ) 
		        {
		            if( event.getAction() == KeyEvent.ACTION_DOWN )
		            { 
		                if(keyCode == KeyEvent.KEYCODE_BACK)
		                { 
		                	pw.dismiss();
		                }
		            }
		            Log.i("","Exit-1");
		            return false; 
		        } 
		    });
		 webview = (WebView) vPopupWindow.findViewById(R.id.GooglePlus);
		 webview.setVisibility(View.VISIBLE);
		 
		 WebSettings webSettings = webview.getSettings();
		 webSettings.setJavaScriptEnabled(true);

		 
		 webview.setOnKeyListener(new View.OnKeyListener()
		    { 
		        public boolean onKey( View v, int keyCode, KeyEvent event ) 
		        {
		            if( event.getAction() == KeyEvent.ACTION_DOWN )
		            { 
		                if(keyCode == KeyEvent.KEYCODE_BACK)
		                { 
		                	pw.dismiss();
		                }
		            }
		            Log.i("","Exit-2");
		            return false;  
		        } 
		    });
		 
		 // Touch down or up gives the WebView focus so the page's text fields can take key input;
		 // returning false still lets the WebView handle the touch.
		 webview.setOnTouchListener(new View.OnTouchListener()
		 { 
		     public boolean onTouch( View v, MotionEvent event ) 
		     {
		         switch( event.getAction() )
		         {
		             case MotionEvent.ACTION_DOWN:
		             case MotionEvent.ACTION_UP:
		                 if( !v.hasFocus() )
		                 {
		                     v.requestFocus();
		                     
		                 }
		                 break;
		         }
		         Log.i("","Exit-3");
		         return false; 
		     } // end onTouch()
		 }); 
		 
		 // configuration for google web login
		 
		 //getting the login url using the client id
		    String webLoginUrl = new GoogleAuthorizationRequestUrl("YOUR_CLIENT_ID.apps.googleusercontent.com",
		            "http://localhost", "https://www.googleapis.com/auth/userinfo.email").build();

		    // Runs on every finished page. Only the localhost redirect is processed; afterwards
		    // each page, the redirect included, gets a script writing m_strGoogleAccount into the
		    // element with id Email.
		    webview.setWebViewClient(new WebViewClient() {
		        @Override
				public void onPageFinished(WebView view, String url) {
		        	if (url.startsWith("http://localhost")) {
		        		Log.d("Page Finished", "");
		                try {
		                	if (url.indexOf("code=") != -1) {
		                		String authorizationCode = url.substring("http://localhost".length() + 7,
		                	            url.length());
		                	
		                		AccessTokenResponse accessTokenResponse;
		                	
		                		// The exchange runs synchronously; an IOException skips storing
		                		// and all later steps, but the popup is still dismissed.
		                		accessTokenResponse =
		                        new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(),
		                                new JacksonFactory(), "YOUR_CLIENT_ID.apps.googleusercontent.com", "", authorizationCode,
		                                "http://localhost").execute();
		                	
		                		Log.d("OAuthActivity", "tocken received");
		                	
		                		// The token is written before retrieveProfile runs, because that
		                		// method reads it back from the store.
		                		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		                		credentialStore.write(accessTokenResponse);
		                	
		                		view.setVisibility(View.INVISIBLE);

		                		//get the google account email address
		                		fetchGoogleEmail( accessTokenResponse.accessToken ); 
		               		
		                		retrieveProfile();
		                	
		                		if(credentialStore.getVerified()){
		                			dispatchAccount(credentialStore.getGoogleEmail());
		                		}
		                	
		                		Log.d("OAuthActivity", "tocken stored");
		                	} else if (url.indexOf("error=") != -1) {
		                		view.setVisibility(View.INVISIBLE);

		                		//clear all account infos, so they can re-enter
		                		SharedPreferencesCredentialStore.getInstance(prefs).clearCredentials();
		                	}
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		                pw.dismiss();
		             }
		        	
		            	 // Prepopulate textbox with the google account
		            	 webview.loadUrl("javascript:document.getElementById('Email').value='" + m_strGoogleAccount + "';");
		         }	
		    });

		    // setOnKeyListener replaces the listener registered earlier on the WebView, so this
		    // handler is the active one: Enter on an edit field shows the soft keyboard and
		    // consumes the key, Back closes the popup.
		    webview.setOnKeyListener(new View.OnKeyListener() {
		                 public boolean onKey(View v, int keyCode, KeyEvent event) 
		                 {
		                     if ((keyCode == KeyEvent.KEYCODE_ENTER))
		                     {
		                    		 	WebView.HitTestResult hr = webview.getHitTestResult();
	
		                    		 	if (hr.getType()==WebView.HitTestResult.EDIT_TEXT_TYPE){
		                    		 		//show the keyboard
		                    		 		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		                    		 		mgr.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
		                    		 		return true;
		                    		 	}
		                     }
		                     else if(keyCode == KeyEvent.KEYCODE_BACK)
				         	 {
		                    		 pw.dismiss();
		                    		 return true;
				         	 }
		                     return false; 
		                 }
		            });
		    
		    webview.loadUrl(webLoginUrl);

		    pw.showAtLocation(parent, Gravity.CENTER, 20, 0);
		    
		    webview.requestFocus();
	 }
	
	/**
	 * Will retrieve the Plus Profile data
	 */
	private void retrieveProfile() {
	        try {
	            JsonFactory jsonFactory = new JacksonFactory();
	            HttpTransport transport = new NetHttpTransport();
	            Plus.Builder b = null;

	            SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
	            AccessTokenResponse accessTokenResponse = credentialStore.read();
	            GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(
	                    accessTokenResponse.accessToken, transport, jsonFactory, "YOUR_CLIENT_ID.apps.googleusercontent.com", "",
	                    accessTokenResponse.refreshToken);


				b = Plus.builder(transport, jsonFactory)
	                    .setApplicationName("eLookMobileViewer/1.2");
	            b.setHttpRequestInitializer(accessProtectedResource);

	            Plus plus = b.build();

	            profile = plus.people().get("me").execute();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }
	    }
	
	
/**
 * Calls the userinfo endpoint with the token as a query parameter and stores the returned email.
 * Non-200 responses change nothing; transport failures build a 503 error object through genError,
 * whose result is not kept.
 */
private void fetchGoogleEmail( String a_strToken ){
		
		String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=" + a_strToken; 
		
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet( gpUrl );

		//Making HTTP Request
		try {
		    HttpResponse response = httpClient.execute(httpGet);
		    
		    //Test http status
		    if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		    { 
				HttpEntity httpEntity = response.getEntity();

					if (httpEntity != null) {
		    			InputStream instream = httpEntity.getContent();
		    			String jsonstr = convertStreamToString( instream );
		    			Log.e("jsonstr======", "" + jsonstr);
		    			  
		    			// Closing the input stream will trigger connection release
		    	      instream.close();
		    	      
		    	      JSONObject jsonObj;
		    	      
		    	      try {
		    	          jsonObj = new JSONObject(jsonstr );
		    	          // Without "email" this throws and nothing is stored. With email but no
		    	          // verified_email, the email is stored and the verified flag is left as
		    	          // it was; values other than "true" or "false" also leave it unchanged.
		    	          credentialStore.setGoogleEmail(jsonObj.getString("email"));
		    	          
		    	          if(jsonObj.getString("verified_email").equals("true") ){
		    	          	credentialStore.setVerified(true);
		    	          }else if(jsonObj.getString("verified_email").equals("false") ){
		    	          	credentialStore.setVerified(false);
		    	          }
		    	          
		    	      } catch (JSONException e) {
		    	          e.printStackTrace();
		    	      }
					} else {
		    			genError(response.getStatusLine().getStatusCode(), response.getStatusLine().toString() );      
					}
		    	    
				}
		} catch (ClientProtocolException err) {
		      try {
				genError(HTTP_RESPONSE_503, "Exception: ClientProtocolException" );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException err) {
		      try {
				genError(HTTP_RESPONSE_503, "Exception:IOException");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException err) {
		      try {
				genError(HTTP_RESPONSE_503, "Exception:JSONException");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception err) {
		      try {
				genError(HTTP_RESPONSE_503, "Exception: Exception " + err.toString() );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} finally {
		      // Runs on every path and releases the connection.
		      httpGet.abort();
		}    

	}
	
	// server side error
	public static JSONObject genError(Integer a_iErrno,  String strMsg) throws JSONException{
		
		String strError="{error: {code: \"" + a_iErrno.toString() + "\", message: \"" + strMsg + "\"}}";
    	
		return new JSONObject(strError);
	}
	
		
	/**
	 * Reads line by line and appends "\n" after each, so "a\nb" comes back as "a\nb\n". A read
	 * error returns what was read so far; the stream is closed either way.
	 */
	public static String convertStreamToString(InputStream is) {
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        try {
		            is.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    return sb.toString();
	}
	
	/**
	 * Will dispatch the retrieved account-data to s50_register_hermesdds.
	 */
private void dispatchAccount(String mail) {
	
	Bundle	bundle = new Bundle();
	
	//setup new action
	Intent intent = new Intent();
	intent.setClass(s10_welcome.this, s50_register_hermesdds.class);
	bundle.putString("Action", "Register_Account");
	bundle.putString("HermesDDSID", "");	
	bundle.putString("GoogleMail", mail);
	intent.putExtras(bundle);
	startActivity(intent);
}
	
	/**
	 * The OK button only dismisses the dialog.
	 */
	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("OK", null)
		.show();
	}
 	
	/**
	 * The first call locks the orientation opposite to the one now in effect, so a switch to
	 * landscape locks portrait; later calls reapply that lock. Any other orientation leaves -1,
	 * which is SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	
		if (m_nOrientation == -1){
	        if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
	        		m_nOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        else if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)
			m_nOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		setRequestedOrientation(m_nOrientation);
		
	}
	
}//end of s10_welcome
