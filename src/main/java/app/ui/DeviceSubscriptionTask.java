/*
 * Posts a device serial, and optionally a phone number, to a subscription script on a worker
 * thread. It then passes the status number from the JSON reply to onStatusReceived on the UI
 * thread. The one-argument constructor checks the serial and the two-argument one changes the
 * phone number; subclasses supply onStatusReceived.
 */
package app.ui;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.BooleanSettingWriter;

public abstract class DeviceSubscriptionTask extends AsyncTask<Void, Void, Void>{
	public final String action;
	public final String serial;
	public final String phoneNumber;
	/**
	 * Starts at 500 and stays there when the request fails. A reply whose status is missing or is
	 * not an integer also yields 500.
	 */
	public int status = 500;
	
	public DeviceSubscriptionTask(String serial){
		this.action = "CheckDeviceSerial&NoPhone";
		this.serial = serial;
		this.phoneNumber = null;
	}
	
	public DeviceSubscriptionTask(String serial, String phoneNumber){
		this.action = "ModifyDevicePhone";
		this.serial = serial;
		this.phoneNumber = phoneNumber;
	}
	
	@Override
    public Void doInBackground(Void... voids) {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.addUrl("https://main.example/scripts/subscriptions_android.php");
		BooleanSettingWriter.addParam("Action", action, fetcher.params.params);
		BooleanSettingWriter.addParam("Serial", serial, fetcher.params.params);
		if (phoneNumber != null)
			BooleanSettingWriter.addParam("Phonenumber", phoneNumber, fetcher.params.params);
		fetcher.post = true;
		fetcher.connectTimeout = 500;
		fetcher.readTimeout = 60000;
		fetcher.readBody = true;
		
		// A cancelled task returns early, and AsyncTask then calls onCancelled instead of
		// onPostExecute, so onStatusReceived is not reached.
		if (isCancelled())
			return null;
		
		if (fetcher.execute()){
		    if (isCancelled())
			  return null;
			JSONObject json = null;
			try {
				json = new JSONObject(fetcher.getResponse());
				status = Integer.parseInt(json.getString("status"));
			} catch (JSONException e) {
				status = 500;
			} catch (NumberFormatException e) {
				status = 500;
			}
		}
		
		return null;
	}
	
	@Override
    public void onPostExecute(Void param) {
		onStatusReceived(status);
	}

	public abstract void onStatusReceived(int status);

}
