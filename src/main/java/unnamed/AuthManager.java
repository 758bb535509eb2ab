package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Maintains server-assigned user credentials.  The credentials returned by the server are
 * stored in static fields. They can be accessed by any component needing to know them by using
 * the static getXXX() methods.
 * <p>
 * isAuthenticated() method simply indicates that the credentials have been retrieved at
 * some time in the past.  It does not indicate that the user is currently authenticated with the
 * site.
 * 
 * @class AuthManager
 */
public final class AuthManager {
	/**
	 * Static state shared by all callers and written from the background task's thread.
	 */
	private static boolean authenticated = false;
	private static String subId;
	private static String msisdn;
	private static String deviceType;

	/**
	 * Retrieves auth info for this device from the server in a background task.
	 * 
	 * @method authenticate
	 * @param url
	 * 	String, URL to retrieve data from
	 * @param action
	 * 	String, POST action to perform
	 * @param subId
	 * 	String, current SUBID value client already has
	 * @param msisdn
	 * 	String, current MSISDN value client already has
	 * @param deviceType
	 * 	String, current DEVICETYPE value client already has
	 * @param handler
	 * 	ResultHandler, used to deliver result of authentication as a short return value
	 */
	public static void authenticate(String url, String action, 
			String subId, String msisdn, String deviceType, ResultHandler handler) {
		// Null arguments are left out of the request rather than sent empty.
		Hashtable params = new Hashtable();
		if (subId != null)
			params.put("SUBID", subId);
		if (msisdn != null)
			params.put("MSISDN", msisdn);
		if (deviceType != null)
			params.put("DEVICETYPE", deviceType);
		BackgroundTask task = new BackgroundTask() {
			private String postUrl;
			private String postAction;
			private Hashtable postParams;
			private ResultHandler postHandler;
			private Hashtable response;
			{
				response = new Hashtable();
				postUrl = url;
				postAction = action;
				postParams = params;
				postHandler = handler;
			}

			public final void run() { 
				Log.log(0, "Authenticating...");
				// 0 reports success; each failure below sets its own negative code.
				short result = 0;
				try {
					checkCancelled();
					// The response is filled through onPair on this task, which checks for
					// cancellation at every field.
					PostRequester.postRequest(
						postUrl, postAction, postParams, this);
					// SUBID is lowercased. A response without SUBID throws before anything is
					// stored and reports -1. MSISDN and DEVICETYPE may be stored as null, and
					// authenticated is set only after all three.
					AuthManager.setSubId(((String)response.get("SUBID")).toLowerCase());
					AuthManager.setMsisdn((String)response.get("MSISDN"));
					AuthManager.setDeviceType((String)response.get("DEVICETYPE"));
					AuthManager.setAuthenticated(true);
					
				} catch (OutOfMemoryError e) {
					Log.log(3, "Failed to authenticate: out of memory:");
					Log.log(3, "\t" + e);
					result = -4;
				} catch (ConnectionNotFoundException e) {
					// ConnectionNotFoundException is an IOException, so this catch must stay
					// before the IOException one.
					Log.log(3, "Failed to authenticate: network error:");
					Log.log(3, "\t" + e);
					result = -5;
				} catch (IOException e) {
					Log.log(3, "Failed to authenticate: I/O error:");
					Log.log(3, "\t" + e);
					// An I/O failure reports -3 if credentials were obtained earlier, otherwise
					// -5.
					result = (short)((authenticated == true) ? -3 : -5);
				} catch (InterruptedException e) {
					Log.log(3, "Failed to authenticate: cancelled:");
					Log.log(3, "\t" + e);
					result = -3;
				} catch (SecurityException e) {
					Log.log(3, "Failed to authenticate: security error:");
					Log.log(3, "\t" + e);
					result = -2;
				} catch (Throwable t) {
					Log.log(3, "Failed to authenticate: unknown error:");
					Log.log(3, "\t" + t);
					result = -1;
				}
				// The handler, if any, gets exactly one result on every path, on the background
				// thread.
				if (postHandler != null)
					postHandler.onResult(result);
				Log.log(0, "...Done");
			}

			public final void onPair(String name, String value) 
			throws InterruptedException {
				checkCancelled();
				response.put(name, value);
			}
			
			// Pause and stop requests are both treated as cancellation checks.
			public final void beforeRequest() throws InterruptedException {
				checkCancelled();
			}

			public final void afterConnect() throws InterruptedException {
				checkCancelled();
			}
		};
		task.start();		
	}
	
	public static boolean isAuthenticated() {
		return authenticated;
	}

	public static String getSubId() {
		return subId;
	}

	public static String getMsisdn() {
		return msisdn;
	}

	public static String getDeviceType() {
		return deviceType;
	}
	
	public static void setSubId(String value) {
		subId = value;
	}

	public static void setMsisdn(String value) {
		msisdn = value;
	}
	
	public static void setDeviceType(String value) {
		deviceType = value;
	}
	
	public static void setAuthenticated(boolean value) {
		authenticated = value;
	}
}
