/*
 * Keeps at most one HTTP worker thread for config requests, plus a bounded request queue of 30.
 * putRequest starts an HttpsThread only when none is recorded, and the thread's run clears that
 * record so the next putRequest starts another. getRequest blocks on the queue. GetHttp fetches
 * _req._domain with a 5000 ms connect timeout and passes the body or an error code to
 * UtilsMsg.process.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ConfigHttps {
    /**
     * Volatile so the clearing done on the worker thread is seen by putRequest's null check.
     */
    private static volatile HttpsThread _conn;
    private static BlockingQueue<CmdRequest> _bq=new ArrayBlockingQueue<CmdRequest>(30);

    public static void Execute() {

    }

    /**
     * Synchronized so two callers cannot both see null and start two threads. req may be null, and
     * the method always returns 0.
     */
    public static synchronized int	putRequest(CmdRequest req) {
        if(_conn == null) {
            _conn = new HttpsThread(req);
            _conn.start();
        }
        return 0;
    }

    /**
     * take blocks until a request is queued. If interrupted, it prints the trace and returns null.
     */
    public static CmdRequest getRequest() {
        CmdRequest req = null;
        try {
            req = _bq.take();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return req;
    }

    public static class HttpsThread extends Thread {
        private CmdRequest _req;
        public HttpsThread(CmdRequest req) {
            _req = req;
        }

        @Override
        public void run() {
            _conn = null;
        }

        private void GetHttps() {
        }

        private void GetHttp() {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(_req._domain);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(5000);//设置超时时间
                connection.getInputStream();

                //读数据
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = null;
                // readLine strips line breaks, so the joined body contains none.
                while((line = br.readLine())!= null){
                    sb.append(line);
                }
                br.close();

                UtilsMsg.process(_req,0,sb.toString());
            }
            catch (SocketTimeoutException e){
                // Each failure maps to a code: timeout gives EC0177, unknown host gives EC0120,
                // anything else gives 000000. The connection is disconnected in every case.
                UtilsMsg.process(_req,1,"EC0177");
            } catch (UnknownHostException e) {
                UtilsMsg.process(_req,1,"EC0120");
                e.printStackTrace();
            }catch (Exception e) {
                UtilsMsg.process(_req,1,"000000");
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
