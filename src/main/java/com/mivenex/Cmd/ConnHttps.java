/*
 * Runs each HTTP request on its own thread. It opens a connection to _req._domain with 5 s connect
 * and read timeouts and posts the request body when the method is not "HTTPGET". The whole
 * response, with lines joined without separators, goes to UtilsMsg.process with flag 0. Failures
 * go through the same call with flag 1 and a code. putRequest starts threads directly; the queue
 * behind getRequest is separate from it.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ConnHttps
{
    /**
     * Holds up to 30 requests. Nothing in this class adds to it, so getRequest waits for other
     * code to put one in.
     */
    private static BlockingQueue<CmdRequest> _bq   = new ArrayBlockingQueue<CmdRequest>(30);
    private static HttpsThread               _conn = null;

    public static void Execute()
    {
    }

    public static int putRequest(CmdRequest req)
    {
        HttpsThread conn = new HttpsThread(req);
        conn.start();
        return 0;
    }

    /**
     * Blocks until a request is available; returns null if the waiting thread is interrupted.
     */
    public static CmdRequest getRequest()
    {
        CmdRequest req = null;
        try
        {
            req = _bq.take();
        }
        catch (NoSuchElementException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return req;
    }

    public static class HttpsThread extends Thread
    {
        private CmdRequest _req;
        public HttpsThread(CmdRequest req)
        {
            _req = req;
        }

        /**
         * "HTTPGET" selects GetHttp and any other method goes through GetHttps, which delegates to
         * the same method. A null request just sleeps 100 ms and ends the thread.
         */
        public void run()
        {
            if(_req != null)
            {
                if(_req._method.equals("HTTPGET"))
                    GetHttp();
                else
                    GetHttps();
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

        private void GetHttp()
        {
            HttpURLConnection connection = null ;
            BufferedReader br = null ;
            try
            {
                URL url = new URL(_req._domain) ;
                connection = (HttpURLConnection) url.openConnection() ;
                connection.setConnectTimeout(5000) ;
                // The read timeout copies the connect timeout, so both are 5000 ms.
                connection.setReadTimeout(connection.getConnectTimeout()) ;
                // GetHttps posts the request body to the command URL and shares the reply handling.
                if (!_req._method.equals("HTTPGET"))
                {
                    // POST sends the request text as UTF-8, and the finally block closes the
                    // output stream even if the write fails.
                    connection.setRequestMethod("POST") ;
                    connection.setDoOutput(true) ;
                    OutputStream os = connection.getOutputStream() ;
                    try
                    {
                        os.write(_req._req.getBytes("UTF-8")) ;
                    }
                    finally
                    {
                        os.close() ;
                    }
                }
                // The first getInputStream sends the request. For HTTP error statuses it throws
                // IOException, which reaches the generic catch below.
                connection.getInputStream() ;
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                // readLine strips line terminators, so a body "a\nb" is reported as "ab".
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                UtilsMsg.process(_req, 0, sb.toString()) ;
            }
            catch (SocketTimeoutException e)
            {
                UtilsMsg.process(_req, 1, "EC0177") ;
            }
            catch (UnknownHostException e)
            {
                UtilsMsg.process(_req, 1, "EC0120") ;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                UtilsMsg.process(_req, 1, "000000") ;
                e.printStackTrace();
            }
            finally
            {
                // Runs on every path, so the reader is closed and the connection released after
                // both success and failure.
                if (br != null)
                {
                    try
                    {
                        br.close() ;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (connection != null)
                    connection.disconnect() ;
            }
        }

        private void GetHttps()
        {
            GetHttp();
        }
    }
}
