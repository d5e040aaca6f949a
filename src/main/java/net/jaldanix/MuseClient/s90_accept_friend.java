/*
 * Shows the pending friend invitations for the stored Hermes ID and lets the user accept or refuse
 * each one through SOAP calls. onCreate and the Refresh button both run checkNetwork and then
 * search_invitation_list, which fetches the list on an AsyncTask and rebuilds the list adapter,
 * wiring each row's buttons to acceptListener and refuseListener. Those listeners find the
 * matching InviteItem, store its ID in m_selectItem and send the answer on another AsyncTask;
 * webServiceRequest reads that field to build the call. Every web call runs in doInBackground and
 * every screen change in onPostExecute.
 */
package net.jaldanix.MuseClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class s90_accept_friend extends Activity {
	/**
	 * -1 means no orientation has been locked yet; onConfigurationChanged sets it once and reuses
	 * it afterwards.
	 */
	private int m_nOrientation = -1;
	
	private ListView inviteListView;
	/**
	 * The refresh task clears and refills this list, and the row listeners search it by email;
	 * both do so on the UI thread.
	 */
	private List<InviteItem> inviteMemberList = new ArrayList<InviteItem>();
	
	private Button m_butBack1 = null;
	private Button m_butBack2 = null;
	private Button m_butRefresh = null;
	
	/**
	 * Empty until a value is stored under HERMESID; an empty ID skips the first fetch and makes
	 * Refresh show the nothing-to-accept alert.
	 */
	private String m_strHermesID = "";
	/**
	 * "na" means no connected network; checkNetwork overwrites it before each place that reads it.
	 */
	private String m_strNetworkType = "na";
	
	/**
	 * Role ID of the invite being answered, written in doInBackground just before
	 * webServiceRequest reads it for the roleOid property.
	 */
	private String m_selectItem;

	private SharedPreferences m_share;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s90_accept_friend);
		
        // The Hermes ID is read only here, so a value stored while this screen is open is not seen
        // until the activity is created again.
        m_share = getSharedPreferences("MuseClient_Pref", Activity.MODE_PRIVATE);

        m_strHermesID = m_share.getString("HERMESID","");
		
	    m_butBack1 = (Button)findViewById(R.id.butBack1);
	    m_butBack1.setOnClickListener(ButtonClickListener);
				
	    m_butBack2 = (Button)findViewById(R.id.butBack2);
	    m_butBack2.setOnClickListener(ButtonClickListener);

	    m_butRefresh = (Button)findViewById(R.id.butRefresh);
	    m_butRefresh.setOnClickListener(ButtonClickListener);
		
		inviteListView = (ListView)findViewById(R.id.listHermesDDS);
		inviteListView.setDividerHeight(0);
		
		// The list loads at start only when a network is up and an ID is stored; otherwise it
		// stays empty until Refresh.
		checkNetwork();
		if(!m_strNetworkType.equals("na") && !m_strHermesID.equals(""))
		{
			search_invitation_list();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * On the first configuration change this requests the orientation opposite to the one just
	 * reported, so landscape becomes portrait and portrait becomes landscape, and every later
	 * change requests that same value again. If the orientation is neither, the field stays -1,
	 * which is SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (m_nOrientation == -1) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		setRequestedOrientation(m_nOrientation);
	}
	
	/**
	 * Handles a row's Accept button, whose tag must be that row's InviteList_Adapter.InviteHolder.
	 * Each InviteItem whose email equals the row's email text starts its own Member_Invite_Accept
	 * request.
	 */
	private View.OnClickListener acceptListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder)view.getTag();
			
			final TextView name = holder.name;
			final TextView email = holder.email;
			final Button accept = holder.accept;
			final Button refuse = holder.refuse;
			
			for(InviteItem item : inviteMemberList) {
				if(holder.email.getText().equals(item.getEmail())) {
					new AsyncTask<Void, Void, Bundle>() {
						@Override
						protected Bundle doInBackground(Void... params) {
							Bundle memberResult = new Bundle();
							m_selectItem = String.valueOf(item.getID());
							WebServicesApi mem_InviteAccept = new WebServicesApi(s90_accept_friend.this, "Member_Invite_Accept");
						    memberResult = webServiceRequest(mem_InviteAccept);
						    return memberResult;
						}

						@Override
						protected void onPostExecute(Bundle memberResult) {
						    // Drops the result if the screen is closing, since showing a dialog on
						    // a finishing activity can fail.
						    if (isFinishing()) return;
						    if(memberResult.getString("errorCode").lastIndexOf("I") == -1) {
						    	new AlertDialog.Builder(s90_accept_friend.this)
						        .setTitle(getString(R.string.app_name))
						        .setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this, memberResult.getString("errorCode")))
						        .setIcon(android.R.drawable.ic_dialog_alert)
						        .setPositiveButton(getString(android.R.string.ok), null)
						        .show();
						    }
						    else {
						        name.setTextColor(s90_accept_friend.this.getResources().getColor(android.R.color.darker_gray));
						        email.setTextColor(s90_accept_friend.this.getResources().getColor(android.R.color.darker_gray));
						        accept.setEnabled(false);
						        refuse.setEnabled(false);
						        Toast.makeText(s90_accept_friend.this, getString(R.string.lblMsg_Accepted), Toast.LENGTH_SHORT).show();
						    }
						}
					}.execute();
				}
			}
		}
	};
	
	/**
	 * Same flow as acceptListener, but it sends Member_Invite_Refuse and shows the refused message
	 * on success.
	 */
	private View.OnClickListener refuseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder)view.getTag();
			
			final TextView name = holder.name;
			final TextView email = holder.email;
			final Button accept = holder.accept;
			final Button refuse = holder.refuse;
			
			for(InviteItem item : inviteMemberList) {
				if(holder.email.getText().equals(item.getEmail())) {
					new AsyncTask<Void, Void, Bundle>() {
						@Override
						protected Bundle doInBackground(Void... params) {
							Bundle memberResult = new Bundle();
							m_selectItem = String.valueOf(item.getID());
							WebServicesApi mem_InviteRefuse = new WebServicesApi(s90_accept_friend.this, "Member_Invite_Refuse");
						    memberResult = webServiceRequest(mem_InviteRefuse);
						    return memberResult;
						}

						@Override
						protected void onPostExecute(Bundle memberResult) {
						    if (isFinishing()) return;
						    if(memberResult.getString("errorCode").lastIndexOf("I") == -1) {
						    	new AlertDialog.Builder(s90_accept_friend.this)
						        .setTitle(getString(R.string.app_name))
						        .setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this, memberResult.getString("errorCode")))
						        .setIcon(android.R.drawable.ic_dialog_alert)
						        .setPositiveButton(getString(android.R.string.ok), null)
						        .show();
						    }
						    else {
						        name.setTextColor(s90_accept_friend.this.getResources().getColor(android.R.color.darker_gray));
						        email.setTextColor(s90_accept_friend.this.getResources().getColor(android.R.color.darker_gray));
						        accept.setEnabled(false);
						        refuse.setEnabled(false);
						        Toast.makeText(s90_accept_friend.this, getString(R.string.lblMsg_Refused), Toast.LENGTH_SHORT).show();
						    }
						}
					}.execute();
				}
			}
		}
	};
	
	/**
	 * Serves both Back buttons and Refresh; Refresh checks the network again first, so each press
	 * reflects the current connection.
	 */
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			if ((v == m_butBack1) || (v == m_butBack2)) {
				finish();
			}		
			else if (v == m_butRefresh) {
				checkNetwork();
				if(m_strNetworkType.equals("na")) {
					showAlertDialog(getString(R.string.lblNetworkIsNATitle), getString(R.string.lblNetworkIsNAMessage));
				} 
				else {
					if (m_strHermesID.equals(""))  {
						showAlertDialog(getString(R.string.lblTitleNothingToAccept), getString(R.string.lblMessageNothingToAccept));
					}
					else {
						search_invitation_list();
					}
				}
			}
		}
	};
	
	/**
	 * Fetches the invitation list in the background, then replaces the whole list and adapter on
	 * the UI thread.
	 */
	private void search_invitation_list() {
		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... params) {
				Bundle memberResult = new Bundle();
		
				WebServicesApi mem_InviteList = new WebServicesApi(s90_accept_friend.this, "Member_Invite_List");
			    memberResult = webServiceRequest(mem_InviteList);
			    return memberResult;
			}

			@Override
			protected void onPostExecute(Bundle memberResult) {
			    // memberCount tells how many bundles named member0, member1 and so on follow; for
			    // a count of 2 the loop reads member0 and member1.
			    int memberCnt = memberResult.getInt("memberCount");
			    Log.d("", "errorCode ? " + memberResult.getString("errorCode"));		
	    
			    if( memberResult.getString("errorCode").indexOf("I") == -1 ) {
			    	memberCnt=0;
			    }
	    
			    inviteMemberList.clear();
	    
			    for( int i=0; i < memberCnt; i++ )  {
			    	Bundle temp = memberResult.getBundle("member"+String.valueOf(i));
	    	
			    	Log.d("", temp.getString("oid"));
					Log.d("", temp.getString("roleId"));
					Log.d("", temp.getString("nickName"));

			    	// oid must be a decimal integer string, because Integer.parseInt throws on
			    	// anything else and would stop this callback.
			    	inviteMemberList.add( new InviteItem(temp.getString("nickName"), temp.getString("roleId"), Integer.parseInt(temp.getString("oid")) ) );
			    }
	    
			    // A new adapter is built on every fetch, so rows from the previous fetch are
			    // dropped.
			    InviteList_Adapter inviteAdapter = new InviteList_Adapter(s90_accept_friend.this, R.layout.item_invite,inviteMemberList, acceptListener, refuseListener);
			    inviteListView.setAdapter(inviteAdapter);		
			}
		}.execute();
	}

	/**
	 * Sends a blocking SOAP 1.1 call named after wsApi's API name and returns the parsed result as
	 * a Bundle. It must run off the UI thread, and each of its three callers runs it in
	 * doInBackground.
	 */
	private Bundle webServiceRequest(WebServicesApi wsApi) {
		String NAMESPACE = "http://ap.service.example";
		String METHOD_NAME = wsApi.getAPIName();
		String URL = "http://ap.service.example/Service_Process.asmx";
		
		SoapObject request = null;
		
		HttpTransportSE androidHttpTransport = null;
		
		request = new SoapObject(NAMESPACE, METHOD_NAME);
		
		Bundle memberInfo = new Bundle();
		
		// Only these three API names add a property; Accept and Refuse both send the selected role
		// ID as roleOid, so m_selectItem must be set before the call.
		if( wsApi.getAPIName().equals("Member_Invite_List") )	{
			
			request.addProperty(wsApi.setProperty(null));
		}
		else if( wsApi.getAPIName().equals("Member_Invite_Accept") ) {
			HashMap<String, String> hmProperty = new HashMap<String, String>();
			hmProperty.put("roleOid", m_selectItem);
			
			request.addProperty(wsApi.setProperty(hmProperty));
		}
		else if( wsApi.getAPIName().equals("Member_Invite_Refuse") ) {
			HashMap<String, String> hmProperty = new HashMap<String, String>();
			hmProperty.put("roleOid", m_selectItem);
			
			request.addProperty(wsApi.setProperty(hmProperty));
		}
		
		SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelop.setOutputSoapObject(request);
		// dotNet makes ksoap2 write the request in the form .NET services expect, and
		// implicitTypes leaves out xsi:type attributes.
		envelop.dotNet = true;
		envelop.implicitTypes = true;
		envelop.setAddAdornments(false);
		
		androidHttpTransport = new HttpTransportSE(URL);
		
		// The SOAPAction is the namespace, a slash and the method name. I/O and parse errors are
		// only logged, and the method then goes on with no usable body.
		try {
			androidHttpTransport.call(NAMESPACE+"/"+wsApi.getAPIName(), envelop);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		// A fault or a missing body is not a SoapObject, so it becomes null and is returned as
		// error code E00004.
		SoapObject result = envelop.bodyIn instanceof SoapObject ? (SoapObject)envelop.bodyIn : null;
		
		Log.i("","WebServices result="+result);
		
		if(result==null){
			memberInfo.putString("errorCode", "E00004");
		}
		else {
			memberInfo = wsApi.parseFromSOAP(wsApi.getAPIName(), result);
		}

		return memberInfo;
	}
	
	/**
	 * Records whether the active network is Wi-Fi, any other connected type (stored as "3G"), or
	 * absent ("na").
	 */
	private void checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnected()) {
        	if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
        	{
        		m_strNetworkType = "WiFi";
        	} else {
        		m_strNetworkType = "3G";
        	}
        } else {
        	m_strNetworkType = "na";
        }
	}	
	
	/**
	 * Plain one-button alert used by the Refresh checks.
	 */
	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(s90_accept_friend.this)
        .setTitle(Title)
        .setMessage(message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("OK", null)
        .show();
	}
	

}
