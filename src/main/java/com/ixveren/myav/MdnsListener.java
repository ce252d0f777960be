package com.ixveren.myav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class MdnsListener extends Service
{

    /**
     * Set by the worker thread before it joins the group; each receive packet also starts out with
     * this address.
     */
    public static InetAddress multicastGroup;

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returns null, so the service cannot be bound and is only driven through onStartCommand.
        System.out.println("MDNS");
        return null;

    }

    @Override
    public void onDestroy()
    {
        System.out.println("MDNS onDestroySERVICE");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        System.out.println("Mdns Service starting");
        // The socket work runs on this thread so onStartCommand returns at once; START_NOT_STICKY
        // means the system does not restart the service after killing it.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {

                // Polls every 300 ms until MyAV.networkBusy is 0, then pauses another 300 ms
                // before binding the port.
                while (MyAV.networkBusy != 0)
                {
                    // wait until the app is idle before opening the socket
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e1)
                    {


                        e1.printStackTrace();
                    }

                }
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                android.os.Process.setThreadPriority(-1);
                // join the mDNS multicast group
                try
                {
                    SharedState.multicastSocket = new MulticastSocket(5353);
                    multicastGroup = InetAddress.getByName("224.0.0.251");

                    SharedState.multicastSocket.joinGroup(multicastGroup);

                }
                catch (IOException exr)
                {
                    // The trace is printed only while MyAV.currentPage is below 2; the cleanup
                    // below runs either way.
                    if (MyAV.currentPage < 2)
                    {
                        exr.printStackTrace();
                    }
                    // without a joined socket nothing can be received: close what was made and stop
                    if (SharedState.multicastSocket != null)
                    {
                        SharedState.multicastSocket.close();
                    }
                    stopSelf();
                    return;

                }

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // This loop only ends when SharedState.runState becomes 1 or MyAV.appState
                // becomes 999. Both are set outside this service, and the socket close and
                // stopSelf below run only after that.
                while (SharedState.runState != 1 && MyAV.appState != 999)
                {
                    if (MyAV.networkBusy == 0)
                    {
                        // A fresh 512-byte buffer is used for each packet, and longer datagrams
                        // are cut to it; the address set here is replaced by the sender's when
                        // receive succeeds.
                        byte[] recv_buf = new byte[512];
                        DatagramPacket recv_pkt = new DatagramPacket(recv_buf, recv_buf.length, multicastGroup, 5353);

                        try
                        {
                            // Blocks until a datagram arrives; if it fails, the buffer stays all
                            // zero, so the index 7 check below drops the packet.
                            SharedState.multicastSocket.receive(recv_pkt);
                        }
                        catch (SocketException exc)
                        {
                        }
                        catch (IOException ex)
                        {
                        }

                        InetAddress addr = recv_pkt.getAddress();
                        String ipreply = addr + "";

                        String msg_1 = new String(recv_buf) + "\r\n";

                        // Drops packets whose address text is "/" plus this device's IP, and
                        // requires more than 56 characters so the substring(47) and substring(53)
                        // calls cannot go out of range.
                        if (ipreply != null && !ipreply.equals("/" + MyAV.localIp) && msg_1 != null && msg_1.length() > 56)
                        {

                            // With one character per byte, index 7 is the low byte of the DNS
                            // answer count, and the first label of the first name starts at index
                            // 13.
                            if (msg_1.codePointAt(7) > 0)
                            {
                                String serviceType = msg_1.substring(13);
                                String serviceName = null;
                                if (serviceType.startsWith("_workstation"))
                                {
                                    // The name runs from offset 48 up to the first "["; xs above 1
                                    // keeps it at least one character long.
                                    int xs = msg_1.substring(47).indexOf("[");
                                    if (xs > 1)
                                    {
                                        String ms4 = msg_1.substring(47);
                                        serviceName = ms4.substring(1, ms4.indexOf("["));
                                    }

                                }
                                if (serviceType.startsWith("_services"))
                                {
                                    // Finds the character with code 4 after offset 53 and takes
                                    // the text from offset 54 up to it.
                                    int xl = msg_1.substring(53).indexOf(4);

                                    if (xl > 1)
                                    {
                                        String ms4 = msg_1.substring(53);
                                        serviceName = ms4.substring(1, xl);
                                    }
                                }
                                if (serviceType.startsWith("_tivo-remote"))
                                {
                                    serviceName = "TIVOREMOTE";
                                }
                                if (serviceName != null && !serviceName.startsWith("workstation"))
                                {
                                    // Non-word characters are stripped before the entry
                                    // "MDNS======<address text>======<name>" is added.
                                    serviceName = serviceName.replaceAll("\\W", "");
                                    if (serviceName != null)
                                    {
                                        MyAV.discoveredServices.add("MDNS" + "======" + ipreply + "======" + serviceName);
                                    }

                                }

                            }

                        }
                    }
                    else
                    {
                        // wait while the app is busy
                        try
                        {
                            // While the app is busy the socket is not read, and the check repeats
                            // once a second.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e1)
                        {
                            e1.printStackTrace();
                        }
                    }

                }
                // close the socket and stop the service
                SharedState.multicastSocket.close();
                System.out.println("SERVICEENDING-MDNS ");
                stopSelf();
                MdnsListener.this.stopForeground(true);

            }

        }).start();

        return Service.START_NOT_STICKY;
    }
}
