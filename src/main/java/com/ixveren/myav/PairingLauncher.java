/*
 * Pairs the app with a TV at a given address and, when pairing succeeds, leaves the session key,
 * session id, TV id and socket.io session id in SharedState for the socket code. All work runs in
 * the constructor and blocks the calling thread. Without a stored PIN it opens the TV's PIN page
 * and polls until MyAV.pairingState leaves 1 and 2. It then runs a numbered exchange over
 * /ws/pairing, feeding each TV reply into the next SecurePairingApi step. If clientstep2 returns
 * null, the PIN is cleared and the whole constructor runs again recursively with no PIN.
 */
package com.ixveren.myav;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixveren.myav.colorpicker.PairingForm;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PairingLauncher {
	/**
	 * Sent as request_id in steps 1 and 2. Each new launcher resets it to 0, and it is incremented
	 * only after an exchange attempt finishes without a caught exception.
	 */
	public static int requestCounter = 0;
	  /**
	   * A non-null previousPin skips the PIN page and is reused. previousCookie is the key the PIN
	   * is stored against, and _index selects the MyAV.devices row whose column 38 receives the
	   * PIN.
	   */
	  public PairingLauncher(Context context, String ipAddress, int _index, String previousPin, String previousCookie)
	  {
		  
		  // Set first, because a SocketConnection thread waits while this is true; it is cleared
		  // again at the end of the constructor.
		  SharedState.isConnected = true;
		  requestCounter = 0;
		  String pinPageReply = null;
		 Bundle bundleX = new Bundle();
		  System.out.println("IP==="+ipAddress);
			SharedState.pairingApi = null;
			// A new instance is made for each attempt and shared through SharedState, so the steps
			// below and later socket code use the same object.
			SharedState.pairingApi = new SecurePairingApi();
			SharedState.pairingApi.a();
			if(previousPin == null)
			{
				requestCounter = 0;
				try {
					String queryPinPage = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8080/ws/apps/CloudPINPage", "", null, "4000"}).get(4000, TimeUnit.MILLISECONDS);
					System.out.println("queryPinPage="+queryPinPage);
					if(queryPinPage != null && (queryPinPage.contains("") ||  queryPinPage.contains("<state>stopped</state>"))) {
						// HttpPostTask arguments are URL, body, header spec and timeout in ms. The
						// POST is sent twice, with timeouts of 1500 and 2500 ms, and only the
						// second reply is kept. A timeout on the GET above skips both POSTs and
						// leaves pinPageReply null.
						pinPageReply = (String) new HttpPostTask().execute(new String[]{"http://"+ipAddress+":8080/ws/apps/CloudPINPage", "pin4", "content-type,@text/plain; charset=ISO-8859-1", "1500"}).get();
						pinPageReply = (String) new HttpPostTask().execute(new String[]{"http://"+ipAddress+":8080/ws/apps/CloudPINPage", "pin4", "content-type,@text/plain; charset=ISO-8859-1", "2500"}).get();
					}
        		} catch (InterruptedException e1) {
        			e1.printStackTrace();
        		} catch (ExecutionException e1) {
        			e1.printStackTrace();
        		} catch (TimeoutException e1) {
        			e1.printStackTrace();
        		}
				System.out.println("REPLY="+pinPageReply);
				// MyAV.pinCode is read right after this loop, so whatever moves pairingState out
				// of 1 and 2 must have set it for pairing to continue.
				MyAV.pairingState = 1;
				// keep polling the PIN page while waiting for the pairing state to change
			    while((MyAV.pairingState == 1 || MyAV.pairingState == 2) && SharedState.runState != 1 && SharedState.runState != 9)
			    {
			    	try {
						// Polls every 600 ms; each poll re-reads the PIN page with a 4 s limit and
						// discards the reply.
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	try {
						String reply = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8080/ws/apps/CloudPINPage", "", null, "4000"}).get(4000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (TimeoutException e) {
						e.printStackTrace();
					}
			    }
			}else{
				// The stored PIN goes into MyAV.pinCode so that the check below treats both paths
				// the same way.
				MyAV.pinCode = previousPin;
				com.samsung.smartview.service.a_2.c(bundleX, previousPin);
			}
			com.samsung.smartview.service.a_2.a(bundleX, ipAddress);
			String pinCode = MyAV.pinCode;
			System.out.println("pinCode======"+pinCode);
		    // For example, "1234" (length 4) proceeds. A null, "" or "123" PIN instead sets
		    // pairingState to 1 and returns without contacting /ws/pairing.
		    if(pinCode != null && pinCode.length() > 3)
		    {
		    	if(MyAV.showMessages)
		    	{
		    		MyAV.showMessage(context, "Pairing Please Wait, may take 60 seconds", true);
		    	}
		    	MyAV.pairingState = 0;
			try {
				if(previousPin == null)
				{
				// The step-0 GET is sent only on a fresh pairing, and its reply is unused.
				String reply = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8080/ws/pairing?step=0&app_id=12345&device_id="+MyAV.pairingDeviceId+"&type=1", "", null, "2000"}).get(2000, TimeUnit.MILLISECONDS);
				}
				String response = null;
				String key = SharedState.pairingApi.clientstep1(pinCode);
				// The body is clientstep1's output derived from the PIN.
				String reply = (String)  new HttpPostTask().execute(new String[]{"http://"+ipAddress+":8080/ws/pairing?step=1&app_id=12345&device_id="+MyAV.pairingDeviceId+"&type=1&request_id="+requestCounter, key, "content-type,@text/plain; charset=ISO-8859-1", "4000"}).get(4000, TimeUnit.MILLISECONDS);
				if(reply != null)
				{
					// HttpPostTask appends each response header after "%@", so element 0 is the
					// body. For example, `{\"k\":1}%@Server: x` gives firstReply `{\"k\":1}`, and
					// reply `{"k":1}` once backslashes are removed.
					String firstReply = reply.split("%@")[0];
					reply = firstReply.replace("\\", "");
					com.samsung.smartview.service.a_2.c(bundleX, pinCode);
					com.samsung.smartview.service.a_2.b(bundleX, firstReply);
					com.samsung.smartview.service.a_2.a(bundleX);
					com.samsung.smartview.service.a_2.b(bundleX);
					if (pinCode != null && reply != null) {
						response = SharedState.pairingApi.clientstep2(reply, pinCode);
					}
				}
				// Success requires clientstep2 output containing "ServerAckMsg". The PIN is stored
				// under the cookie and in column 38 before step 2 is posted with that output as
				// its body.
				if(response != null && response.contains("ServerAckMsg"))
				{
					storeAuthCookie(context,"AUTHCOOKIE", previousCookie, pinCode);
					MyAV.devices[_index][38] = pinCode;
					// This get() has no time limit; only the 1500 ms HTTP timeout bounds it.
					reply = (String)  new HttpPostTask().execute(new String[]{"http://"+ipAddress+":8080/ws/pairing?step=2&app_id=12345&device_id="+MyAV.pairingDeviceId+"&type=1&request_id="+requestCounter, response, "content-type,@text/plain; charset=ISO-8859-1", "1500"}).get();	
					if(reply != null)
					{
						String[] replies = reply.split("%@");
						// More than one element means the reply carried at least one response
						// header after the body.
						if(replies.length > 1 && replies[0] != null)
						{
							String key2 = replies[0].replace("\\", "");
							if (key2 != null) {
								response = SharedState.pairingApi.clientstep3(key2);
								for(int i = 0; i < replies.length; i++)
								{
									if(replies[i] != null)
										if(replies[i].contains("Secure-Mode: true"))
										{
											break;
										}
								}
								// Each lookbehind pattern matches the text between the quoted
								// field name and the next quote. For example,
								// `"session_key":"ab12"` yields ab12.
								String sessionKeyReg = "(?<=session_key\":\")(.*?(?=\"))";
								String sessionIdReg = "(?<=session_id\":\")(.*?(?=\"))";
								SharedState.sessionKey = MyAV.findMatch(sessionKeyReg, response);
								SharedState.sessionId = MyAV.findMatch(sessionIdReg, response);
								try {
									// The PIN page is stopped with two DELETE requests.
									// getResponseCode() is what actually sends each request.
									URL website = new URL("http://"+ipAddress+":8080/ws/apps/CloudPINPage/run");
							        HttpURLConnection connection = (HttpURLConnection) website.openConnection();
							        connection.setDoOutput(true);
							        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							        connection.setRequestMethod("DELETE");
							        connection.getResponseCode();
							        connection.disconnect();
						        	connection = (HttpURLConnection) website.openConnection();
							        connection.setDoOutput(true);
							        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							        connection.setRequestMethod("DELETE");
							        connection.getResponseCode();
							        connection.disconnect();
						    	} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								reply = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8000/common/1.0.0/service/startService?appID=com.samsung.companion", "", null, "4000"}).get(4000, TimeUnit.MILLISECONDS);
								// The JSON reply from port 8001 supplies the "id" that becomes
								// tvId.
								reply = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8001/api/v2/", "", null, "4000"}).get(4000, TimeUnit.MILLISECONDS);
						    	if(reply != null)
								{
									// A reply without a string "id" throws JSONException. That
									// skips the socket.io step and leaves socketSessionId unchanged.
									JSONObject jsonObject = new JSONObject(reply.trim());
									SharedState.tvId = jsonObject.getString("id");
									reply = (String) new HttpRequestTask().execute(new String[]{"http://"+ipAddress+":8000/socket.io/1/", "", null, "4000"}).get(4000, TimeUnit.MILLISECONDS);
									if(reply != null && reply.contains(":"))
									{		
										// The text before the first ":" of the socket.io handshake
										// becomes socketSessionId, which SocketConnection puts into
										// "<samsungsocketurl>". For example
										// "abc123:60:60:websocket" gives "abc123".
										SharedState.socketSessionId = reply.split(":")[0];
									}
								}
							}
						}
					}
				} else if(reply == null && pinCode != null) {
				// Reached when the step-1 POST gave no reply. Clearing socketSessionId leaves the
				// placeholder in SocketConnection's URL, so no socket is opened.
				System.out.println("bad reply from TV, trying again");
				SharedState.socketSessionId = null;
				SharedState.isConnected = false;
				} else if(response == null){
					// Reached when a step-1 reply came back but clientstep2 returned null. The PIN
					// page is stopped before the retry reopens it.
					SharedState.socketSessionId = null;
					try {
						URL website = new URL("http://"+ipAddress+":8080/ws/apps/CloudPINPage/run");
				        HttpURLConnection connection = (HttpURLConnection) website.openConnection();
				        connection.setDoOutput(true);
				        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				        connection.setRequestMethod("DELETE");
				        connection.getResponseCode();
				        connection.disconnect();
			    	} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The TV rejected the PIN: it is dropped, so no retry sends it, and the form
					// asks for the PIN the TV shows now.
					MyAV.pinCode = null;
					MyAV.devices[_index][38] = null;
					// The form is shown only when the context is an Activity.
					if (context instanceof Activity) new PairingForm((Activity) context, context, _index);
					MyAV.pairingState = 1;
					// The nested run completes on this same thread before this call returns. It
					// resets requestCounter to 0, which is then incremented below.
					new PairingLauncher(context, ipAddress, _index, null, previousCookie);
					System.out.println("PIN DID NOT MATCH, SO LAUNCHING AGAIN!!");
				}
				// Any of the caught exceptions skips these two lines, but isConnected is still
				// cleared after the if.
				requestCounter++;
				SharedState.isConnected = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		    }else{
		    	MyAV.pairingState = 1;
		    }
		    SharedState.isConnected = false;
	  }
	  
	  public class HttpPostTask extends AsyncTask<String, String, String> {

	        protected String post(String... urls) {
	        	String url = urls[0];
	        	String param = urls[1];
	        	String headers = urls[2];
	        	System.out.println("POSTURL"+url);
	        	int timeout = Integer.parseInt(urls[3]);
	        	String reply = null;
	        	try {
	                BasicHttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, timeout);
		            HttpConnectionParams.setSoTimeout(params, timeout);
					HttpClient client = new DefaultHttpClient(params);
					HttpPost vpost = new HttpPost(url);
					StringEntity entity = new StringEntity(param, "UTF-8");
					vpost.setEntity(entity);
					// Headers are separated by "%@", and a name is split from its value by ",@". A
					// spec that is null or a single character adds no headers.
					if(headers != null && headers.length() > 1)
	                {
						if(headers.contains("%@"))
						{
							String[] headerList = headers.split("%@");
							for(String header : headerList)
							{
								String[] headerSplit = header.split(",@");
								vpost.addHeader(headerSplit[0], headerSplit[1]);
							}
						}else{
	        		String[] hsplit = headers.split(",@");
	        		vpost.addHeader(hsplit[0], hsplit[1]);
						}
	                }
					HttpResponse vresponse = client.execute(vpost);
					reply = EntityUtils.toString(vresponse.getEntity());
					Header[] responseHeaders = vresponse.getAllHeaders();
					if(reply != null)
					{
						for(int i = 0; i < responseHeaders.length;i++)
						{
							reply = reply +"%@"+responseHeaders[i].toString();
						}
					}
					// Reached only when no exception was thrown.
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
	           return reply;
	        }

	        @Override
	        protected String doInBackground(String... urls) {
	        	String reply = post(urls);
	            return reply;
	        }

	    }
	  protected void storeAuthCookie(Context context, String key, String previousCookie, String pin)
		{
			if(previousCookie != null)
			{
				SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				String savedPins = sharedPreferences.getString(key, "");
				String storePin = null;
				if(savedPins == null || savedPins.length() <= 3)
				{
					storePin = pin+"%@"+previousCookie;
				}else{
					
					if(savedPins != null && savedPins.contains(previousCookie))
					{
						int index = savedPins.indexOf(previousCookie);
						// Stepping back two characters drops the "%@" before the cookie, so the
						// text ends with that record's PIN. In the example, index 18 gives
						// "1111%@c1----2222".
						String pins = savedPins.substring(0,index-2); //HACK TO FIX EXTRA %@
						
						// A result of 8 in the example puts the PIN at 12, giving "2222". A result
						// of -1 or 0 means the PIN starts at the beginning.
						int beginPins = savedPins.lastIndexOf("----",pins.length()-1);
						
						if(beginPins > 0)
						{
							pins = pins.substring(beginPins+4);
						}else{
							beginPins = 0;
							pins = pins.substring(beginPins);
						}
						storePin = savedPins.replace(pins+"%@"+previousCookie, pin+"%@"+previousCookie);
					}
					else
					{
						storePin = savedPins+"----"+pin+"%@"+previousCookie;
					}
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
			    editor.putString(key, storePin);
			    // commit() writes synchronously before returning.
			    editor.commit();
			}
	}
}
