/*
 * Shows a typed password value briefly, then masks it. setTextContent displays the real content at
 * once and starts a thread that sleeps 150 ms. That thread then messages a main-looper Handler,
 * which replaces the text with a single "*" and passes the current content to
 * OnTextChangedListener.
 */
package com.mivenex.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class PasswordTextView extends TextView {
    /**
     * * 作为密码的符号
     */
    private final String sing = "*";
    /** 具体显示的内容 */
    private String content = "";
    /**
     * Runs on the main thread, so setText here is called on the UI thread even though the message
     * comes from a worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // content is read when the message arrives, so clearing it within the 150 ms skips
            // both the mask and the listener call.
            if (TextUtils.isEmpty(content))
                return;
            setText(sing);
            if (null!=onTextChangedListener)
                onTextChangedListener.textChanged(content);
        }
    };

    private OnTextChangedListener onTextChangedListener;

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener){
        this.onTextChangedListener=onTextChangedListener;

    }
    public PasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置具体显示的内容
     */
    public void setTextContent(String content) {
        // Each non-empty call starts its own delay thread, so rapid calls queue several mask
        // messages.
        this.content = content;
        if (!TextUtils.isEmpty(content)) {
            setText(content);// 设置具体内容,立即显示

            new Thread(new UpdateRunnable()).start();
        } else {
            setText("");
        }
    }

    /**
     * 获取显示的内容
     */
    public String getTextContent() {
        return this.content;
    }

    private class UpdateRunnable implements Runnable {
        public void run() {
            try {
                // An interrupt only cuts the delay short; the message is still sent.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(0);
        }
    }

    public interface OnTextChangedListener{
        void textChanged(String text);
    }
}
