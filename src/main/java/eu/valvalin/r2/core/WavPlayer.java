package eu.valvalin.r2.core;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a WAV file once in its own thread, so the caller is not blocked while the sound lasts.
 */
public class WavPlayer extends Thread {

    private final String fileName;

    public WavPlayer(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(fileName))) {
            AudioFormat format = in.getFormat();
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                line.write(buffer, 0, read);
            }
            line.drain();
            line.close();
        } catch (Exception ex) {
            // A missing file or sound device only costs the sound.
            System.err.println(ex.getMessage());
        }
    }
}
