// Stand-in for the Baidu speech SDK's VoiceRecognitionService, which Maven Central does not serve;
// only the members this app uses (the class, as the recognizer's service).
package com.baidu.speech;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The Baidu recognition engine and a microphone cannot be had here. The engine's "infile" setting
 * names the audio input to recognise instead of the microphone; this stand-in takes that input as
 * the words spoken (text, one utterance) and returns them as the result. Without an input, or
 * with an empty one, nothing was heard: ERROR_NO_MATCH; an input that cannot be read: ERROR_AUDIO.
 */
public class VoiceRecognitionService extends RecognitionService {
    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            String infile = recognizerIntent.getStringExtra("infile");
            String words = "";
            if (infile != null && new File(infile).isFile()) {
                try {
                    words = new String(Files.readAllBytes(new File(infile).toPath()), StandardCharsets.UTF_8).trim();
                } catch (java.io.IOException e) {
                    listener.error(SpeechRecognizer.ERROR_AUDIO);
                    return;
                }
            }
            if (words.isEmpty()) {
                listener.error(SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            ArrayList<String> heard = new ArrayList<>();
            heard.add(words);
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
            listener.results(results);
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
