/*
 * Opens and tracks up to 20 websockets, one per device index, each set up on its own background
 * thread. For devices in the 2014–2015 year range, that thread first runs PairingLauncher, then
 * fills the "<samsungsocketurl>" placeholder with SharedState.socketSessionId; while the
 * placeholder remains, no socket is opened. On open, optional timed setup messages are sent before
 * the slot is marked connected. Each incoming message bumps the slot's count and starts a watcher
 * that disconnects after 25 s without a newer message. "receiveCommon" payloads are decoded into
 * SharedState.replyBuffers.
 */
package com.ixveren.myav;

import android.content.Context;

import com.ixveren.myav.storage.UserInfoSaver;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SocketConnection{
	/**
	 * All three static arrays hold 20 entries, so index must be 0 to 19.
	 */
	public static WebSocketClient sockets[] = new WebSocketClient[20];
	public static Boolean connected[] = new Boolean[20];
	static { Arrays.fill(connected, false); } // CommandSender reads a slot before any socket was opened
	/**
	 * Counts messages received per slot. Watcher threads compare their own snapshot against it to
	 * see whether a newer message has arrived.
	 */
	public static int messageCounts[] = new int[20];
	  /**
	   * Separate from SharedState.pairingApi, which pairing fills.
	   */
	  protected final SecurePairingApi pairingApi = new SecurePairingApi();
	  
	/**
	 * Returns at once; all work happens on the thread started at the end.
	 */
	public SocketConnection(final Context context, final String websocketUrl,  int index, final String setupMessage)
	{
		SocketConnection.connected[index] = false;
		final int _index = index;
		Thread thread = new Thread(){
		    @Override
		    public void run(){  
		    	SharedState.isSearching = true;
		    	// The default of 9999 fails the 2014–2015 check when column 7 is null. For
		    	// example, "2015" triggers pairing, while "2016" does not.
		    	int year = 9999;
		    	if(MyAV.devices[_index][7] != null)
		    		year = Integer.parseInt(MyAV.devices[_index][7]);
		    	// Pairing runs synchronously on this thread and fills SharedState.socketSessionId
		    	// before the URL is built.
		    	if((MyAV.devices[_index][0].equals("SAMSUNG")) && (year >= 2014 && year < 2016))
		    		new PairingLauncher(context, MyAV.devices[_index][3], _index, MyAV.devices[_index][38], MyAV.devices[_index][31]);
		    		String socketUrl = websocketUrl;
		    		if(socketUrl != null && socketUrl.contains("<samsungsocketurl>"))
		    		{
		    			// wait until the pairing step has provided the socket url
		    			while(SharedState.isConnected && SharedState.runState != 1 && SharedState.runState != 9)
		    			{
		    				System.out.println("waiting for pairing check to finish=="+SharedState.isConnected);
		    				try {
			    				Thread.sleep(100);
			    			} catch (InterruptedException e) {
			    				e.printStackTrace();
			    			}	
		    			}
		    			// If socketSessionId is still null, the placeholder stays and no socket is
		    			// opened.
		    			if(SharedState.socketSessionId != null)
		    			{
		    				socketUrl =  socketUrl.replace("<samsungsocketurl>", SharedState.socketSessionId);
		    			}
		    		}
		    		if(socketUrl != null && !socketUrl.contains("<samsungsocketurl>"))
		    		{
		    			final List headers = Arrays.asList(new BasicNameValuePair("Cookie", "session=abcd"));
		    			sockets[_index] = new WebSocketClient(URI.create(socketUrl), new WebSocketClient.WebSocketListener() {
		                    @Override
		                    public void onOpen() {
		                    	Thread thread = new Thread(){
		        				    @Override
		        				    public void run(){  
		        				    	if(MyAV.devices[_index][15] != null)
		        				    	{
		        				    		int bufferSize = Integer.parseInt(MyAV.devices[_index][15]);
		        				    		// Capacity is the column-15 value plus 100, so "4000"
		        				    		// gives 4100. Each open replaces any earlier buffer.
		        				    		SharedState.replyBuffers[_index] = new StringBuilder(bufferSize+100);
		        				    	}
		        				    if(setupMessage != null)
		        				    {
		        				    	messageCounts[_index] = 0;
		        				    	// The format is wait----message----wait----message. For
		        				    	// example, "500----A----1000----B" waits 500 ms, sends A,
		        				    	// waits 1000 ms, then sends B. A send to a null slot is
		        				    	// skipped silently.
		        				    	String[] mesSplit = setupMessage.split("----");
		        				    	if(mesSplit.length > 1)
		        				    	{
		        				    		long wait = Integer.parseInt(mesSplit[0]);
		        				    		try {
		        								Thread.sleep(wait);
		        							} catch (InterruptedException e) {
		        								e.printStackTrace();
		        							}
		        				    		try
		    					    		{
		        				    			sockets[_index].send(mesSplit[1]);
		        				    		}catch(NullPointerException e){
		        				    		}
		        				    			
		        				    	}
		        				    	if(mesSplit.length > 2)
		        				    	{
		        				    		long wait = Integer.parseInt(mesSplit[2]);
		        				    		try {
		        								Thread.sleep(wait);
		        							} catch (InterruptedException e) {
		        								e.printStackTrace();
		        							}
		        				    		{
		    				    				try{
		        				    			sockets[_index].send(mesSplit[3]);
		    				    				}catch(NullPointerException e){
		    				    				}
		        				    		}
		        				    	}
		        				    }
		        				    // The slot is marked connected only after the setup
		        				    // messages, or at once without a setupMessage.
		        				    MyAV.deviceData[_index][0][11] = "1";
		        				    connected[_index] = true;								    			
		        				    SharedState.isSearching = false;
		        				 }
		        				};       
		        				thread.start();
		                    }

		                    @Override
		                    public void onMessage(final String message) {
		                    	Thread thread = new Thread(){
		        				    @Override
		        				    public void run(){  
		        				    	int messageCount;
		        				    	// Locking the array gives each concurrent handler thread
		        				    	// its own count value.
		        				    	synchronized (messageCounts) { messageCount = ++messageCounts[_index]; }
		        				    	if(message != null)
		            					if(message.contains("receiveCommon"))
		            					{
		            						// After the prefix is removed, the third ":" field is
		            						// kept without quotes or braces. For example,
		            						// `{"name":"receiveCommon","args":"XYZ"}` yields XYZ.
		            						String mess = message.replace("5::/com.samsung.companion:","");
		            						if(mess != null && mess.contains(":"))
		            						{
		            							String msgSplit[] = mess.split(":");
		            							if(msgSplit.length > 2)
		            							{
		            								String msg = msgSplit[2].replace("\"", "").replace("}", "");
		            								if(!msg.equals("[{\\plugin\\"))
		            								{
		            							String decodeResult = new com.samsung.smartview.service.b_2(pairingApi).a(msg);
		            							if(SharedState.replyBuffers[_index] != null)
		            							{
		            								SharedState.replyBuffers[_index].append(decodeResult);
		            							}
		            								}
		            							}
		            						}
		            					}
		        				    	// close the socket if no further message arrives within 25 seconds
		        				    	long startTime = new Date().getTime();
		        				    	// Checks once per second. A newer message changes the
		        				    	// count, which ends this wait, and that message's own
		        				    	// thread takes over the 25 s timeout.
		        				    	while(SharedState.runState != 1 && SharedState.runState != 9 && (startTime + (25000)) > new Date().getTime() == true && messageCount == messageCounts[_index])
		        				    	{
		        				    		try {
		        				    			Thread.sleep(1000);
		        				    		} catch (InterruptedException e) {
		        				    			e.printStackTrace();
		        				    		}	
		        				    	}
		        				    	// The socket is closed only if no newer message arrived,
		        				    	// the slot is still connected, and runState is neither 1
		        				    	// nor 9.
		        				    	if(messageCount == messageCounts[_index] && connected[_index] && SharedState.runState != 9 && SharedState.runState != 1)
		        				    	{
		        				    		if(sockets != null)
                        					sockets[_index].disconnect();
		        				    		connected[_index] = false;
		        				    		SharedState.isSearching = false;
		        				    	}
		        				    	
		        				    }
		        				 }
		        				 ;       
		        				 thread.start();
		                    }

		                    @Override
		                    public void onClose(int code, String reason) {
		                    	// Only the connected flag is cleared; onError and onBinary do
		                    	// nothing.
		                    	connected[_index] = false;
		                    	System.out.println("Socket Closed"+_index);
		                    }

		                    @Override
		                    public void onError(Exception error) {
		                    }

							@Override
							public void onBinary(byte[] data) {
							}

		                }, headers);
		                sockets[_index].connect();
		    		}
		    		// Cleared as soon as connect() returns, and again in onOpen after the setup
		    		// messages.
		    		SharedState.isSearching = false;
		    	
		    }       
		 };     
		 thread.start();
	}
}
