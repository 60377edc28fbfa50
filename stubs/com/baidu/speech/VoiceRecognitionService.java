// Stand-in for the Baidu speech SDK's VoiceRecognitionService, which Maven Central does not serve;
// only the members this app uses (the class, as the recognizer's service).
package com.baidu.speech;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * The Baidu recognition engine cannot be had here, and the app's intent carries only engine
 * settings (sample rate, language, vad, ...), no words. So every session ends with
 * ERROR_NO_MATCH: nothing was recognised.
 */
public class VoiceRecognitionService extends RecognitionService {
    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            listener.error(SpeechRecognizer.ERROR_NO_MATCH);
        } catch (RemoteException e) {
            // The client has gone; nobody is left to answer.
        }
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
