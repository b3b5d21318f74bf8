package com.evrivo.branding.voice;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the user's voice for an article control and plays it back. Each control id keeps its own
 * recording in the app cache, replaced by the next recording under that id. Only one recording or
 * playback runs at a time.
 */
public class VoicePlayer {

    public interface Callback {
        /** Playback of the recording of id came to its end. */
        void onStopPlay(String id);

        /** Recording under id stopped on its own, after a recorder error. */
        void onStopRecord(String id);
    }

    private final Callback callback;
    private MediaRecorder recorder;
    private String recordingId;
    private MediaPlayer player;

    public VoicePlayer(Callback callback) {
        this.callback = callback;
    }

    private static File getFile(String id) {
        return new File(LaunchApplication.getInstance().getCacheDir(), "voice_" + id + ".3gp");
    }

    /**
     * False when the microphone cannot be opened.
     */
    public boolean startRecording(final String id) {
        stopPlaying();
        stopRecording();
        MediaRecorder newRecorder = new MediaRecorder();
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            newRecorder.setOutputFile(getFile(id).getPath());
            newRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    stopRecording();
                    callback.onStopRecord(id);
                }
            });
            newRecorder.prepare();
            newRecorder.start();
        } catch (IOException | RuntimeException e) {
            newRecorder.release();
            return false;
        }
        recorder = newRecorder;
        recordingId = id;
        return true;
    }

    /**
     * A recording stopped before any sound was taken leaves no file.
     */
    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                getFile(recordingId).delete();
            }
            recorder.release();
            recorder = null;
            recordingId = null;
        }
    }

    /**
     * False when nothing was recorded under id or the recording cannot be played.
     */
    public boolean startPlaying(final String id) {
        stopRecording();
        stopPlaying();
        File file = getFile(id);
        if (!file.isFile()) {
            return false;
        }
        MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(file.getPath());
            newPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            newPlayer.release();
            return false;
        }
        newPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
                callback.onStopPlay(id);
            }
        });
        newPlayer.start();
        player = newPlayer;
        return true;
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        stopRecording();
        stopPlaying();
    }
}
