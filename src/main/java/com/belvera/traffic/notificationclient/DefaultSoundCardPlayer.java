/*
 * Plays announcement audio files through the default Java Sound output, one file per call, on the
 * caller's thread. playWithoutCreatingThread picks a path by file extension. Files ending in .opus
 * are read packet by packet from Ogg, decoded by a native Opus decoder into 16-bit mono PCM and
 * written to a SourceDataLine. Other files are opened through AudioSystem, converted to 16-bit
 * signed PCM and copied to a line. The single shared instance keeps flags that tell whether PA or
 * bridge output is busy, and it remembers the current PA line so that closePlayingSound can stop
 * it while playback runs.
 */
package com.belvera.traffic.notificationclient;

import de.jarnbjo.ogg.EndOfOggStreamException;
import de.jarnbjo.ogg.FileStream;
import de.jarnbjo.ogg.LogicalOggStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

public class DefaultSoundCardPlayer {

    /**
     * Singleton to control playing on the sound output
     */
    private static DefaultSoundCardPlayer theInstance = null;
    /**
     * Set while a non-bridge (PA) playback is inside playWithoutCreatingThread, and cleared when
     * that call returns, even if playback failed.
     */
    private boolean isPlayingOnPA;
    /**
     * Works the same way as isPlayingOnPA, but for bridge playback.
     */
    private boolean isPlayingOnBridge;
    /**
     * Busy flag for any output: playback and lockOutput set it, and unlockOutput or the end of any
     * playback clears it.
     */
    private boolean isPlaying;
    /**
     * Line used by the current PA playback, or null when there is none; bridge playback never
     * stores its line here, so closePlayingSound only affects PA output.
     */
    private SourceDataLine paLine;
    // 5760 16-bit mono samples, the longest Opus frame (120 ms at 48 kHz)
    private static int BUFFER_SIZE = 5760 * 2;
    /**
     * Sample rate the Opus decoder is created with; the decoder gives mono frames at this rate.
     */
    private static int INPUT_SAMPLE_RATE = 48000;
    private static int OUTPUT_SAMPLE_RATE = 48000;
    /**
     * Native Opus decoder handle; it stays 0 when the decoder could not be created, for example on
     * a 32-bit JVM.
     */
    private long opusState;
    /**
     * Scratch buffer reused by every decodeOpus call; it is cleared after each packet so the next
     * decode starts at position 0.
     */
    private ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

    /**
     * Creates the instance on the first call, and the constructor also tries to set up the Opus
     * decoder.
     */
    public static DefaultSoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new DefaultSoundCardPlayer();
        }
        return theInstance;
    }

    private DefaultSoundCardPlayer() {
        isPlayingOnPA = false;
        isPlayingOnBridge = false;
        isPlaying = false;
        // The native decoder is only tried when the JVM reports a 64-bit data model; otherwise
        // only a warning is printed and opusState stays 0.
        if(System.getProperty("sun.arch.data.model").trim().equals("64")) {
            try {
                // A failure here, either an Exception or an Error such as a failed native link, is
                // logged and leaves opusState at 0 without stopping construction.
                opusState = Opus.decoder_create(INPUT_SAMPLE_RATE, 1);
            } catch(Exception e) {
                System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Opus audio not supported");
            } catch(Error e) {
                System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Opus audio not supported");
            }
        } else {
            System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Opus audio only supported on 64-bit env. Will not load library.");
        }
    }

    public boolean isPlayingSoundOnPA() {
        return isPlayingOnPA;
    }
    
    public boolean isPlayingSoundOnBridge() {
        return isPlayingOnBridge;
    }

    public boolean isPlayingSound() {
        return isPlaying;
    }

    /**
     * Only the PA line can be reached here, so a bridge playback is not affected; when no PA
     * playback runs, paLine is null and nothing happens.
     */
    public void closePlayingSound() {
        try {
            if (paLine != null) {
                paLine.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual entry point that plays one MP3 file with pan 100 on the bridge path.
     */
    public static void main(String[] args) {
        DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread("C:\\Users\\exampleuser\\ferry\\res\\1.mp3",100, true);
    }
    
    /**
     * Marks the output busy without playing anything, so isPlayingSound reports true until
     * unlockOutput or the end of the next playback clears it.
     */
    public void lockOutput() {
    	isPlaying = true;
    }
    
    public void unlockOutput() {
    	isPlaying = false;
    }

    /**
     * Plays one file and returns only when playback ends or fails. The .opus check is
     * case-sensitive, and every other name takes the MP3 path, which depends on AudioSystem being
     * able to read the file. pan is a percentage, and 50 means no panning.
     */
    public void playWithoutCreatingThread(String filename, int pan, boolean isBridge) {
    	boolean isOpus = filename.endsWith(".opus");
        if(isBridge) {
        	isPlayingOnBridge = true;
        } else {
        	isPlayingOnPA = true;
        }
        isPlaying = true;
        try {
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Playing " + filename + " on default sound card. Opus=" + isOpus);
            if(isOpus) {
                playOpusOnDefaultSoundCard(filename, pan, isBridge);
            } else {
                playMp3OnDefaultSoundCard(filename, pan, isBridge);
            }
        } catch (Exception e) {
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Problem playing file " + filename + " - " + e.getMessage());
        } catch (Error e) {
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Problem playing file " + filename + " - " + e.getMessage());
        }
        // Exceptions and Errors are caught above, so these flags are reset even after a failed
        // playback.
        if(isBridge) {
        	isPlayingOnBridge = false;
        } else {
        	isPlayingOnPA = false;
        }
        isPlaying = false;
    }
    
    /**
     * Opens a 16-bit signed little-endian line, streams the decoded file into it and blocks until
     * the line is drained. pan_in_percent maps linearly onto the line's PAN range: for a range of
     * -1 to 1, 75 gives 75 * 2 / 100 - 1 = 0.5, and 0 gives -1.
     */
    public void playOpusOnDefaultSoundCard(String filePath, int pan_in_percent, boolean isBridge) throws Exception {
        File file = new File(filePath);
        if (file.exists()) {
            // Only exactly 50 counts as centered and uses a mono line; any other value opens a
            // stereo line, because PAN control is requested on it.
            boolean pan = pan_in_percent != 50;
            int channels = pan ? 2 : 1;
            // With two channels the frame rate is halved. 24000 stereo frames of 4 bytes make
            // 96000 bytes per second, the same byte rate as the decoder's 48000 mono 2-byte
            // samples, so each pair of consecutive mono samples fills the left and right slots of
            // one frame.
            int rate = OUTPUT_SAMPLE_RATE / channels;
            AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(audioFormat);
            if (line != null) {
                if(!isBridge) {
                	// Set before open so that closePlayingSound can stop this PA line while it
                	// streams.
                	paLine = line;
                }
                line.open();
                line.start();
                if (pan) {
                    if (line.isControlSupported(FloatControl.Type.PAN)) {
                        FloatControl pan_controller = (FloatControl) line.getControl(FloatControl.Type.PAN);
                        float value = pan_in_percent * (pan_controller.getMaximum() - pan_controller.getMinimum()) / 100.f + pan_controller.getMinimum();
                        pan_controller.setValue(value);
                        System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " PAN control is supported, setting value " + pan_in_percent + "% (" + value +")");
                        streamOpus(line, file);
                    } else {
                        // When the line has no PAN control, only this warning is printed and no
                        // audio is written for the file.
                        System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Pan control type not supported for OPUS");
                    }
                } else {
                	streamOpus(line, file);
                }
                // drain blocks until the queued audio has played; stopping or closing first would
                // cut off the end of the file.
                line.drain();
                line.stop();
                line.close();
            }
            // Cleared after the line is closed, so closePlayingSound no longer points at it.
            if(!isBridge) {
            	paLine = null;
            }            
        } else {
            System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Cannot find file " + file.getName());
        }
    }

    /**
     * Follows the same flow as playOpusOnDefaultSoundCard, but AudioSystem decodes the source, and
     * the line uses the format from getOutFormat, which keeps the file's channel count and sample
     * rate.
     */
    public void playMp3OnDefaultSoundCard(String filePath, int pan_in_percent, boolean isBridge) throws Exception {
        System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Playing mp3 file...");
        File file = new File(filePath);
        if (file.exists()) {
        	System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Mp3 file exists, getting audio input stream...");
            AudioInputStream in = AudioSystem.getAudioInputStream(file);
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Getting audio format...");
            AudioFormat outFormat = getOutFormat(in.getFormat());
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Getting source line...");
            SourceDataLine line = AudioSystem.getSourceDataLine(outFormat);
            if (line != null) {
                if(!isBridge) {
                	paLine = line;
                }
                System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Opening line...");
                line.open(outFormat);
                System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Starting line...");
                line.start();
                boolean pan = pan_in_percent != 50;
                if (pan) {
                    if (line.isControlSupported(FloatControl.Type.PAN)) {
                        FloatControl pan_controller = (FloatControl) line.getControl(FloatControl.Type.PAN);
                        float value = pan_in_percent * (pan_controller.getMaximum() - pan_controller.getMinimum()) / 100.f + pan_controller.getMinimum();
                        pan_controller.setValue(value);
                        System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " PAN control is supported, setting value " + pan_in_percent + "% (" + value +")");
                        System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Pan - streaming...");
                        // getAudioInputStream(outFormat, in) converts the decoded stream to PCM;
                        // if no installed converter supports this, it throws, and the exception
                        // reaches playWithoutCreatingThread.
                        streamMp3(AudioSystem.getAudioInputStream(outFormat, in), line);
                    } else {
                        System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Pan control type not supported");
                    }
                } else {
                    System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " No pan - getting stream...");
                    streamMp3(AudioSystem.getAudioInputStream(outFormat, in), line);
                }
                line.drain();
                line.stop();
                line.close();
            }
            if(!isBridge) {
            	paLine = null;
            }
            in.close();
        } else {
            System.out.println("[WARNING] " + (new Date(System.currentTimeMillis())).toString() + " Cannot find file " + file.getName());
        }
    }

    /**
     * Copies the converted stream to the line in 4096-byte chunks until read returns -1. write
     * blocks while the line's buffer is full, so this loop runs at playback speed. Exceptions are
     * printed and swallowed, so the caller still drains and closes the line.
     */
    private void streamMp3(AudioInputStream in, SourceDataLine line) {
        try {
        	System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Creating buffer..");
            byte[] buffer = new byte[4096];
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Writing to line...");
            // n starts at 0, so the first pass writes nothing; every later pass writes exactly the
            // bytes that the read before it returned.
            for (int n = 0; n != -1; n = in.read(buffer, 0, buffer.length)) {
                line.write(buffer, 0, n);
            }
            System.out.println("[INFO] " + (new Date(System.currentTimeMillis())).toString() + " Done writing to line");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks every logical stream in the Ogg file and decodes its packets in order; packets for
     * which decodeOpus returns null are skipped.
     */
    private void streamOpus(SourceDataLine speaker, File audioFile) throws Exception {
       FileStream oggFile = new FileStream(new RandomAccessFile(audioFile, "r"));
       for (LogicalOggStream stream : (Collection<LogicalOggStream>)oggFile.getLogicalStreams()) {
            byte[] nextPacket = stream.getNextOggPacket();
            // The end of a logical stream shows up either as a null packet or as
            // EndOfOggStreamException; both end this loop and move on to the next stream.
            while (nextPacket != null) {
               try {
                    byte[] decodedData = decodeOpus(nextPacket);
                    if (decodedData != null) {
                        speaker.write(decodedData, 0, decodedData.length);
                    }
                    nextPacket = stream.getNextOggPacket();
               } catch (EndOfOggStreamException e) {
                    nextPacket = null;
               }
            }
        }
       oggFile.close();
    }
    
    /**
     * Keeps the channel count and sample rate and asks for 16-bit signed little-endian PCM; for
     * example, a 44100 Hz stereo MP3 becomes 4-byte frames at 44100 frames per second.
     */
    private AudioFormat getOutFormat(AudioFormat inFormat) {
        int ch = inFormat.getChannels();
        float rate = inFormat.getSampleRate();
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, ch, ch * 2, rate, false);
    }
    
    /**
     * Splits 16-bit stereo bytes by position: bytes 0-1 of each 4-byte frame go to fileContentLeft
     * and bytes 2-3 go to fileContentRight, at the same offsets. Both outputs must therefore be at
     * least as long as fileContent, whose length must be a multiple of 4, and the other slots of
     * each output are left unchanged.
     */
    public void splitByteArray(byte[] fileContent, byte[] fileContentLeft, byte[] fileContentRight) {
        int i = 0;
        while(i < fileContent.length) {
            fileContentLeft[i]  =  fileContent[i];
            fileContentLeft[i + 1] =  fileContent[i + 1];
            fileContentRight[i + 2] = fileContent[i + 2];
            fileContentRight[i + 3] = fileContent[i + 3];
            i += 4;
        }
    }
    
    /**
     * Decodes one Opus packet into mono 16-bit PCM bytes using the shared decoder state. The
     * sample count is capped at half the buffer capacity, 5760, so one packet never writes past
     * decodeBuffer; for example, a 20 ms packet at 48 kHz gives 960 samples, returned as 1920
     * bytes.
     */
    private byte[] decodeOpus(byte[] packetData) {
        int frameSize = Opus.decoder_get_nb_samples(opusState, packetData, 0, packetData.length);
        int decodedSamples = Opus.decode(opusState, packetData, 0, packetData.length, decodeBuffer.array(), 0, Math.min(frameSize, decodeBuffer.capacity() / 2), 0);
        // A negative count is a decoder error, and returning null drops the packet.
        if (decodedSamples < 0) {
            decodeBuffer.clear();
            return null;
        } else {
            // Setting the position to the byte count and then flipping turns that count into the
            // limit, so remaining() is exactly the number of decoded bytes.
            decodeBuffer.position(decodedSamples * 2);
            decodeBuffer.flip();
            byte[] decodedData = new byte[decodeBuffer.remaining()];
            decodeBuffer.get(decodedData);
            decodeBuffer.clear();
            return decodedData;
        }
    }
}
