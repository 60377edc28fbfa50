/*
 * Finds a Bluetooth peer whose name matches a terminal id, either among the bonded devices or
 * through a discovery scan with a five-second timeout, and then exchanges one request over an
 * RFCOMM socket. Adapter, device, socket and streams all live in static fields shared by every
 * request. getBound or the discovery receiver must select _device before SendCmd can do anything.
 * A successful exchange leaves the socket open, and connect reuses it for the next request. Any
 * negative result closes the socket and clears _device. Each outcome goes back through
 * UtilsMsg.response as a flag (0 for success, 1 for most failures) plus a code.
 */
package com.mivenex.Cmd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.UUID;

public class ConnBluetooth
{
    /**
     * Connection-state constants; status starts at UNKNOWN and no method in this class assigns it.
     */
    public static final int UNKNOWN    = 0x00;
    public static final int CONNECTING = 0x01;
    public static final int CONNECTED  = 0x02;
    public static final int RUNNING    = 0x03;
    public static final int STOP       = 0x04;
    public static final String name = "abssrv";
    /**
     * Service UUID that connect passes to createInsecureRfcommSocketToServiceRecord.
     */
    public static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static       int status = UNKNOWN;
    /**
     * A non-null _device means a peer is selected: getBound and the discovery receiver set it,
     * close clears it, and execute refuses to run without it.
     */
    public  static BluetoothDevice  _device  = null;
    public  static BluetoothAdapter _adapter;
    public  static BluetoothSocket  _client;
    public  static String           _addr;
    /**
     * Name of the peer getBound matched; a request with the same _tid reuses the selected device
     * instead of searching again.
     */
    public  static String           _tid;
    public  static String           _paswd = "1234";
    public  static InputStream          inStream;
    /**
     * connect sets inStream and sockOutStream together with _client, and they stay in place across
     * requests.
     */
    public  static InputStreamReader    sockInStream;
    public  static PrintWriter          sockOutStream;

    /**
     * Replies with EC0170 when there is no adapter. Replies with EC0171 when the adapter is off,
     * after asking it to turn on. Otherwise it goes on to getBound.
     */
    public static void checkEnv(CmdRequest req)
    {
        _adapter = BluetoothAdapter.getDefaultAdapter();
        if (_adapter == null)
        {
            UtilsMsg.response(req, 1, "EC0170");
        }
        else if (!_adapter.isEnabled())
        {
            // enable() returns before the adapter is on, and the reply goes out at once, so the
            // caller has to call checkEnv again later.
            _adapter.enable();
            UtilsMsg.response(req, 1, "EC0171");
        }
        else
        {
            getBound(req);
        }
    }

    public static void getBound(CmdRequest req)
    {
        // Fast path: if a peer is already selected for the same terminal id, it reports success
        // without touching the bonded list or the socket.
        if((_device != null) && _tid.equals(req._tid))
        {
            UtilsMsg.response(req, 0, "000000");
        }
        else
        {
            // Clearing _device, _tid and _client first means a failed search leaves nothing
            // selected, and the next connect opens a new socket for the new peer.
            _device = null;
            _tid = req._tid;
            _client = null;
            Set<BluetoothDevice> pairedDevices = _adapter.getBondedDevices();
            Log.i("lzhbt dev", "_tid:" + _tid);
            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice dev : pairedDevices)
                {
                    if (dev != null)
                    {
                        dev.getName();
                        Log.i("lzhbt dev", "" + dev.getName());
                        // Matching is by exact, case-sensitive device name against the request's
                        // _tid, and the first bonded device that matches wins; a request with _tid
                        // "T100" does not match a device named "t100".
                        if (dev.getName() != null && dev.getName().equals(_tid))
                        {
                            _addr = dev.getAddress();
                            _device = dev;
                            UtilsMsg.response(req, 0, "000000");
                            return;
                        }
                    }
                }
            }
            // Reached when the bonded set is empty or no bonded device has the wanted name.
            UtilsMsg.response(req, 1, "EC0173");
        }
    }

    /**
     * Holds the _port number of the newest discovery receiver, or 0 when none is active;
     * cancelDiscovery stops the adapter's scan only for that receiver, so cancelling an older
     * request leaves a newer scan running.
     */
    private static int _isreceiver = 0;
    /**
     * Found devices arrive through MyBroadcastReceiver.onReceive, registered on the top activity
     * for ACTION_FOUND. The receiver's constructor also schedules the five-second timeout.
     */
    public static void startDiscovery(CmdRequest req)
    {
        Log.i("lzhBluetooth", "findDev ");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        req._recv = new MyBroadcastReceiver(req);
        ConfigActivity.topActivity().registerReceiver(req._recv, filter);
        _adapter.startDiscovery();
    }

    /**
     * Does nothing if the request never registered a receiver. Otherwise it unregisters that
     * receiver and resets _isreceiver only when this request owns the current scan.
     */
    public static void cancelDiscovery(CmdRequest req)
    {
        if(req._recv != null)
        {
            ConfigActivity.topActivity().unregisterReceiver(req._recv);
            if(_isreceiver == req._port)
            {
                _isreceiver = 0;
                _adapter.cancelDiscovery();
            }
        }
    }

    /**
     * Counter that numbers receivers from 1, so 0 in _isreceiver can mean "none".
     */
    private static int _seq = 1;
    /**
     * Serves one request in two roles: broadcast listener for found devices, and the timeout
     * Runnable. _find records whether a match came in, so the timeout stays silent after a
     * success.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver implements Runnable
    {
        boolean     _find = false;
        CmdRequest  _req;
        protected Handler handler = new Handler(Looper.getMainLooper());
        public MyBroadcastReceiver(CmdRequest req)
        {
            _req = req;
            // Example: the first receiver gets _port 1 and _seq becomes 2. A second one gets _port
            // 2 and _isreceiver becomes 2, so cancelling the first unregisters it but leaves the
            // adapter scanning.
            _req._port = _seq++;
            _isreceiver = _req._port;
            // run fires on the main thread 5000 ms after construction, whether or not a match was
            // found, which is why it checks _find.
            handler.postDelayed(this, 5000);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice dev;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("lzhBluetooth", "findDev "+dev.getName()+" MAC:"+dev.getAddress());
                if (dev != null)
                {
                    try
                    {
                        // Unlike getBound, this matches against UtilsField.tid() rather than the
                        // request's _tid, and it does not update _tid. A device with no name
                        // throws NullPointerException here, which the empty catch swallows, so
                        // such devices are skipped.
                        if (dev.getName().equals(UtilsField.tid()))
                        {
                            _find = true;
                            _addr = dev.getAddress();
                            _device = dev;
                            Log.i("lzhBluetooth", "pair "+dev.getName()+" MAC:"+dev.getAddress()+_paswd);
                            // Unregistering before replying stops further ACTION_FOUND callbacks
                            // for this request, and also stops the scan if this receiver is the
                            // newest.
                            cancelDiscovery(_req);
                            UtilsMsg.response(_req, 0, "000000");
                        }
                    }
                    catch (NullPointerException e)
                    {
                    }
                }
            }
        }

        /**
         * Timeout path: without a match it replies EC0172. Only cancelDiscovery unregisters the
         * receiver; this method does not.
         */
        @Override
        public void run()
        {
            if(!_find)
            {
                UtilsMsg.response(_req, 1, "EC0172");
            }
        }
    }

    /**
     * Each call starts its own thread, and all of them share the static socket, streams and
     * device.
     */
    public static void SendCmd(CmdRequest req)
    {
        BlueboothThread blue = new BlueboothThread(req);
        blue.start();
    }

    /**
     * loop counts empty 200 ms polls in readMsg, and count caps them at 10, about two seconds of
     * silence in total, since loop is not reset when data arrives.
     */
    public static class BlueboothThread extends Thread
    {
        private        boolean              retry = false;
        private        int count = 10;
        private        int loop  = 0;
        private        CmdRequest _req;

        public BlueboothThread(CmdRequest req)
        {
            _req = req;
        }

        /**
         * A negative result closes the socket and clears _device, so the next request must select
         * the peer again; MAC_OK keeps the link for reuse. MAC_TIMEOUT has no case of its own and
         * falls to EC9999, and MAC_LOCKED is passed on as the flag value itself.
         */
        public void run()
        {
            int res = execute();
            if (res < 0)
                close();
            Log.i("lzhBluetooth exec ", "reeturn"+res);
            switch (res)
            {
                case MAC_LOCKED:
                    UtilsMsg.response(_req, MAC_LOCKED, "EC0178");
                    break;
                case MAC_CLOSE:
                    UtilsMsg.response(_req, 1, "EC0177");
                    break;
                case MAC_ERROR:
                    UtilsMsg.response(_req, 1, "EC0177");
                    break;
                case MAC_CONNECT:
                    UtilsMsg.response(_req, 1, "EC0175");
                    break;
                case MAC_SOCK:
                    UtilsMsg.response(_req, 1, "EC0176");
                    break;
                case MAC_OK:
                    UtilsMsg.response(_req, 0, "000000");
                    break;
                default:
                    UtilsMsg.response(_req, 1, "EC9999");
                    break;
            }
        }

        /**
         * A missing device, a failed connect and a failed send all collapse into MAC_CONNECT; only
         * readMsg tells the other outcomes apart.
         */
        public int execute()
        {
            if (_device == null)
                return MAC_CONNECT;
            if (!connect())
                return MAC_CONNECT;
            if (!sendMsg())
                return MAC_CONNECT;
            return readMsg();
        }

        public boolean connect()
        {
            // An existing _client is taken as connected without any check, which is how a link
            // left open by a successful request gets reused.
            if(_client != null)
            {
                Log.i("lzhBluetooth", "connect finish");
            }
            else
            {
                try
                {
                    _client = _device.createInsecureRfcommSocketToServiceRecord(myUUID);
                    if(_client != null)
                    {
                        // connect() blocks until the link is up or throws IOException, which ends
                        // in the false return below.
                        _client.connect();
                        if ((_client.getOutputStream() == null) || (_client.getInputStream() == null))
                            return false;
                        // PrintWriter's auto-flush only acts on println, so the print calls below
                        // need the explicit flush.
                        sockOutStream = new PrintWriter(_client.getOutputStream(), true);
                        inStream      = _client.getInputStream();
                        // handshake string sent once the link is up
                        Thread.sleep(20);
                        sockOutStream.print("SIMCOMSPPFORAPP");
                        Thread.sleep(50);
                        sockOutStream.flush();
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                    return false;
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    return false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return false;
                }
                Log.i("lzhBluetooth", "connect finish");
            }
            return true;
        }

        /**
         * Fails only when no connection ever produced an output stream. The request text is
         * written raw, with no length prefix, unlike the TCP classes.
         */
        public boolean sendMsg()
        {
            if (sockOutStream == null)
                return false;
            sockOutStream.print(_req._req);
            sockOutStream.flush();
            return true;
        }

        /**
         * Polls available() instead of blocking in read, so the wait can be bounded by the loop
         * counter. It starts from MAC_SOCK, the result returned for a missing stream and for
         * unexpected exceptions.
         */
        public int readMsg()
        {
            int ret = MAC_SOCK;

            if(inStream == null)
                return ret;

            String recv       = "";
            byte[]   buf      = new byte[256];

            try
            {
                while (true)
                {
                    int davailable = inStream.available();
                    if ((davailable == 0) && (loop < count))
                    {
                        loop++;
                        Thread.sleep(200);
                        continue;
                    }
                    if (davailable > 0)
                    {
                        // Each chunk of up to 256 bytes is handled on its own: "xx(ABC)yy" becomes
                        // "(ABC)", while a frame split across two reads lacks '(' or ')' in each
                        // part and is dropped. A read of -1 gives an empty string through
                        // Math.max.
                        int n = inStream.read(buf);
                        recv = new String(buf, 0, Math.max(n, 0));
                        // keep only the "( ... )" frame
                        int s = recv.indexOf("(");
                        if(s >= 0)
                        {
                            recv = recv.substring(s);
                            int e = recv.indexOf(")");
                            if(e > 0)
                            {
                                recv = recv.substring(0, e+1);
                            }
                            else
                                recv = "";
                        }
                        else
                            recv = "";

                        if(recv.length() > 0)
                        {
                            // A frame containing "Z01" means the peer reports itself locked. Any
                            // other frame counts only if its characters 18 to 25 equal the same
                            // eight characters of the request. Frames that don't match are skipped
                            // and reading continues.
                            if(recv.indexOf("Z01") < 0)
                            {
                                // A frame or request shorter than 26 characters throws
                                // StringIndexOutOfBoundsException, which the last catch handles,
                                // leaving ret at MAC_SOCK.
                                if(_req._req.substring(18, 26).compareTo(recv.substring(18, 26)) == 0)
                                {
                                    ret = MAC_OK;
                                    break;
                                }
                                continue;
                            }
                            else
                            {
                                ret = MAC_LOCKED;
                                break;
                            }
                        }
                    }
                    Log.i("lzhBluetooth loop", ""+loop);
                    // Reached after an empty poll once the ten waits are used up, or after a chunk
                    // without a usable frame; either way the link is closed and MAC_CLOSE
                    // returned.
                    if (loop >= count)
                    {
                        close();
                        return MAC_CLOSE;
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                ret = MAC_TIMEOUT;
                Log.i("lzhBluetooth", "readMsg timeout " );
            }
            catch (SocketException e)
            {
                ret = MAC_SOCK;
                Log.i("lzhBluetooth", "readMsg SocketException " );
            }
            catch (IOException e)
            {
                ret = MAC_CLOSE;
                e.printStackTrace();
            }
            catch(Exception e)
            {
                Log.i("lzhBluetooth", "readMsg timeout " + e.toString());
            }
            return ret;
        }

        /**
         * Besides closing the socket it forgets _device, so execute answers MAC_CONNECT until a
         * peer is selected again. Exceptions from close are ignored.
         */
        public void close()
        {
            try
            {
                if(_client != null)
                {
                    _client.close();
                    _client = null;
                }
                _device = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Only MAC_OK is non-negative, and run closes the link for every other value.
     */
    private final static int MAC_OK        =  0;
    private final static int MAC_LOCKED    = -1000;
    private final static int MAC_CONNECT   = -2;
    private final static int MAC_CLOSE     = -5;
    private final static int MAC_ERROR     = -3;
    private final static int MAC_SOCK      = -1;
    private final static int MAC_TIMEOUT   = -10;
}
