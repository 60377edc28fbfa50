/*
 * Sends one request per thread over a plain TCP socket, framed as an eight-digit decimal byte
 * count followed by the body, and reads the reply in the same framing. connect works through
 * fallback hosts in order (_domain, then _domain2 or _ip, then _domain3, then _ip), each with a 3
 * s connect timeout and the request's read timeout. It posts progress texts to ControllerHelper
 * along the way. A complete reply goes to UtilsMsg.process on the UI thread of the top activity,
 * and send maps failures to error codes. readPrefix is shared with ConnTcpBg.
 */
package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnTcp
{
    public static int putRequest(CmdRequest req)
    {
        TcpThread conn = new TcpThread(req);
        conn.start();
        return 0;
    }

    /**
     * Reads the 8-digit length prefix into buf, over as many reads as it arrives in. Returns 8, or
     * -1 when the stream ends first.
     */
    static int readPrefix(InputStream in, byte[] buf) throws IOException
    {
        int rd = 0;
        while (rd < 8)
        {
            // A short read just loops, so reads of 3 and then 5 bytes give rd 3 and then 8; a read
            // of -1 at any point gives -1.
            int n = in.read(buf, rd, 8 - rd);
            if (n < 0)
                return -1;
            rd += n;
        }
        return rd;
    }

    /**
     * Each thread owns its socket and streams; _recv carries the decoded reply into the Runnable
     * that runs on the UI thread.
     */
    public static class TcpThread extends Thread
    {
        private  String _recv;
        private  Socket client;
        private  InputStream     sockInStream;
        private  PrintWriter     sockOutStream;
        private  CmdRequest      _req;

        public TcpThread(CmdRequest req)
        {
            _req = req;
        }

        /**
         * Stores the code on the request and, when the request has a handler, posts a Message
         * carrying the request as obj and the flag as arg1.
         */
        public void response(int arg1, String code)
        {
            _req._code = code;
            if(_req._h != null)
            {
                Message m = new Message();
                m.obj  = _req;
                m.arg1 = arg1;
                _req._h.sendMessage(m);
            }
        }

        /**
         * A null request just sleeps 100 ms and ends the thread.
         */
        public void run()
        {
            if(_req != null)
            {
                send();
            }
            else
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * MAC_OK and any other result have no case, because readMsg has already delivered a
         * successful reply itself.
         */
        public void send()
        {
            Server.checkDomain();
            switch(execute())
            {
                case MAC_CLOSE:
                    UtilsMsg.process(_req, 1, "EC0122");
                    break;
                case MAC_TIMEOUT:
                    UtilsMsg.process(_req, 1, "EC0121");
                    break;
                case MAC_ERROR:
                    UtilsMsg.process(_req, 1, "EC0120");
                    break;
                case MAC_SOCK:
                    UtilsMsg.process(_req, 1, "EC0120");
                    break;
            }
        }

        /**
         * sendMsg's result is ignored; a failed connect returns MAC_ERROR before anything is
         * written.
         */
        public int execute()
        {
            if(!connect())
                return MAC_ERROR;
            sendMsg();
            if(!client.isConnected())
                return MAC_SOCK;

            return readMsg();
        }

        /**
         * Each failure moves on to the next fallback, and the method returns false as soon as the
         * next one has no address. Example: if _domain fails and _domain2 is empty while _ip is
         * set, _domain2 takes the _ip value (changing the request), then _domain3 is tried if set,
         * and then _ip again.
         */
        public boolean connect()
        {
            boolean bRet = false;
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            try
            {
                InetAddress          ip  = InetAddress.getByName(_req._domain);
                InetSocketAddress    isa = new InetSocketAddress(ip, _req._port);
                client = new Socket();
                // 3000 ms caps connecting. setSoTimeout then applies the request's _timeout to
                // later reads, so a silent server raises SocketTimeoutException in readMsg, giving
                // EC0121. By Java socket rules a _timeout of 0 waits forever.
                client.connect(isa, 3000);
                sockOutStream = new PrintWriter(client.getOutputStream(), true);
                sockInStream  = client.getInputStream();
                client.setSoTimeout(_req._timeout);
                bRet = true;
                Log.i("lzhTcp", "connect success");
                ControllerHelper.addLoadingText("lang.tips.request");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if(_req._domain2.isEmpty())
                {
                    if(_req._ip.isEmpty())
                        return bRet;
                    else
                        _req._domain2 = _req._ip;
                }

                try
                {
                    InetAddress ip = InetAddress.getByName(_req._domain2);
                    InetSocketAddress isa = new InetSocketAddress(ip, _req._port);
                    client = new Socket();
                    client.connect(isa, 3000);
                    sockOutStream = new PrintWriter(client.getOutputStream(), true);
                    sockInStream = client.getInputStream();
                    client.setSoTimeout(_req._timeout);
                    bRet = true;
                    Log.i("lzhTcp", "connect success");
                    ControllerHelper.addLoadingText("lang.tips.request");
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    if(_req._domain3.isEmpty())
                        return bRet;

                    try
                    {
                        InetAddress ip = InetAddress.getByName(_req._domain3);
                        InetSocketAddress isa = new InetSocketAddress(ip, _req._port);
                        client = new Socket();
                        client.connect(isa, 3000);
                        sockOutStream = new PrintWriter(client.getOutputStream(), true);
                        sockInStream = client.getInputStream();
                        client.setSoTimeout(_req._timeout);
                        bRet = true;
                        Log.i("lzhTcp", "connect success");
                        ControllerHelper.addLoadingText("lang.tips.request");
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                        if(_req._ip.isEmpty())
                            return bRet;

                        try
                        {
                            InetAddress ip = InetAddress.getByName(_req._ip);
                            InetSocketAddress isa = new InetSocketAddress(ip, _req._port);
                            client = new Socket();
                            client.connect(isa, 3000);
                            sockOutStream = new PrintWriter(client.getOutputStream(), true);
                            sockInStream = client.getInputStream();
                            client.setSoTimeout(_req._timeout);
                            bRet = true;
                            Log.i("lzhTcp", "connect success");
                            ControllerHelper.addLoadingText("lang.tips.request");
                        }
                        catch (Exception e3)
                        {
                            e3.printStackTrace();
                            Log.i("lzhTcp", "connect faild");
                        }
                    }
                }
            }
            return bRet;
        }

        public boolean sendMsg()
        {
            // 8-digit decimal length prefix followed by the body
            sockOutStream.print(String.format("%08d",_req._req.getBytes().length));
            // The prefix counts bytes in the platform default charset, which is also what
            // PrintWriter writes: the body "ABC" goes out as "00000003ABC".
            sockOutStream.print(_req._req);
            sockOutStream.flush();
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            // Only when the config value showcommit is "1" and the transaction code starts with
            // "3031" is the commit action run, and that happens on the UI thread.
            if( MyApplication.gsAppCfg().get("application.config.showcommit").equals("1") && (_req != null) &&
                _req._trcd.substring(0,4).equals("3031"))
            {
                ConfigActivity.topActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    @SuppressLint("NewApi")
                    public void run()
                    {
                        CmdHelper.ctrlAction("actions.device.commit", -1);
                    }
                });
            }
            return true;
        }

        /**
         * Reads the prefix, then the body in chunks of at most 512 bytes into a 1 MiB buffer. A
         * prefix of "00001300" takes reads of 512, 512 and 276 bytes when each read fills its
         * request. ret stays MAC_OK once the reply has been handed to the UI thread.
         */
        public int readMsg()
        {
            int ret = MAC_OK;
            int pos = 0;
            byte[] recv = new byte[1024*1024];
            byte[] buf = new byte[512];

            ControllerHelper.addLoadingText("lang.tips.response");
            try
            {
                int rd = readPrefix(sockInStream, buf);
                // readPrefix returns only 8 or -1, so the else-if covers the stream ending before
                // the prefix is complete.
                if( rd == 8)
                {
                    String len = new String(buf, 0, 8);
                    // A prefix that is not all digits throws NumberFormatException, which the
                    // generic catch turns into MAC_CLOSE.
                    int body = Integer.parseInt(len);
                    while (body > 0)
                    {
                        if (body > 512)
                            rd = sockInStream.read(buf, 0, 512);
                        else
                            rd = sockInStream.read(buf, 0, body);
                        System.arraycopy(buf, 0, recv, pos, rd);
                        pos += rd;
                        body -= rd;
                    }
                    Log.i("lzhTcp", "readMsg :" + body);
                    close();
                    ControllerHelper.addLoadingText("lang.tips.parser");
                    // Decoded with the platform default charset, and kept in the field the
                    // Runnable reads.
                    _recv = new String(recv, 0, pos);
                    ConfigActivity.topActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            UtilsMsg.process(_req, 0, _recv);
                        }
                    });
                }
                else if (rd < 0)
                {
                    Log.i("lzhTcp", "readMsg close ");
                    ret = MAC_ERROR;
                }
            }
            catch (SocketTimeoutException e)
            {
                ret = MAC_TIMEOUT;
                Log.i("lzhTcp", "readMsg timeout ");
            }
            catch (SocketException e)
            {
                ret = MAC_CLOSE;
                Log.i("lzhTcp", "readMsg SocketException ");
            }
            catch(Exception e)
            {
                ret = MAC_CLOSE;
                Log.i("lzhTcp", "readMsg timeout " + e.toString());
            }
            finally
            {
                // Runs on every path; the second close after a success is harmless because close
                // swallows exceptions.
                close();
            }
            return ret;
        }

        /**
         * Any exception is ignored, including a NullPointerException when no socket was ever
         * created.
         */
        public void close()
        {
            try
            {
                client.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * These values are local to this class: MAC_TIMEOUT is positive here, and send treats MAC_OK
     * as needing no action.
     */
    private final static int MAC_OK        =  0;
    private final static int MAC_CLOSE     = -1;
    private final static int MAC_ERROR     = -2;
    private final static int MAC_SOCK      = -3;
    private final static int MAC_TIMEOUT   =  1;
}
