package ru.norvirio.answeringmachine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone: every AudioRecord reads, in turn, the samples it was given
 * to hear, then silence (exact zeros).
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private short[] samples = new short[0];
    private int position;

    /** Makes a new microphone the source of every AudioRecord. */
    public static Microphone install() {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public synchronized void hear(short[] sound) {
        samples = sound;
        position = 0;
    }

    /** Hears the data chunk of a 16-bit mono WAV file. */
    public void hear(Path wav) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 12;
        while (offset + 8 <= bytes.limit()) {
            String id = new String(bytes.array(), offset, 4, "US-ASCII");
            int size = bytes.getInt(offset + 4);
            if (id.equals("data")) {
                size = Math.min(size, bytes.limit() - offset - 8);
                short[] sound = new short[size / 2];
                bytes.position(offset + 8);
                bytes.asShortBuffer().get(sound);
                hear(sound);
                return;
            }
            offset += 8 + size + (size & 1);
        }
        throw new IOException("no data chunk in " + wav);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                             boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = position < samples.length ? samples[position++] : 0;
        }
        return sizeInShorts;
    }
}
