/*
 * Plays an audio file on a sound card chosen by its index in AudioSystem's mixer list, and blocks
 * the caller until playback ends. playWithoutCreatingThread sends names ending in ".opus" to an
 * Ogg/Opus path and everything else to a Java Sound path. The Ogg/Opus path decodes packets
 * natively into 48 kHz 16-bit mono PCM. The Java Sound path converts the stream to 16-bit signed
 * little-endian PCM. Both paths keep the open line in a shared field, which closePlayingSound
 * stops and each path resets to null when done. The single instance holds the native decoder state
 * created in its constructor.
 */
package com.belvera.traffic.notificationclient;

import de.jarnbjo.ogg.EndOfOggStreamException;
import de.jarnbjo.ogg.FileStream;
import de.jarnbjo.ogg.LogicalOggStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

public class SecondarySoundCardPlayer {
	/**
	 * Created by the first getInstance call and returned on every later call.
	 */
	private static SecondarySoundCardPlayer theInstance;
	
	/**
	 * True while playWithoutCreatingThread runs, and reset afterwards even when playback fails.
	 */
	private boolean isPlaying;
	/**
	 * Line currently playing, or null when idle; each play method sets it and sets it back to null
	 * at its end.
	 */
	private SourceDataLine line;
	
	/**
	 * 5760 16-bit mono samples, which is 120 ms at 48 kHz, the longest Opus frame.
	 */
	private static int BUFFER_SIZE = 5760 * 2;
	private static int INPUT_SAMPLE_RATE = 48000;	
	private static int OUTPUT_SAMPLE_RATE = 48000;
	
	/************* OPUS-stuff **************/
	private long opusState;
	/**
	 * Reused for every decoded packet; its 11520-byte capacity caps one decode at 5760 samples.
	 */
	private ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);	
	
	public static SecondarySoundCardPlayer getInstance() {
		if(theInstance==null)
			theInstance = new SecondarySoundCardPlayer();
		return theInstance;
	}
	
	
	private SecondarySoundCardPlayer() {
		this.isPlaying=false;

		// The decoder is created only on a 64-bit JVM, as reported by sun.arch.data.model;
		// otherwise opusState keeps its default of 0.
		if (System.getProperty("sun.arch.data.model").trim().equals("64")) {
			try {
				opusState = Opus.decoder_create(INPUT_SAMPLE_RATE, 1);
			} catch(Exception e) {
				System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Opus audio not supported");
			}
			catch(Error e) {
				System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Opus audio not supported");
			}
		} else {
			System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+
					" Opus audio only supported on 64-bit env. Will not load library.");
		}
	}
	
	
	
	public boolean isPlayingSound() {
		return this.isPlaying;
	}
	
	
	/**
	 * Stops whichever line a play method has stored; any failure is printed, not thrown.
	 */
	public void closePlayingSound() {
		try {
			if(line!=null)
				line.stop();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void main(String [] args) {
		
		SecondarySoundCardPlayer.getInstance().playWithoutCreatingThread("C:\\Users\\exampleuser\\ferry\\res\\1.mp3",3);
	}
	
	
	public void playWithoutCreatingThread(String filename,int soundCardIndex) 
	{
		this.isPlaying=true;
		// The check is on the suffix only and is case-sensitive: "a.opus" goes to the Opus path,
		// while "a.OPUS" and "a.mp3" go to Java Sound.
		boolean isOpus = filename.endsWith(".opus");
		
		try {
			if(isOpus) {
				playOpusOnSpecificSoundCard(filename,soundCardIndex);
			} else {
				playMp3OnSpecificSoundCard(filename,soundCardIndex);
			}
		} catch(Exception e) {
			System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Problem playing file "+filename );
		} catch(Error e) {
			System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Problem playing file "+filename );
		}
		
		this.isPlaying=false;
	}

	
	public void playOpusOnSpecificSoundCard(String filePath,int soundCardIndex) throws Exception
	{
		File file = new File(filePath);

		boolean pan=false; //false to disable pan
		int channels=pan?2:1;
		// With pan false, channels is 1, rate is 48000 / 1 = 48000, and each frame is 1 * 2 = 2
		// bytes.
		int rate = OUTPUT_SAMPLE_RATE/channels;

		AudioFormat outFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);
		Line.Info info = new DataLine.Info(SourceDataLine.class, outFormat);


		Mixer.Info[] arrMixerInfo = AudioSystem.getMixerInfo();
		Mixer.Info card = arrMixerInfo[soundCardIndex];
		Mixer m = AudioSystem.getMixer(card);
		line = (SourceDataLine) m.getLine(info);

		if(line!=null)
		{
			line.open();
			line.start();
			
			streamOpus(line,file);
			// drain waits for queued audio to finish before stop and close, so the end of the
			// sound is not cut off.
			line.drain();
			line.stop();
			line.close();
		}
		line = null;
	}
	
	
	
	public void playMp3OnSpecificSoundCard(String filePath,int soundCardIndex) throws Exception
	{
		File file = new File(filePath);
		AudioInputStream in= AudioSystem.getAudioInputStream(file);
		AudioFormat outFormat = getOutFormat(in.getFormat());
		Line.Info info = new DataLine.Info(SourceDataLine.class, outFormat);


		Mixer.Info[] arrMixerInfo = AudioSystem.getMixerInfo();
		Mixer.Info card = arrMixerInfo[soundCardIndex];
		Mixer m = AudioSystem.getMixer(card);
		line = (SourceDataLine) m.getLine(info);

		if(line!=null)
		{
			line.open(outFormat);
			line.start();
			
			// This wrapping stream converts the source encoding to outFormat, keeping the source's
			// channel count and sample rate.
			stream(AudioSystem.getAudioInputStream(outFormat, in), line);
			line.drain();
			line.stop();
			line.close();
		}
		in.close();
		line = null;
	}
	


	private AudioFormat getOutFormat(AudioFormat inFormat)
	{
		int ch = inFormat.getChannels();
		float rate = inFormat.getSampleRate();
		// For example, a 44.1 kHz stereo source gives signed little-endian PCM at 44100 Hz with
		// 16-bit samples and 2 * 2 = 4-byte frames.
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, ch, ch * 2, rate, false);
	}

	private void stream(AudioInputStream in, SourceDataLine line) throws IOException
	{
		byte[] buffer = new byte[4096];
		// The first pass writes zero bytes, since n starts at 0. After that, each read's byte
		// count is written until read returns -1.
		for (int n = 0; n != -1; n = in.read(buffer, 0, buffer.length))
			line.write(buffer, 0, n);
	}





	private void streamOpus(SourceDataLine speaker,File audioFile) throws Exception{
		FileStream oggFile = new FileStream(new RandomAccessFile(audioFile, "r"));
		// Logical streams play one after another. Within each stream, packets are decoded and
		// written until getNextOggPacket returns null or throws EndOfOggStreamException.
		for (LogicalOggStream stream : (Collection<LogicalOggStream>) oggFile.getLogicalStreams()) {
			byte[] nextPacket = stream.getNextOggPacket();
			while (nextPacket != null) {
				try {
					byte[] decodedData = decodeOpus(nextPacket);
					// A null result means the decoder rejected the packet; it is skipped and the
					// next packet is read.
					if (decodedData != null) {
						speaker.write(decodedData, 0, decodedData.length);
					}
					nextPacket = stream.getNextOggPacket();
				} catch(EndOfOggStreamException e) {
					nextPacket = null;
				}
			}
		}
		oggFile.close();
	}
	
	
	private byte[] decodeOpus(byte []packetData) {
		int frameSize = Opus.decoder_get_nb_samples(opusState, packetData, 0, packetData.length);
		// Frame size is in samples per channel; the decode limit is the frame size, at most what
		// decodeBuffer holds, as the decoder writes into its backing array directly, ignoring its position and limit.
		int decodedSamples = Opus.decode(opusState,packetData,0,packetData.length, decodeBuffer.array(), 0, Math.min(frameSize, decodeBuffer.capacity()/2), 0);
		// A negative count is an Opus error code; clearing the buffer lets the next packet start
		// from position 0.
		if(decodedSamples < 0) {
			decodeBuffer.clear();
			return null;
		}
		// 16-bit mono output: two bytes per decoded sample
		decodeBuffer.position(decodedSamples*2);
		// For example, 960 samples set position 1920; flip moves the limit to 1920 and the
		// position to 0, so a 1920-byte copy follows.
		decodeBuffer.flip();

		byte []decodedData = new byte[decodeBuffer.remaining()];
		decodeBuffer.get(decodedData);
		// The buffer is reset for the next packet, and the caller receives only the separate copy.
		decodeBuffer.clear();
		return decodedData;
	}
	
	


}
