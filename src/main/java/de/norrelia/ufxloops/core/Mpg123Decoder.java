package de.norrelia.ufxloops.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes MPEG audio (layers I to III) to interleaved 16-bit shorts with JLayer. The constructor
 * reads the whole file's frame headers once for the duration, then reopens it for decoding. The
 * accepted sample rates are the same as WavFileReader's.
 */
public final class Mpg123Decoder implements SampleProcessor {
	private final String fileName;
	private Bitstream bitstream;
	private final Decoder decoder = new Decoder();
	private int sampleRate;
	private int channels;
	private float duration;

	// decoded values of the current frame not yet handed out
	private short[] pending = new short[0];
	private int pendingPos = 0;
	private int pendingLength = 0;
	private boolean endOfStream = false;

	/**
	 * Throws IllegalArgumentException for a missing, unreadable or directory path or for non-MPEG
	 * content, and ErrorCodeException carrying the rate for any other rate. The file is opened
	 * twice: once to scan, once to decode.
	 */
	public Mpg123Decoder(String fileName) {
		this.fileName = fileName;
		File file = new File(fileName);
		if (!file.exists() || !file.canRead() || file.isDirectory()) {
			throw new IllegalArgumentException("Cannot open the file.");
		}
		scanHeaders();
		if (sampleRate != 44100 && sampleRate != 48000 && sampleRate != 22050 && sampleRate != 11025) {
			throw new ErrorCodeException(sampleRate);
		}
		bitstream = new Bitstream(openStream());
	}

	private InputStream openStream() {
		try {
			return new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot open the file.", e);
		}
	}

	/**
	 * Counts the frames and their samples. The first frame gives rate and channels; a file in
	 * which no frame is found, or whose first frame does not decode, is not MPEG audio.
	 */
	private void scanHeaders() {
		Bitstream scan = new Bitstream(openStream());
		long frames = 0;
		try {
			Header header = scan.readFrame();
			if (header == null) {
				throw new IllegalArgumentException("No MPEG frame found.");
			}
			sampleRate = header.frequency();
			// Every mode but single channel (stereo, joint, dual) counts as two channels.
			channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
			try {
				// A throwaway decoder decodes the first frame, so the stream's own decoder starts
				// untouched.
				new Decoder().decodeFrame(header, scan);
			} catch (DecoderException e) {
				throw new IllegalArgumentException("Invalid MPEG frame.", e);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Invalid MPEG frame.", e);
			}
			while (header != null) {
				frames += samplesPerFrame(header);
				scan.closeFrame();
				header = scan.readFrame();
			}
		} catch (BitstreamException e) {
			// A stream error after at least one frame counts as the end of the file; the duration
			// then covers only the frames before it.
			if (frames == 0) {
				throw new IllegalArgumentException("Invalid MPEG stream.", e);
			}
		} finally {
			try {
				scan.close();
			} catch (BitstreamException e) {
			}
		}
		// Samples per channel over the rate, e.g. 100 MPEG-1 Layer III frames give 115,200
		// samples, about 2.61 s at 44100 Hz.
		duration = (float) ((double) frames / sampleRate);
	}

	/**
	 * Samples per channel in one frame: Layer I 384, Layer III of MPEG-2 or 2.5 576, all others
	 * 1152.
	 */
	private static int samplesPerFrame(Header header) {
		if (header.layer() == 1) {
			return 384;
		}
		if (header.layer() == 3 && header.version() != Header.MPEG1) {
			return 576;
		}
		return 1152;
	}

	/**
	 * Decodes the next frame into pending; false at the end of the stream or on a broken frame.
	 */
	private boolean decodeNextFrame() {
		try {
			Header header = bitstream.readFrame();
			if (header == null) {
				return false;
			}
			SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			// The frame is released before the next readFrame.
			bitstream.closeFrame();
			pending = output.getBuffer();
			// Only the first getBufferLength values are valid; the array can be longer.
			pendingLength = output.getBufferLength();
			pendingPos = 0;
			return true;
		} catch (BitstreamException e) {
			return false;
		} catch (DecoderException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public final int processSamples(short[] data) {
		int filled = 0;
		while (filled < data.length) {
			// A frame that yields no values just leads to the next one. Once the end is reached,
			// no further decode is tried.
			if (pendingPos >= pendingLength) {
				if (endOfStream || !decodeNextFrame()) {
					endOfStream = true;
					break;
				}
				continue;
			}
			int count = Math.min(data.length - filled, pendingLength - pendingPos);
			System.arraycopy(pending, pendingPos, data, filled, count);
			pendingPos += count;
			filled += count;
		}
		// Fewer than data.length values means the stream has ended; every later call returns 0.
		return filled;
	}

	@Override
	public final int getSampleRate() {
		return sampleRate;
	}

	@Override
	public final int getChannels() {
		return channels;
	}

	@Override
	public final float getDuration() {
		return duration;
	}

	@Override
	public final void reset() {
		// Like WavFileReader, only closes the stream.
		try {
			bitstream.close();
		} catch (BitstreamException e) {
		}
	}
}
