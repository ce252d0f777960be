/*
 * Checks startup end to end: two seeded layouts show their names and the first layout's button
 * labels, the app opens a TCP connection to the first layout's host and port, and tapping a
 * labelled button writes that button's command framed by the layout's prefix and suffix.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsLayoutsAndTapReachesTcpServer() throws Exception {
		ServerSocket server = new ServerSocket(0);
		// Layout 1 points at port 1 and its connection is never awaited; only layout 0's server is
		// checked.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'DENON'),(0,1,'Living AVR'),(0,3,'127.0.0.1'),(0,4,'" + server.getLocalPort() + "'),(0,5,''),(0,6,'\r');\n"
				+ "INSERT INTO layoutsettings VALUES (1,0,'SONY'),(1,1,'Bedroom TV'),(1,3,'127.0.0.1'),(1,4,'1');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'PWON'),(0,2,0,'Power'),(0,0,1,'MVUP'),(0,2,1,'Volume up');\n");
		MyAV activity = Robolectric.buildActivity(MyAV.class).setup().get();
		View root = activity.getWindow().getDecorView();
		assertNotNull(TestData.findByText(root, "Living AVR"));
		assertNotNull(TestData.findByText(root, "Bedroom TV"));
		assertNotNull(TestData.findByText(root, "Volume up"));

		Socket device = server.accept();
		// The server can accept before the app stores its socket; a click before then would have
		// nothing to write to.
		for (int i = 0; i < 100 && MyAV.sockets[0] == null; i++) Thread.sleep(20);
		TestData.findByText(root, "Power").performClick();
		// Bounds the read at 3 s instead of blocking forever.
		device.setSoTimeout(3000);
		InputStream in = device.getInputStream();
		byte[] buffer = new byte[64];
		int n = in.read(buffer);
		// The empty prefix and \r suffix frame the command.
		assertEquals("PWON\r", new String(buffer, 0, n));
		device.close();
		server.close();
	}
}
