/*
 * Declares five lifecycle calls every speech recognizer implementation must provide.
 */
package com.mivenex.speech;

public interface ISpeechRecognizer {
    public void init();
    public void begin();
    public void finish();
    public void cancel();
    public void destory();
}
