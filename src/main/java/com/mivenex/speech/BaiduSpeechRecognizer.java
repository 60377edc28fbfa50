/*
 * Runs speech recognition through Android's SpeechRecognizer bound to VoiceRecognitionService,
 * shows a popup with a wave view while listening, and turns the recognized text into an app
 * action. begin calls init (permission request and one-time recognizer creation), then initTips (a
 * fresh popup added to the top activity), builds the intent from default SharedPreferences and
 * starts listening. Results come back through the listener methods: onRmsChanged scales the wave,
 * onError shows a localized toast, and onResults passes the text to SendAction.onVoice and runs
 * the action it returns. finish, cancel and destory stop, abort or release the recognizer.
 */
package com.mivenex.speech;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.speech.VoiceRecognitionService;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Arrays;

public class BaiduSpeechRecognizer implements ISpeechRecognizer, RecognitionListener {
	private static final int EVENT_ERROR = 11;
	private android.speech.SpeechRecognizer speechRecognizer;
	View speechTips;
	View speechWave;
	TextView tips;
	private long speechEndTime = -1;
    @Override
    public void init() {
        // The permission is only requested on SDK 21 and above; when a rationale is due it is shown first.
        // Otherwise the recognizer is created without it.
        if (Build.VERSION.SDK_INT > 20 && PermissionChecker.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), Manifest.permission.RECORD_AUDIO)) {
                ToastUtil.makeText(Lang.get("lang.voice_code.insufficient_permissions"), Gravity.TOP);
            }
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }

        // The recognizer is created once and reused by later begin calls until destory sets it to
        // null; this object is the listener, so every callback lands in the methods below.
        if (speechRecognizer == null)
        {
            speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(ConfigActivity.topActivity(),
                    new ComponentName(ConfigActivity.topActivity(), VoiceRecognitionService.class));

            // 注册识别器的回调函数
            speechRecognizer.setRecognitionListener(this);
        }
    }

    public  void initTips()
    {
        // A popup left from an earlier call is detached before a new one is inflated, so repeated
        // begin calls do not stack popups.
        if (speechTips != null) {
            ((ViewGroup) speechTips.getParent()).removeView(speechTips);
        }
        speechTips = View.inflate(ConfigActivity.topActivity(), R.layout.bd_asr_popup_speech, null);
        speechWave = speechTips.findViewById(R.id.wave);
        tips = (TextView)speechTips.findViewById(R.id.speech_tips);
        // The popup starts hidden; begin makes it visible.
        speechTips.setVisibility(View.GONE);
        // lang.voice holds the word map; the tip text sits with the recognizer's other texts
        tips.setText(Lang.get("lang.voice_code.tips"));
        // The popup covers the whole content area of the top activity.
        ConfigActivity.topActivity().addContentView(speechTips, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Any recognition still running is aborted so the next startListening begins a fresh
        // session.
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
    }

    @Override
    public void begin() {
		// init must run first, because initTips and startListening both use the speechRecognizer
		// that init creates.
		init();
        initTips();

		speechTips.setVisibility(View.VISIBLE);

        final Intent intent = new Intent();
        bindParams(intent);

        // vad is set after bindParams, so this value replaces any vad read from preferences.
        intent.putExtra("vad", "touch");
        speechRecognizer.startListening(intent);
    }

    @Override
    public void finish() {
        if (speechRecognizer != null) {
			// stopListening ends audio capture but still lets a result arrive in onResults.
			speechRecognizer.stopListening();
			speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void cancel() {
        if (speechRecognizer != null) {
			// Unlike finish, cancel discards the session, so no onResults follows.
			speechRecognizer.cancel();
			speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void destory() {
        if (speechRecognizer != null) {
            // Setting the field to null lets the next init build a new recognizer; a
            // NullPointerException from cancel or destroy is ignored.
            try {
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }catch (NullPointerException e)
            {

            }
        }
    }

    public void bindParams(Intent intent) 
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfigActivity.topActivity());
        if (sp.contains("infile")) {
            // replaceAll(",.*", "") keeps only the text before the first comma, so a stored
            // "value,label" becomes "value".
            String tmp = sp.getString("infile", "").replaceAll(",.*", "").trim();
            intent.putExtra("infile", tmp);
        }
        if (sp.getBoolean("outfile", false)) {
            // The output path is relative, passed as given.
            intent.putExtra("outfile", "sdcard/outfile" + ".pcm");
        }

        // An empty value after trimming is skipped; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        if (sp.contains("sample")) {
            String tmp = sp.getString("sample", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("sample", Integer.parseInt(tmp));
            }
        }
        // The language comes from Lang rather than from preferences, and is sent only when
        // non-empty.
        if (!Lang.get("lang.voice.language").isEmpty()) {
            intent.putExtra("language", Lang.get("lang.voice.language"));
        }

        if (sp.contains("nlu")) {
            String tmp = sp.getString("nlu", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("nlu", tmp);
            }
        }

        if (sp.contains("vad")) {
            String tmp = sp.getString("vad", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("vad", tmp);
            }
        }

        if (sp.contains("prop")) {
            String tmp = sp.getString("prop", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                // Same parsing as sample: a non-numeric value throws NumberFormatException.
                intent.putExtra("prop", Integer.parseInt(tmp));
            }
        }
    }


	@Override
	public void onBeginningOfSpeech() {
	}
    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        StringBuilder sb = new StringBuilder();
        // Each known code maps to a message under lang.voice_code; ERROR_CLIENT returns without
        // any toast, and codes with no case, such as ERROR_SERVER, get the unknown text.
        switch (error) {
            case android.speech.SpeechRecognizer.ERROR_AUDIO:
                    sb.append(Lang.get("lang.voice_code.audio"));
                break;
            case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append(Lang.get("lang.voice_code.speech_timeout"));
                break;
            case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                sb.append(Lang.get("lang.voice_code.no_match"));
                break;
            case android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append(Lang.get("lang.voice_code.recognizer_busy"));
                break;
            case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append(Lang.get("lang.voice_code.insufficient_permissions"));
                break;
            case android.speech.SpeechRecognizer.ERROR_NETWORK:
                sb.append(Lang.get("lang.voice_code.network"));
                break;
            case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append(Lang.get("lang.voice_code.network_timeout"));
                break;
            case android.speech.SpeechRecognizer.ERROR_CLIENT:
				return;
            default:
                sb.append(Lang.get("lang.voice_code.unknown"));
                break;
        }
		// The numeric code follows the text, so ERROR_NETWORK shows the network message then ":2",
		// and ERROR_SERVER shows the unknown message then ":4".
		sb.append(":" + error);
        ToastUtil.makeText(sb.toString(), Gravity.TOP);
    }
    @Override
    public void onReadyForSpeech(Bundle params) { }
    @Override
    public void onRmsChanged(float rmsdB) 
    { 
		// 缓存波形视图的原始高度，按音量缩放
		Integer rawHeight = (Integer)speechWave.getTag(0xff00aa01);
		if(rawHeight == null)
		{
			rawHeight = speechWave.getLayoutParams().height;
			speechWave.setTag(0xff00aa01, rawHeight);
		}
		
		// The cast requires the wave view's parent in bd_asr_popup_speech to be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)speechWave.getLayoutParams();
		// Height is the cached height times rmsdB divided by 100, so a height of 200 with rmsdB 5
		// gives 10.
		params.height = (int)(rawHeight * rmsdB * 0.01);
		// The measured width is a floor, so with width 40 that 10 rises to 40 and the wave never
		// gets shorter than it is wide.
		params.height = Math.max(params.height, speechWave.getMeasuredWidth());
		speechWave.setLayoutParams(params);
	}
    @Override
    public void onResults(Bundle results) 
    {
	    long d = System.currentTimeMillis() - speechEndTime;
		ArrayList<String> nbest = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
    	
    	// Arrays.toString joins every candidate in brackets, e.g. two candidates "a" and "b"
    	// become "[a, b]", and that whole string is what SendAction.onVoice matches.
    	String resultText = Arrays.toString(nbest.toArray(new String[nbest.size()]));

		final String act = SendAction.onVoice(resultText);
		// An empty action means no match: the popup stays open and the toast shows the unknown
		// text followed by the result.
		if(!act.isEmpty())
		{
			// The popup is hidden before the action is posted to the UI thread.
			finish();
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CmdHelper.ctrlAction(act, -1);
				}
			});
		}else{
			ToastUtil.makeText(Lang.get("lang.voice_code.unknown") + resultText, Gravity.TOP);
		}
	}
    
    @Override
    public void onPartialResults(Bundle partialResults) {}
    @Override
    public void onEvent(int eventType, Bundle params) {}
    @Override
    public void onBufferReceived(byte[] buffer) {}
}
