/*
 * Logs the user in to a cable provider's web service on a background thread, then merges the
 * set-top boxes on that account into the parallel device lists in MyAV. Credentials come from the
 * first stored entry with the provider's brand tag, or else from LoginForm, which the thread
 * polls. The reply to the form POST is judged by its text. A rejection blanks the stored
 * credentials and retries through a new instance. A reply with consumerKey supplies the key and
 * secret used to fetch the device list. Anything else shows "Error". Status text goes to the view
 * with id 60010 through runOnUiThread, and the activity is recreated when new devices are added.
 */
package com.ixveren.myav.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.colorpicker.LoginForm;
import com.ixveren.myav.db.FoundProductsStore;
import com.ixveren.myav.http.HttpFormRequester;
import com.ixveren.myav.http.UrlTextFetcher;

import okhttp3.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XfinityLogin{

    /**
     * The default prompt is filled in only when this is null, so a caller can set it before login.
     * Each retry builds a new instance, so a custom prompt is not carried over.
     */
    public String loginPrompt = null;

    /**
     * Returns at once. The network calls and list updates run on a new thread, and UI changes are
     * posted back with runOnUiThread.
     */
    public void login(final Activity activity, final Context context, final String IP, final Boolean firstAttempt, final Boolean checkCredentials) {

        new Thread() {
            public void run() {
                int pos;
                String username = null;
                String password = null;
                // Stored credentials come from the first entry whose brand matches; the form is
                // shown when no such entry exists or its credentials were blanked.
                pos = MyAV.deviceBrands.indexOf("COMCAST");
                // pos is kept as the first matching index, and the blanking loop after a rejection
                // starts from it.
                if (pos >= 0) {
                    username = MyAV.deviceUsernames.get(pos);
                    password = MyAV.devicePasswords.get(pos);
                }
                if (pos < 0 || "".equals(username)) {
                    LoginForm loginForm = new LoginForm();
                    if (loginPrompt == null) {
                        loginPrompt = "Please enter your Xfinity username and password in order to connect to your X1 box";
                    }
                    // The form's flags come straight from this call's arguments; a retry passes
                    // firstAttempt as false.
                    loginForm.showLoginForm(activity, context, loginPrompt, true, firstAttempt);
                    // Polls every 400 ms until the form supplies both fields or
                    // SharedState.runState becomes 1. In the latter case the fields may still be
                    // null, and then no request is sent.
                    while (!((SharedState.runState == 1) || ((LoginForm.username != null) && (LoginForm.password != null)))) {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // LoginForm's fields are static. A retry clears only the password, so the poll
                    // waits for a new password while the earlier username stays in place.
                    username = LoginForm.username;
                    password = LoginForm.password;
                }
                if (username != null && password != null) {

                    ArrayList<String> headers = new ArrayList<String>();
                    List<String> parameters = new ArrayList<String>();
                    // Each form field is one string joining name and value with ",@"; besides the
                    // credentials, the pairing device's id and name are sent.
                    parameters.add("username,@" + username);
                    parameters.add("password,@" + password);
                    parameters.add("deviceId,@" + MyAV.pairingDeviceId);
                    parameters.add("deviceName,@" + MyAV.deviceName);
                    parameters.add("deviceType,@Android");
                    parameters.add("appId,@YOUR_APP_ID");

                    Response response = new HttpFormRequester().sendRequest("https://xip.comcast.net/xip/login", headers, parameters, null, null);

                    // Any exception from reading the reply, parsing JSON or fetching devices ends
                    // the thread through the catch at the end, with no status shown.
                    try {
                        String result = response.body().string();
                        String CookieValue = response.header("Set-cookie");
                        if (result != null) {
                            // The rejection phrase is tested before consumerKey, so a reply
                            // containing both counts as a rejection.
                            if (result.contains("Incorrect username or password")) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView status = (TextView) activity.findViewById(60010);
                                        if (status != null) {
                                            status.setTextColor(Color.RED);
                                            status.setText("Incorrect username or password");
                                        }
                                    }
                                });
                                // Starting at the first match, every entry with the brand tag gets
                                // empty credentials, so the next attempt shows the form again.
                                if (pos >= 0) {
                                    while (pos < MyAV.deviceBrands.size()) {
                                        if (MyAV.deviceBrands.get(pos).equals("COMCAST")) {
                                            MyAV.deviceUsernames.set(pos, "");
                                            MyAV.devicePasswords.set(pos, "");
                                        }
                                        pos++;
                                    }
                                }
                                // Counted down on each rejection; it is set back to 0 on the UI
                                // thread only after a success that adds devices.
                                MyAV.loginAttempts--;
                                LoginForm.password = null;
                                // The retry runs on yet another new thread, with firstAttempt
                                // false and checkCredentials true.
                                new XfinityLogin().login(activity, context, IP, false, true);
                            } else if (result.contains("consumerKey")) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView status = (TextView) activity.findViewById(60010);
                                        if (status != null) {
                                            status.setTextColor(Color.GREEN);
                                            status.setText("Logged in, please wait");
                                        }
                                    }
                                });
                                // getString throws JSONException if consumerKey, consumerSecret or
                                // greetingName is missing, and the outer catch absorbs it.
                                JSONObject loginReply = new JSONObject(result);
                                String consumerKey = loginReply.getString("consumerKey");
                                String consumerSecret = loginReply.getString("consumerSecret");
                                String greetingName = loginReply.getString("greetingName");

                                // The key and secret from the login reply go with the device-list
                                // request; the body is read from element [0][0] of the returned
                                // lists.
                                ArrayList<List<String>> accountResult = new UrlTextFetcher().fetchBodyAndHeaders(null, "https://xip.comcast.net/xip/proxy/rtune/account/unified/", null, null, "GET", consumerKey, consumerSecret);
                                if (accountResult != null) {
                                    String data = accountResult.get(0).get(0);
                                    if (data != null && data.contains("account")) {
                                        JSONObject accountReply = new JSONObject(data);
                                        JSONObject account = new JSONObject(accountReply.getString("account"));
                                        // devices is held as text and parsed again as an array;
                                        // rtune below is handled the same way as an object.
                                        JSONArray devices = new JSONArray(accountReply.getString("devices"));
                                        int devicesLength = devices.length();
                                        int changes = 0;

                                        for (int j = 0; j < devicesLength; j++) {
                                            JSONObject device = devices.getJSONObject(j);
                                            String mediaDeviceName = device.getString("name");
                                            String mediaDeviceType = device.getString("type");
                                            String deviceId = device.getString("deviceId");
                                            String rtune = device.getString("rtune");
                                            JSONObject rtuneJson = new JSONObject(rtune);
                                            String deviceKey = rtuneJson.getString("deviceKey");

                                            int index = 0;

                                            if (deviceId != null) {

                                                // New devices are appended to deviceIds, the other
                                                // lists grow with it, and are filled at the same
                                                // index with set.
                                                index = MyAV.deviceIds.indexOf(deviceId);
                                                // An unknown deviceId adds a new row; a known one
                                                // takes the else branch.
                                                if (index < 0) {
                                                    MyAV.deviceIds.add(deviceId);
                                                    // Every list indexed in step with deviceIds must
                                                    // appear here. A list left out stays shorter, and a
                                                    // later set at the new index throws
                                                    // IndexOutOfBoundsException.
                                                    for (ArrayList<String> list : Arrays.asList(MyAV.deviceHosts, MyAV.deviceMacAddresses, MyAV.deviceModels, MyAV.deviceCategories, MyAV.deviceBrands, MyAV.deviceNames, MyAV.deviceIrCommands, MyAV.deviceWakeMacs, MyAV.devicePowerOnDevices,
                                                            MyAV.deviceUsernames, MyAV.devicePasswords, MyAV.deviceSerials, MyAV.deviceXmlUrls, MyAV.deviceIconUrls, MyAV.deviceModelNumbers, MyAV.deviceUpnpTransports, MyAV.deviceUpnpServers, MyAV.deviceFoundMakes, MyAV.deviceFoundModels, MyAV.deviceProfileNumbers, MyAV.deviceUpdateTimes, MyAV.deviceFixedFlags, MyAV.deviceControlUrls, MyAV.deviceAddresses, MyAV.consumerKeys, MyAV.consumerSecrets)) {
                                                        list.add(null);
                                                    }
                                                    // The id was absent and has just been appended, so
                                                    // this finds the last position.
                                                    index = MyAV.deviceIds.indexOf(deviceId);
                                                    MyAV.deviceUsernames.set(index, username);
                                                    MyAV.devicePasswords.set(index, password);
                                                    MyAV.deviceNames.set(index, mediaDeviceName);
                                                    MyAV.deviceBrands.set(index, "COMCAST");
                                                    MyAV.deviceCategories.set(index, "CABLE");
                                                    MyAV.deviceModels.set(index, "XFINITYX1");
                                                    MyAV.deviceAddresses.set(index, deviceId);
                                                    // The host field is set to a "WEB---" prefix
                                                    // followed by the box's device key.
                                                    MyAV.deviceHosts.set(index, "WEB---" + deviceKey);
                                                    MyAV.consumerKeys.set(index, consumerKey);
                                                    MyAV.consumerSecrets.set(index, consumerSecret);

                                                    // The store is saved once for each new device inside
                                                    // the loop, not once after it.
                                                    new FoundProductsStore().saveFoundProducts(activity, context);

                                                    changes = 1;
                                                } else {
                                                    // For a known device, only the key, secret and host
                                                    // are refreshed; its name and stored credentials
                                                    // stay as they were.
                                                    MyAV.consumerKeys.set(index, consumerKey);
                                                    MyAV.consumerSecrets.set(index, consumerSecret);
                                                    MyAV.deviceHosts.set(index, "WEB---" + deviceKey);
                                                }

                                            }

                                        }

                                        // Only added devices set changes; refreshing known ones
                                        // neither saves the country nor recreates the activity.
                                        if (changes == 1) {
                                            MyAV.countryCode = "US";
                                            SharedPreferences.Editor editor = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                                            editor.putString("COUNTRYCODE", "US");
                                            // commit writes synchronously, which is acceptable
                                            // here because this runs off the UI thread.
                                            editor.commit();
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    MyAV.loginAttempts = 0;
                                                    // Recreating the activity rebuilds its views from
                                                    // the updated device lists.
                                                    activity.recreate();
                                                }
                                            });
                                        }

                                    }
                                }

                            } else {
                                // A reply matching neither phrase gets a generic red "Error"
                                // status, and no retry.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView status = (TextView) activity.findViewById(60010);
                                        if (status != null) {
                                            status.setTextColor(Color.RED);
                                            status.setText("Error");
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }
}
