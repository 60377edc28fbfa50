/*
 * Static front that lazily creates one shared BaiduSpeechRecognizer; begin and finish create it
 * when needed, while cancel and destory act only if it exists.
 */
package com.mivenex.speech;

public class SpeechRecognizer {
    /**
     * Stays set after destory; a later begin reuses it, and its own init rebuilds the underlying
     * recognizer.
     */
    private static BaiduSpeechRecognizer baidu;
    
    public static void init() {
            if (baidu == null) {
                baidu = new BaiduSpeechRecognizer();
                baidu.init();
            }
    }
    public static void begin() {
			init();
			baidu.begin();
    }
    public static void finish() {
            init();
            baidu.finish();
    }
    public static void cancel() {
            if (baidu != null) {
                baidu.cancel();
            }
    }
    public static void destory() {
            if (baidu != null) {
                baidu.destory();
            }
    }



}
