package com.ixveren.myav.lights;

import android.app.Activity;
import android.content.Context;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.HttpRequestTask;
import com.ixveren.myav.colorpicker.PairingForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LightSync {
	Activity activity;
	Context context;
	int deviceIndex = 999;

	public LightSync(Activity a , Context c , int di) {
		activity = a;
		context = c;
		deviceIndex = di;

		// The sync runs only when more than 2000 ms have passed since SharedState.lastSeen, which
		// is compared against Date.getTime() and so must hold epoch milliseconds.
		if (new Date().getTime() - SharedState.lastSeen > 2000) {

			// With no value in column 38, a PairingForm is shown instead of a query; it is created
			// only for its constructor's side effects, so the reference is never read.
			if (MyAV.devices[deviceIndex][38] == null) {
		    	@SuppressWarnings("unused")
				PairingForm p = new PairingForm(activity,context,deviceIndex);
			} else {
				String json = null;
				String ip = MyAV.devices[deviceIndex][3];
				String url = "http://" + ip + "/api/"+ MyAV.devices[deviceIndex][38] + "/lights/";
				HttpRequestTask hr = new HttpRequestTask();

				try {
					// This blocks the calling thread for up to 5000 ms. A timeout, interruption or
					// failure falls to the catch blocks and leaves deviceList unchanged.
					json = (String) hr.execute(new String[] { url,"","NOHEADERS", "5000"}).get(5000,TimeUnit.MILLISECONDS);
					if (json != null) {
						JSONObject lights = new JSONObject(json);

						if (SharedState.deviceList == null) {
							SharedState.deviceList = new ArrayList<List<String>>();
						}
						// Lights are read by the bridge's own keys, in the reply's order, so a
						// number missing after a light was deleted skips nothing.
						for (Iterator<String> keys = lights.keys(); keys.hasNext();) {
							String lightNum = keys.next();
							JSONObject light = lights.getJSONObject(lightNum);
							String uniqueId = light.getString("uniqueid");
							JSONObject st = light.getJSONObject("state");

							// Now search to see whether the light's unique id is there already!
							// A null entry or null id ends the search.

							int foundIndex = -1;
							// The search stops at the first null row or null id, so entries after
							// such a gap are never matched.
							int size = SharedState.deviceList.size();
							for (int y1 = 0; y1 < size; y1++) {
								List existing = SharedState.deviceList.get(y1);
								if (existing == null)
									break;
								String existingId = (String)existing.get(0);
								if (existingId == null)
									break;
								if (uniqueId.equals(existingId)) {
									foundIndex = y1;
									break;
								}
							}
							if (foundIndex < 0) {
								// No existing index
								List<String> t = new ArrayList<String>();
								t.add(uniqueId);
								t.add("HUE");
								t.add(""+deviceIndex);
								String type = light.getString("type");
								// Only "Extended color light" becomes COLOUR. Any other type is
								// stored as given, and its hue, sat, ct and xy slots are filled
								// with null.
								if (type != null && type.equals("Extended color light"))
									type = "COLOUR";
								t.add(type); // Colour Type
								t.add(light.getString("name")); // Light Name
								t.add("0-254"); // Real Brightness Range
								t.add(""+ st.optInt("bri")); // LastKnownRealBrightness, 0 for an on/off light or plug
								t.add(""+st.getBoolean("on")); // LightOn

								if (type.equals("COLOUR")) {
									t.add(""+st.getInt("hue")); // Light Hue
									t.add(""+st.getInt("sat")); // Light Saturation
									t.add(""+st.getInt("ct")); // Light Ct
									t.add(st.getString("xy")); // Light xy
								} else {
									t.add(null); // Light Hue
									t.add(null); // Light Saturation
									t.add(null); // Light Ct
									t.add(null); // Light xy
								}

								t.add("" + st.getBoolean("reachable"));
								t.add("0"); // lightIsActive
								t.add("0"); // brightenScale
								// sourceChange is "true" only for light 1, and only when MyAV.noLightsStored
								// is true.
								if (lightNum.equals("1") && MyAV.noLightsStored)
									t.add("true");
								else
									t.add("false"); // sourceChange
								t.add(""+lightNum); // lightNum
								t.add(null); // Light on URL
								t.add(null); // Light off URL
								t.add(null); // Brightness up URL
								t.add(null); // Brightness down URL
								t.add(null);
								t.add(null); // Light HSV URL
								t.add(null);
								t.add(null);
								t.add(null);
								// This scans column 2 for up to 400 rows and stops at the first
								// null. A later match overwrites an earlier one. Slots 17 to 20
								// and 22 get their templates with <lightnum> and <authcookie>
								// filled in.
								for (int i = 0; i < 400; i++) {
									if (MyAV.buttons[deviceIndex][2][i] == null)
										break;
									if (MyAV.buttons[deviceIndex][2][i].equals("LIGHTON"))
										t.set(17, MyAV.buttons[deviceIndex][0][i].replace("<lightnum>",""+lightNum).replace("<authcookie>",MyAV.devices[deviceIndex][38]));
									if (MyAV.buttons[deviceIndex][2][i].equals("LIGHTOFF")) {
										t.set(18, MyAV.buttons[deviceIndex][0][i].replace("<lightnum>", "" + lightNum).replace("<authcookie>",MyAV.devices[deviceIndex][38]));
										t.set(21, MyAV.buttons[deviceIndex][5][i]);
									}
									if (MyAV.buttons[deviceIndex][2][i].equals("+LIGHTBRI"))
										t.set(19, MyAV.buttons[deviceIndex][0][i].replace("<lightnum>", "" + lightNum).replace("<authcookie>", MyAV.devices[deviceIndex][38]));
									if (MyAV.buttons[deviceIndex][2][i].equals("+LIGHTHSV")) {
										t.set(22, MyAV.buttons[deviceIndex][0][i].replace("<lightnum>", "" + lightNum).replace("<authcookie>", MyAV.devices[deviceIndex][38]));
										t.set(23, MyAV.buttons[deviceIndex][4][i]);
									}
									if (MyAV.buttons[deviceIndex][2][i].equals("+LIGHTBRIDOWN"))
										t.set(20, MyAV.buttons[deviceIndex][0][i].replace("<lightnum>", "" + lightNum).replace("<authcookie>",MyAV.devices[deviceIndex][38]));
								}
								SharedState.deviceList.add(t);
							} else {
								// For a known light, the name, type and URLs are kept. The colour
								// fields are refreshed only if the stored type, not the new JSON,
								// is COLOUR.
								List t = (List)SharedState.deviceList.get(foundIndex);

								// if we're not on colour, just update brightness and on/off and device index

								t.set(6,""+st.optInt("bri"));
								t.set(7,""+st.getBoolean("on"));
								t.set(2,""+deviceIndex);
								String type = (String) t.get(3);
								if (type != null && type.equals("COLOUR")) {
									t.set(8,""+st.getInt("hue"));
									t.set(9,"" +st.getInt("sat"));
									t.set(10, ""+st.getInt("ct"));
									t.set(11, st.getString("xy"));

								}
								t.set(12, ""+st.getBoolean("reachable"));
							}
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
