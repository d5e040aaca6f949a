package net.jaldanix.WebServices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One call of the Service_Process web service: the parameter that goes into its request
 * and the Bundle that its answer becomes.
 */
public class WebServicesApi {
	private static final String NAMESPACE = "http://ap.service.example";

	private Context m_context;
	private String m_strAPIName;

	public WebServicesApi(Context context, String apiName) {
		m_context = context;
		m_strAPIName = apiName;
	}

	public String getAPIName() {
		return m_strAPIName;
	}

	/** The API's one parameter, "member": the signed-in member (hermesId) and the map's entries. */
	public PropertyInfo setProperty(HashMap<String, String> hmProperty) {
		SoapObject member = new SoapObject(NAMESPACE, "member");
		member.addProperty("hermesId", m_context.getSharedPreferences("MuseClient_Pref", Activity.MODE_PRIVATE).getString("HERMESID", ""));
		if (hmProperty != null) {
			for (Map.Entry<String, String> entry : hmProperty.entrySet()) {
				member.addProperty(entry.getKey(), entry.getValue());
			}
		}
		PropertyInfo info = new PropertyInfo();
		info.setName("member");
		info.setValue(member);
		return info;
	}

	/**
	 * The answer, {apiName}Response holding {apiName}Result, as a Bundle: errorCode, and for
	 * the list memberCount and member0..memberN-1 (oid, roleId, nickName).
	 */
	public Bundle parseFromSOAP(String apiName, SoapObject soapResponse) {
		Bundle bundle = new Bundle();
		SoapObject result = (SoapObject) soapResponse.getProperty(apiName + "Result");
		bundle.putString("errorCode", result.getProperty("errorCode").toString());
		int memberCount = 0;
		for (int i = 0; i < result.getPropertyCount(); i++) {
			if (result.getProperty(i) instanceof SoapObject) {
				SoapObject member = (SoapObject) result.getProperty(i);
				Bundle memberBundle = new Bundle();
				memberBundle.putString("oid", member.getProperty("oid").toString());
				memberBundle.putString("roleId", member.getProperty("roleId").toString());
				memberBundle.putString("nickName", member.getProperty("nickName").toString());
				bundle.putBundle("member" + memberCount, memberBundle);
				memberCount++;
			}
		}
		bundle.putInt("memberCount", memberCount);
		return bundle;
	}
}
