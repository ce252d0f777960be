/*
 * Turns broadcasts that carry a "do_action" extra into device commands, using the shared tables in
 * MyAV. Volume actions are routed to the AVR or volume layout. Input toggles step through
 * MyAV.avrInputs and replace the action with the chosen input code. ALLPOWERON and ALLPOWEROFF go
 * out as Wake-on-LAN, IR and per-layout power buttons. Any other action, including a replaced
 * input code, is looked up among the layout's buttons and sent through CommandSender with the
 * layout's prefix and suffix. Status text for a watch goes out by starting the wearReply service
 * on a background thread.
 */
package com.ixveren.myav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class NoteListener extends BroadcastReceiver
{
    /**
     * Set on every onReceive and read by repeatIrCommand, so that method needs onReceive to have
     * run first.
     */
    private Context context;

    /**
     * If the last wear action was more than 300 ms ago, this records the time and waits 300 ms
     * before sending; otherwise the service starts at once. The check and the wait run on the new
     * thread, not the caller's.
     */
    private void sendWearAction(final String action, final Context context) {
        new Thread() {
            public void run() {
                if (MyAV.lastWearActionTime < new Date().getTime() - 300) {
                    MyAV.lastWearActionTime = new Date().getTime();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // The text to show or act on reaches wearReply in the "do_action" extra.
                Intent myIntent = new Intent(context, wearReply.class);
                myIntent.putExtra("do_action", action);
                context.startService(myIntent);
            }
        }.start();
    }

    public void repeatIrCommand(int repeats, int delay, String irCode)
    {
        // The IR transmitter is looked up under the service name "irda" and driven by reflection
        // through a write_irsend(String) method. If the service is absent nothing is sent, and if
        // the method is missing the trace is printed and the call returns.
        Object irdaService = this.context.getSystemService("irda");
        if (irdaService != null)
        {
            Method irSend = null;
            try
            {
                irSend = irdaService.getClass().getMethod("write_irsend",new Class[] { String.class });
            } catch (NoSuchMethodException e1) {

                e1.printStackTrace();
                return;
            }
            String irdaCode = MyAV.toIrdaCode(irCode);

            // Sends the converted code repeats times and sleeps delay ms after each send, the last
            // one included. A repeats of 0 or less sends nothing, and any reflective failure stops
            // the remaining repeats.
            for (int i = 0; i < repeats; i++)
            {
                try
                {
                    irSend.invoke(irdaService, new Object[] { irdaCode });

                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {

                        e.printStackTrace();
                    }
                }
                catch (IllegalArgumentException e)
                {

                    e.printStackTrace();
                    return;
                }
                catch (IllegalAccessException e)
                {

                    e.printStackTrace();
                    return;
                }
                catch (InvocationTargetException e)
                {

                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        context = con;
        String action = intent.getStringExtra("do_action");
        System.out.println("Action=" + action + " MyAV");

        if (action != null) {

            int layout = MyAV.currentLayout;
            // Volume actions go to the AVR layout when one is set, else to the volume layout, else
            // to the current one; 999 marks an unset layout.
            if (( action.equals("VOLUP") || action.equals("VOLDOWN") || action.equals("MUTE")) ) {
                if (MyAV.volumeLayout != 999) {
                    layout = MyAV.volumeLayout;
                }
                if (MyAV.avrLayout != 999) {
                    layout = MyAV.avrLayout;
                }
            }
            if (action.equals("MYAVCLOSE"))
            {
                layout = 999;
                // Ends the whole process at once, so nothing after this runs.
                System.exit(0);
            }
            if (layout != 999) {
                // Both actions find the current input code in row 1 of MyAV.avrInputs: INPUTTOGGLE
                // moves to the next code and ?CURRENTINPUT re-sends the same one. Without an AVR
                // layout, setting 2 of the current layout is used as the code.
                if (action.equals("INPUTTOGGLE") || action.equals("?CURRENTINPUT")) {
                    String avrinputCODE;
                    if ( MyAV.avrLayout != 999) {
                        layout = MyAV.avrLayout; //use the AVR layout
                        // An empty current input is replaced by the first input code.
                        if(MyAV.currentInput != null && MyAV.currentInput.equals("") && MyAV.avrInputs != null){
                            MyAV.currentInput = MyAV.avrInputs[1][0];
                        }
                        System.out.println("currentinput==" + MyAV.currentInput);
                        avrinputCODE = MyAV.currentInput;
                    } else {
                        avrinputCODE = MyAV.devices[MyAV.currentLayout][2];
                    }

                    if (avrinputCODE != null && MyAV.avrInputs != null) {

                        System.out.println("avrinputCODE==" + avrinputCODE);
                        int avrinputs = 0;
                        // Counts the filled codes in row 1 up to the first null, at most 35.
                        for (int x = 0; x < 35; x++) {
                            if (MyAV.avrInputs[1][x] != null) {
                                avrinputs = avrinputs + 1;
                            } else {
                                break;
                            }
                        }
                        // a completely filled table counts as zero inputs
                        if (avrinputs == 35) {
                            avrinputs = 0;
                        }

                        for (int i = 0; i < 35; i++) {
                            if (MyAV.avrInputs[1][i] == null) {
                                break;
                            }
                            // A row also matches the placeholder "NOAVR-<current layout>". With
                            // codes A, B, C, avrinputs is 3: current B at i 1 gives nexti 2, which
                            // is C, and current C at i 2 gives 3, which wraps to 0, which is A.
                            if (MyAV.avrInputs[1][i].equals(avrinputCODE) || MyAV.avrInputs[1][i].equals("NOAVR-" + MyAV.currentLayout)) {
                                int nexti = i + 1;
                                if (nexti >= avrinputs) {
                                    nexti = 0;
                                }

                                if ( action.equals("?CURRENTINPUT")) {
                                    nexti = i;
                                }
                                // From here on, action holds the input code, so the button lookup
                                // further down sends that code instead of INPUTTOGGLE.
                                action = MyAV.avrInputs[1][nexti];
                                MyAV.currentInput = action;

                                // For an AVR whose setting 3 is "IR", when a watch is connected,
                                // the watch is sent the input's row 0 label.
                                if(MyAV.avrLayout != 999 && MyAV.devices[MyAV.avrLayout][3].equals("IR") && MyAV.wearConnection != null) {
                                    sendWearAction("50028%@      " + MyAV.avrInputs[0][nexti], context);
                                }

                                System.out.println("T buttonid==" + action + " nexti==" + nexti + " avrinputs.length=" + avrinputs );

                                if (action != null) {
                                    // Square brackets are removed from the code before it is
                                    // matched against buttons.
                                    action = action.replace("[", "").replace("]", "");

                                    if(action.equals("AVHOME"))
                                    {
                                        sendWearAction("50028%@     AVR HOME    ", context);
                                    }

                                    // Row 6 holds the layout to switch to and is parsed as an
                                    // integer, which throws on text that is not a number. Only
                                    // MyAV.currentLayout changes; the local layout used for
                                    // sending stays the same.
                                    if (MyAV.avrInputs[2][nexti] != null && MyAV.avrInputs[6][nexti] != null) {
                                        MyAV.currentLayout = Integer.parseInt(MyAV.avrInputs[6][nexti]);
                                        String inputname;
                                        if (MyAV.avrLayout == 999) {
                                            inputname = MyAV.devices[MyAV.currentLayout][2];
                                            sendWearAction("50028%@      " + inputname, context);
                                        } else {
                                            inputname = MyAV.avrInputs[2][nexti];
                                        }
                                        // The watch gets the input name framed by "----", followed
                                        // by setting 33 of the new current layout.
                                        sendWearAction("----" + inputname + "----" + MyAV.devices[MyAV.currentLayout][33], context);
                                        System.out.println("T inputname=" + inputname + " buttonid==" + action + " nexti==" + nexti + " layout==" + MyAV.currentLayout + " " + MyAV.devices[MyAV.currentLayout][33]);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                if (action.equals("ALLPOWEROFF") || action.equals("ALLPOWERON"))
                {
                    if (action.equals("ALLPOWERON")  && MyAV.powerOnEnabled)
                    {
                        // Wakes each device that has a wake MAC, has no separate power-on device,
                        // and has a host that is null or starts with the local prefix.
                        for (int j = 0; j < MyAV.deviceIds.size(); j++)
                        {
                            String wolMac = MyAV.deviceWakeMacs.get(j);
                            if (wolMac == null) {
                                continue;
                            }
                            String strHost = MyAV.deviceHosts.get(j);
                            String theirmac = MyAV.devicePowerOnDevices.get(j);
                            boolean islocal = (strHost == null || strHost.startsWith("" + MyAV.localPrefix));
                            if (islocal && theirmac == null) {
                                MyAV.sendWakeOnLan(wolMac, 7, null);
                            }
                        }
                    }

                    if (action.equals("ALLPOWERON")  && MyAV.irMode == 2 && MyAV.irEnabled) {
                        for (int j = 0; j < MyAV.deviceIds.size(); j++) {
                            String irCommand = MyAV.deviceIrCommands.get(j);
                            if (irCommand == null) {
                                continue;
                            }
                            String strHost = MyAV.deviceHosts.get(j);
                            boolean islocal = (strHost == null || strHost.startsWith("" + MyAV.localPrefix));
                            if (islocal) {
                                // IR commands are fields joined by "--": field 1 is the repeat
                                // count, field 2 the delay in ms, field 3 the code, and field 0 is
                                // not used here. A command goes out through IrDA, consumer IR or
                                // both, depending on which the device has.
                                String irParts[] = irCommand.split("--");
                                if (MyAV.hasIrda) {
                                    repeatIrCommand(Integer.parseInt(irParts[1]), Integer.parseInt(irParts[2]), irParts[3]);
                                }
                                if (MyAV.hasConsumerIr) {
                                    new com.ixveren.myav.net.ConsumerIrTransmitter().transmitIr(this.context, Integer.parseInt(irParts[1]),
                                            Integer.parseInt(irParts[2]), irParts[3], 999);

                                }
                            }
                        }
                    }

                    // Scans at most 20 layouts and 400 buttons in each, stopping at the first
                    // layout with no first button and at the first empty button. Matching power
                    // buttons are sent with the layout's settings 5 and 6 around the code.
                    for (int i = 0; i < 20; i++)
                    {
                        if (MyAV.buttons[i][2][0] == null) {
                            break;
                        }

                            for (int x = 0; x < 400; x++) {
                                if (MyAV.buttons[i][2][x] == null) {
                                    break;
                                }
                                // Each power-off send is followed by a 250 ms pause.
                                if (action.equals("ALLPOWEROFF") && (MyAV.buttons[i][2][x].equals("PWOFF") || MyAV.buttons[i][2][x].equals("CECTVPWOFF") || MyAV.buttons[i][2][x].equals("CECBDPWOFF"))) {
                                    com.ixveren.myav.net.CommandSender.sendCommand(context, MyAV.devices[i][5] + MyAV.buttons[i][0][x] + MyAV.devices[i][6], i, MyAV.buttons[i][0][x], x, null, null);
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                if (action.equals("ALLPOWERON") && MyAV.buttons[i][2][x].equals("PWON")) {
                                    com.ixveren.myav.net.CommandSender.sendCommand(context, MyAV.devices[i][5] + MyAV.buttons[i][0][x] + MyAV.devices[i][6], i, MyAV.buttons[i][0][x], x, null, null);

                                }
                                // CEC power-on buttons wait 250 ms before sending, while PWON
                                // buttons go out without a pause.
                                if (action.equals("ALLPOWERON") && (MyAV.buttons[i][2][x].equals("CECTVPWON") || MyAV.buttons[i][2][x].equals("CECBDPWON"))){

                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    com.ixveren.myav.net.CommandSender.sendCommand(context, MyAV.devices[i][5] + MyAV.buttons[i][0][x] + MyAV.devices[i][6], i, MyAV.buttons[i][0][x], x, null, null);
                                }
                            }

                    }

                }
                else if (layout != 999) {
                    // 9999 marks that no button was found; row 0 holds the codes and row 2 the
                    // action names they answer to.
                    int buttonIndex = 9999;
                    String command = "";
                    //      Find the command
                    for (int x = 0; x < 400; x++) {
                        if (MyAV.buttons[layout][2][x] == null) {
                            break;
                        }
                        // A button also matches when its name is the action with "TV" in front, so
                        // VOLUP matches TVVOLUP; only the first match is used.
                        if (MyAV.buttons[layout][2][x].equals(action) || MyAV.buttons[layout][2][x].equals("TV" + action)) {
                            command = MyAV.buttons[layout][0][x];
                            buttonIndex = x;
                            // Toggle buttons hold several codes separated by "%@", and row 9
                            // stores the last one sent. For "A%@B%@C", an empty record sends A,
                            // after B it sends C, and after C it wraps to A. If the record matches
                            // no part, command keeps the whole unsplit string.
                            if (command.contains("%@")) {

                                String lastSent = MyAV.buttons[layout][9][x];
                                String codes[] = command.split("%@");
                                if (lastSent == null || lastSent.length() == 0) {
                                    command = codes[0];
                                    MyAV.buttons[layout][9][x] = command;
                                } else {
                                    int codeCount = codes.length;
                                    for (int i = 0; i < codeCount; i++) {
                                        if (codes[i].equals(lastSent)) {
                                            if (i == codeCount - 1) {
                                                command = codes[0];
                                                MyAV.buttons[layout][9][x] = command;
                                            } else {
                                                command = codes[i + 1];
                                                MyAV.buttons[layout][9][x] = command;
                                            }
                                        }
                                    }
                                }

                                // A "${name}$" marker in the chosen code gives a toggle name: the
                                // regex takes the text between "${" and "}$", the marker is
                                // removed from the code, and the current time goes into
                                // MyAV.toggleTime.
                                if (command.contains("${")) {
                                    MyAV.toggleName = MyAV.findMatch("((?<=\\$\\{).*(?=\\}\\$))", command);

                                    command = command.replace("${" + MyAV.toggleName + "}$", "");
                                    MyAV.toggleTime = new Date().getTime();
                                }
                                System.out.println("IS TOGGLE==" + command);
                            }
                            break;
                        }
                    }
                    // When no button matches, command is still empty and buttonIndex stays 9999. In that
                    // case only the layout's prefix and suffix (settings 5 and 6) are sent.
                    if (command != null) {
                        // CommandSender gets setting 5, the code and setting 6 of the layout
                        // joined into one string, along with the bare code and the button index.
                        com.ixveren.myav.net.CommandSender.sendCommand(context, MyAV.devices[layout][5] + command + MyAV.devices[layout][6], layout, command, buttonIndex, null, null);
                    }
                }
            }
        }
    }
}
