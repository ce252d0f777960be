/*
 * Robolectric tests for the receiver's input rows. The first test seeds layout, button and
 * avrinputs rows through TestData.runSql, starts MyAV, taps input buttons, and checks the lamp
 * colours, MyAV.currentInput and currentLayout, and the commands a local ServerSocket receives.
 * The second test round-trips InputTable.replaceInputs and loadInputs for two models.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixveren.myav.db.InputTable;
import com.ixveren.myav.widgets.CircleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AvrInputsTest {

	/** Taps input button row (MyAV then recreates) and gives the lamp colours of rows 0 and 2. */
	static int[] tap(ActivityController<MyAV> controller, int row) throws Exception {
		// Input rows have ids 51000 plus the row. Idling the main looper lets the click's posted
		// work, including the recreate, finish before the lamps are read.
		controller.get().findViewById(51000 + row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return new int[] { lamp(controller.get(), 0), lamp(controller.get(), 2) };
	}

	static int lamp(MyAV activity, int row) throws Exception {
		ViewGroup input = (ViewGroup) activity.findViewById(51000 + row);
		// A missing row reads as 0, which is how the third tap sees both lamps gone once layout 1
		// is shown.
		if (input == null) return 0;
		// borderPaint is private to CircleView, so it is read by reflection from child 3, then 0,
		// then 0 of the row.
		Field paint = CircleView.class.getDeclaredField("borderPaint");
		paint.setAccessible(true);
		return ((Paint) paint.get(((ViewGroup) ((ViewGroup) input.getChildAt(3)).getChildAt(0)).getChildAt(0))).getColor();
	}

	@Test
	public void showsStoredInputsAndTapSelectsOne() throws Exception {
		NotificationTest.reset();
		ServerSocket server = new ServerSocket(0);
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'DENON'),(0,1,'Living AVR'),(0,2,'AVR'),(0,3,'127.0.0.1'),(0,4,'" + server.getLocalPort() + "'),(0,5,'@'),(0,6,'\r');\n"
				+ "INSERT INTO layoutsettings VALUES (1,0,'SONY'),(1,1,'Bedroom TV');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'MVUP'),(0,2,0,'Volume up'),(1,0,0,'PWON'),(1,2,0,'TV power');\n"
				+ "INSERT INTO avrinputs (avrmodel,command,defaultlabel,userlabel,assignedto,bgcolour,selectedcolour,prodorder) VALUES "
				+ "('Living AVR','SITUNER','Tuner',null,null,'#336699','#FF0000',2),('Living AVR','SICD','CD',null,null,null,null,0),"
				+ "('Living AVR','SIDVD','DVD','Blu-ray','Bedroom TV',null,null,1),('Living AVR','SIGAME','Game','',null,null,null,3);\n");
		ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class).setup();
		// Rows follow prodorder 0 to 3: CD, then DVD under its user label Blu-ray, then Tuner.
		// Game, whose user label is empty, still gets row 3.
		String[] labels = { "CD", "Blu-ray", "Tuner" };
		for (int row = 0; row < 3; row++) assertNotNull(TestData.findByText(controller.get().findViewById(51000 + row), labels[row]));
		assertEquals(Color.BLACK, lamp(controller.get(), 2));
		assertNotNull(controller.get().findViewById(51003)); // an empty label
		Socket device = NotificationTest.device(server, 0);
		StringBuilder got = new StringBuilder();

		// Tapping Tuner sets its lamp to its selectedcolour, red. Tapping CD, which has no
		// selectedcolour, gives green and puts Tuner back to black.
		assertArrayEquals(new int[] { Color.BLACK, Color.RED }, tap(controller, 2));
		assertEquals("SITUNER", MyAV.currentInput);
		assertArrayEquals(new int[] { Color.GREEN, Color.BLACK }, tap(controller, 0));
		assertEquals(0, MyAV.currentLayout);
		// Tapping DVD, which is assigned to Bedroom TV, switches to layout 1. That layout has no
		// input rows, so both lamps read 0.
		assertArrayEquals(new int[] { 0, 0 }, tap(controller, 1));
		// All three taps reach the one socket in order, each as "@" plus the command plus "\r".
		assertEquals("@SITUNER\r@SICD\r@SIDVD\r", NotificationTest.await(device, got, "@SITUNER\r@SICD\r@SIDVD\r"));
		assertEquals(1, MyAV.currentLayout);
		assertNotNull(TestData.findByText(controller.get().getWindow().getDecorView(), "TV power"));
		device.close();
		server.close();
	}

	/**
	 * Pads the values to the 35 columns a row holds, with nulls after them.
	 */
	static String[] row(String... values) {
		return Arrays.copyOf(values, 35);
	}

	@Test
	public void replaceInputsStoresPerModelAndLoadGivesThemBackInOrder() throws Exception {
		String[][] in = new String[21][35];
		in[1] = row("SIBD", "NOAVR-3", "SIAUX", null, "SIGAP");
		in[0] = row("BD", "TV", "Aux");
		in[10] = row(null, "null", "Phone");
		in[13] = row("Bedroom TV", "null", null);
		in[11][0] = "#112233";
		InputTable table = new InputTable();
		Context c = RuntimeEnvironment.getApplication();
		table.replaceInputs(null, c, in, "Denon's AVR");
		String[][] other = new String[21][35];
		other[1][0] = "SIOTHER";
		table.replaceInputs(null, c, other, "Other AVR");

		String[][] out = table.loadInputs(null, c, "Denon's AVR");
		// Only the first three columns come back. "NOAVR-3" returns as "NOAVR-999", and the null
		// at column 3 and "SIGAP" after it are not returned.
		assertArrayEquals(row("SIBD", "NOAVR-999", "SIAUX"), out[1]);
		assertArrayEquals(row("BD", "TV", "Aux"), out[0]);
		// The stored string "null" loads as a real null.
		assertArrayEquals(row(null, null, "Phone"), out[10]);
		assertArrayEquals(row("Bedroom TV"), out[13]);
		assertArrayEquals(row("#112233"), out[11]);
		// Row 12 was never set and comes back all null.
		assertArrayEquals(row(), out[12]);

		other[1][0] = "SIGAME";
		// Replacing one model's inputs leaves the other model's rows untouched.
		table.replaceInputs(null, c, other, "Denon's AVR");
		assertArrayEquals(row("SIGAME"), table.loadInputs(null, c, "Denon's AVR")[1]);
		assertArrayEquals(row("SIOTHER"), table.loadInputs(null, c, "Other AVR")[1]);
	}
}
