/*
 * Performs the same length-prefixed TCP exchange as ConnTcp, but connects only to _domain, without
 * a connect timeout. It posts no progress texts, collects the reply in a growing
 * ByteArrayOutputStream, and calls UtilsMsg.process directly on the worker thread. send always
 * closes the socket after execute and maps error results to the same codes as ConnTcp.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnTcpBg
{
    public static int putRequest(CmdRequest req)
    {
        TcpThread conn = new TcpThread(req);
        conn.start();
        return 0;
    }

    public static class TcpThread extends Thread
    {
        private  Socket          client;
        private  InputStream     sockInStream;
        private  PrintWriter     sockOutStream;
        private  CmdRequest      _req;

        public TcpThread(CmdRequest req)
        {
            _req = req;
        }

        public void response(int arg1, String code)
        {
            // Stores the code on the request and, when the request has a handler, posts a Message
            // with the request as obj and the flag as arg1.
            _req._code  = code;
            if(_req._h != null)
            {
                Message m = new Message();
                m.obj  = _req;
                m.arg1 = arg1;
                _req._h.sendMessage(m);
            }
        }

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

        public void send()
        {
            Server.checkDomain();
            int ret = execute();
            // Closing before the switch means error handlers run with the socket already released.
            // When connect never created a socket, the resulting NullPointerException is swallowed
            // by close.
            close();
            switch(ret)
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

        public int execute()
        {
            // A failed connect returns before anything is sent; sendMsg's result is not checked.
            if(!connect())
                return MAC_ERROR;
            sendMsg();
            if(!client.isConnected())
                return MAC_SOCK;

            return readMsg();
        }

        public boolean connect()
        {
            boolean bRet = false;
            try
            {
                InetAddress         ip  = InetAddress.getByName(_req._domain);
                InetSocketAddress   isa = new InetSocketAddress(ip, _req._port);
                client = new Socket();
                // With no timeout argument, connecting waits as long as the system allows;
                // _timeout below limits only reads.
                client.connect(isa);
                sockOutStream = new PrintWriter(client.getOutputStream(), true);
                sockInStream  = client.getInputStream();
                client.setSoTimeout(_req._timeout);
                bRet = true;
                Log.i("lzhTcp", "connect success");
            }
            catch (Exception e)
            {
                Log.i("lzhTcp", "connect faild");
            }
            return bRet;
        }

        public boolean sendMsg()
        {
            // 8-digit decimal length prefix followed by the body
            sockOutStream.print(String.format("%08d",_req._req.getBytes().length));
            sockOutStream.print(_req._req);
            sockOutStream.flush();
            return true;
        }

        public int readMsg()
        {
            int ret = MAC_OK;
            String rtx = "";
            byte[] buf = new byte[512];
            try
            {
                // Reuses ConnTcp.readPrefix; a -1 result, meaning the stream ended before eight
                // bytes, takes the else branch with MAC_ERROR.
                int rd = ConnTcp.readPrefix(sockInStream, buf);
                if( rd == 8)
                {
                    String len = new String(buf, 0, 8);
                    int body = Integer.parseInt(len);
                    // Grows with the data, so unlike ConnTcp there is no fixed 1 MiB buffer to
                    // fill; e.g. a body of 700 bytes is read as 512 then 188.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while (body > 0)
                    {
                        if (body > 512)
                            rd = sockInStream.read(buf, 0, 512);
                        else
                            rd = sockInStream.read(buf, 0, body);
                        bytes.write(buf, 0, rd);
                        body -= rd;
                    }
                    // toString decodes the collected bytes with the platform default charset.
                    rtx = bytes.toString();
                    Log.i("lzhTcp", "readMsg :" + body);
                    close();
                    // Runs on this worker thread rather than the UI thread, so process must not
                    // need the UI thread for this path.
                    UtilsMsg.process(_req, 0, rtx);
                }
                else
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
            return ret;
        }

        /**
         * Any exception is ignored, so calling close a second time after a success has no effect.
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

    private final static int MAC_OK        =  0;
    private final static int MAC_CLOSE     = -1;
    private final static int MAC_ERROR     = -2;
    private final static int MAC_SOCK      = -3;
    private final static int MAC_TIMEOUT   =  1;
}
