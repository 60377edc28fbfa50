/*
 * Plays one asset sound at a time and vibrates, sharing a static player and context. onMP stops
 * any current player through onCalcel, prepares a new MediaPlayer and only then stores it in
 * _player. The completion listener clears _player only if it still holds the finished player, so a
 * newer sound is kept. audio and vibrate use the context from the latest constructor call, so an
 * instance must be made first.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

/**
 * Sounds are assets: the name as given ("raw/shake.mp3"), else "raw/<name>.mp3" ("shake").
 * One sound plays at a time.
 */
public class MediaUtil {
    private static Context _context;
    private static MediaPlayer _player;

    public MediaUtil(Context context) {
        _context = context;
    }

    /**
     * n is the volume, 1 = full.
     */
    public static void onMP(String name, Context ctx, int n) {
        // Stopping first keeps at most one player alive.
        onCalcel();
        try {
            AssetFileDescriptor afd = openSound(ctx, name);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setVolume(n, n);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (_player == mp)
                        _player = null;
                    mp.release();
                }
            });
            mp.prepare();
            _player = mp;
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "shake" fails as an asset path, so "raw/shake.mp3" is tried. An IOException
     * from that second open ends up in onMP's catch.
     */
    private static AssetFileDescriptor openSound(Context ctx, String name) throws IOException {
        try {
            return ctx.getAssets().openFd(name);
        } catch (IOException e) {
            return ctx.getAssets().openFd("raw/" + name + ".mp3");
        }
    }

    public static void onCalcel() {
        if (_player != null) {
            _player.stop();
            _player.release();
            _player = null;
        }
    }

    public static void audio(String file) {
        onMP(file, _context, 1);
    }

    /**
     * config.virbate is normally a 0/1 flag, so 1 gives 500 ms; a larger value is taken as ms.
     */
    public static void vibrate(int n) {
        Vibrator vib = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(n > 1 ? n : 500);
    }
}
