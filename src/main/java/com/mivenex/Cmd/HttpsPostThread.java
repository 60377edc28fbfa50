/*
 * Runs one HTTPS GET on its own thread and reports the outcome to the given handler as a single
 * message. A 200 response has its body read line by line and posted with what 0 and the text as
 * obj; a non-200 status, an IOException or an empty body is posted as what -1. The finally block
 * sends the message on every path that reaches it, including the early return.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsPostThread extends Thread
{
    public static final int SUCCESS = 200;
    public static final int ERROR = 404;
    private Handler handler;
    private String httpUrl;
    private String result = "";
    private int mWhat;
    
    public HttpsPostThread(Handler handler, String httpUrl)
    {
        this.handler = handler;
        this.httpUrl = httpUrl;
		mWhat = SUCCESS;
    }

    public HttpsPostThread(Handler handler, String httpUrl, int what)
    {
        this.handler = handler;
        this.httpUrl = httpUrl;
		mWhat = what;
    }

    @Override
    public void run()
    {
        HttpsURLConnection connection = null;
        StringBuilder res = new StringBuilder();        
        try
        {
			URL url = new URL(httpUrl);
            // 请求方式设置
            connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			
            // 判断请求Url是否成功
            // The finally block reports the failure once, as the body is still empty.
            if (connection.getResponseCode() != 200)
            {
                return;
            }
            InputStream is = connection.getInputStream();
            
            BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String line;
            // readLine strips line endings, so the lines are joined without separators: a body
            // "a\nb" arrives as "ab".
            while ((line = in.readLine()) != null)
            {
                res.append(line);
            }
            result = res.toString();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            if (connection != null)
                connection.disconnect();
            // Disconnecting first and then posting means the handler only ever sees the finished
            // text, not the live connection.
            Message msg = Message.obtain();
            if(result.isEmpty()){
                msg.what = -1;
            }else{
                msg.what = 0;
                msg.obj = res.toString();
            }
            handler.sendMessage(msg);
        }

    }
}
