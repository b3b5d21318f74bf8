package com.evrivo.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the sounds the engine hands back: raw 16-bit mono PCM through an AudioTrack, encoded
 * sound files through a MediaPlayer from a temporary file.
 */
public class SoundPlayer {
    private static SoundPlayer instance;

    private final Context context;
    private AudioTrack track;
    private MediaPlayer player;
    private FileInputStream openFile;

    private SoundPlayer(Context context) {
        this.context = context;
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops what is playing and plays pcm (16-bit mono) at the sample rate.
     */
    public synchronized void playPcm(byte[] pcm, int sampleRate) {
        stop();
        if (pcm == null || pcm.length == 0 || sampleRate <= 0) {
            return;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        track.play();
    }

    /**
     * Plays data that is a whole sound file (its format tells the player the rate).
     */
    public void playEncoded(byte[] data, int sampleRate) throws IOException {
        play(context, createDescriptor(context, data), null);
    }

    /**
     * Writes the data to a temporary file and returns a descriptor of it, open for reading.
     */
    public synchronized FileDescriptor createDescriptor(Context context, byte[] data) throws IOException {
        File file = File.createTempFile("sound", ".tmp", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        closeFile();
        openFile = new FileInputStream(file);
        // the descriptor stays valid until closeFile; the name is no longer needed
        file.delete();
        return openFile.getFD();
    }

    /**
     * Stops what is playing and plays the sound file; listener may be null.
     */
    public synchronized void play(Context context, FileDescriptor descriptor,
                                  MediaPlayer.OnCompletionListener listener) throws IOException {
        stop();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setDataSource(descriptor);
        if (listener != null) {
            player.setOnCompletionListener(listener);
        }
        player.prepare();
        player.start();
    }

    private void closeFile() {
        if (openFile != null) {
            try {
                openFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            openFile = null;
        }
    }

    private void stop() {
        if (track != null) {
            track.release();
            track = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
