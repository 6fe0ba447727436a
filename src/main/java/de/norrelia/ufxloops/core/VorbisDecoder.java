/*
 * Reads an Ogg Vorbis file through JOrbis and hands out its samples as clamped, interleaved 16-bit
 * values. The constructor opens a buffered stream, parses the three header packets, checks the
 * rate, takes the stream length from a separate scan of the file's tail, and only then starts
 * synthesis. processSamples drains decoded PCM from dspState and calls decodeNextPacket when none
 * is ready; that method pulls packets from streamState, which pulls pages from syncState, which
 * readChunk refills from the file. These four objects carry the decoding position between calls,
 * so they must be used in this order and from one stream.
 */
package de.norrelia.ufxloops.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis file (also the .raw2 sample store) to interleaved 16-bit shorts with
 * JOrbis. The duration comes from the granule position of the last page. The accepted sample rates
 * are the same as WavFileReader's.
 */
public final class VorbisDecoder implements SampleProcessor {
	/**
	 * Bytes requested per readChunk; syncState.buffer makes room for at least this many before
	 * each read.
	 */
	private static final int CHUNK = 4096;

	private InputStream input;
	private final SyncState syncState = new SyncState();
	private final StreamState streamState = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dspState = new DspState();
	/**
	 * Bound to dspState here, but usable only after block.init runs following synthesis_init in
	 * the constructor.
	 */
	private final Block block = new Block(dspState);

	/**
	 * One-slot holder that synthesis_pcmout fills with one float array per channel; pcmIndex
	 * receives each channel's start offset within its array.
	 */
	private final float[][][] pcm = new float[1][][];
	private int[] pcmIndex;
	/**
	 * Frames per channel of the whole stream, or 0 when no granule was found; 0 turns off the end
	 * trim in processSamples and makes the duration 0.
	 */
	private long totalFrames;
	private long framesOut = 0;
	private boolean endOfStream = false;

	public VorbisDecoder(String fileName) {
		File file = new File(fileName);
		if (!file.exists() || !file.canRead() || file.isDirectory()) {
			throw new IllegalArgumentException("Cannot open the file.");
		}
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			syncState.init();
			// A failure in either step closes the stream through reset before the exception
			// leaves, so no open file handle remains.
			readHeaders();
		} catch (IOException e) {
			reset();
			throw new IllegalArgumentException("File I/O problem", e);
		} catch (IllegalArgumentException e) {
			reset();
			throw e;
		}
		// Checked only now because info.rate is set by the first header packet inside readHeaders.
		if (info.rate != 44100 && info.rate != 48000 && info.rate != 22050 && info.rate != 11025) {
			reset();
			throw new ErrorCodeException(info.rate);
		}
		totalFrames = lastGranulePosition(file);
		// Synthesis setup needs info complete with all three headers; the block is initialised
		// afterwards from the ready DSP state.
		dspState.synthesis_init(info);
		block.init(dspState);
		pcmIndex = new int[info.channels];
	}

	private boolean readChunk() throws IOException {
		int index = syncState.buffer(CHUNK);
		// Reads straight into the sync state's own buffer at the returned index; wrote then marks
		// how many of those bytes are valid. A return of -1 at end of file, or 0, yields false.
		int bytes = input.read(syncState.data, index, CHUNK);
		if (bytes <= 0) {
			return false;
		}
		syncState.wrote(bytes);
		return true;
	}

	/**
	 * The three Vorbis header packets: identification, comment and codebooks.
	 */
	private void readHeaders() throws IOException {
		// The first page must fit in this first chunk; pageout returns 1 only for a complete page.
		readChunk();
		if (syncState.pageout(page) != 1) {
			throw new IllegalArgumentException("Not an Ogg stream.");
		}
		// The logical stream is fixed to the first page's serial number.
		streamState.init(page.serialno());
		info.init();
		comment.init();
		if (streamState.pagein(page) < 0 || streamState.packetout(packet) != 1
				|| info.synthesis_headerin(comment, packet) < 0) {
			throw new IllegalArgumentException("Not a Vorbis stream.");
		}
		// Counts header packets taken in so far; the identification header above is the first.
		int headers = 1;
		while (headers < 3) {
			int result = syncState.pageout(page);
			// 0 means the buffered data holds no complete page yet, so more is read; a negative
			// value means bytes were skipped to resync, so the loop simply tries again.
			if (result == 0) {
				if (!readChunk()) {
					throw new IllegalArgumentException("Vorbis headers incomplete.");
				}
				continue;
			}
			if (result < 0) {
				continue;
			}
			streamState.pagein(page);
			while (headers < 3) {
				result = streamState.packetout(packet);
				// This page has no more packets; the comment and codebook headers may span several
				// pages, so the outer loop fetches the next one.
				if (result == 0) {
					break;
				}
				if (result < 0 || info.synthesis_headerin(comment, packet) < 0) {
					throw new IllegalArgumentException("Corrupt Vorbis header.");
				}
				headers++;
			}
		}
	}

	/**
	 * Frames per channel of the whole stream: the granule position of the last page, found in
	 * the file's last 64 KB.
	 */
	private static long lastGranulePosition(File file) {
		long granule = 0;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// Reads the last 65536 bytes, or the whole file if shorter; for a 100000-byte file it
			// reads from offset 34464.
			long start = Math.max(0, raf.length() - 65536);
			byte[] tail = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(tail);
			SyncState sync = new SyncState();
			sync.init();
			int index = sync.buffer(tail.length);
			System.arraycopy(tail, 0, sync.data, index, tail.length);
			sync.wrote(tail.length);
			Page p = new Page();
			int result;
			// The tail usually starts mid-page, so pageout first returns -1 while it resyncs; 0
			// ends the loop once the data is used up. Only the last page with a positive granule
			// position is kept.
			while ((result = sync.pageout(p)) != 0) {
				if (result == 1 && p.granulepos() > 0) {
					granule = p.granulepos();
				}
			}
		} catch (IOException e) {
		}
		// A read error leaves whatever granule was found before it, usually 0.
		return granule;
	}

	/**
	 * Feeds the next packet (reading pages as needed) into the synthesis; false at the end.
	 */
	private boolean decodeNextPacket() throws IOException {
		while (true) {
			int result = streamState.packetout(packet);
			if (result == 1) {
				// A packet that fails synthesis is skipped but still counts as progress, so the
				// caller asks pcmout again and then asks for the next packet.
				if (block.synthesis(packet) == 0) {
					dspState.synthesis_blockin(block);
				}
				return true;
			}
			// A negative result marks a gap in the packet sequence; packetout is simply called
			// again.
			if (result < 0) {
				continue;
			}
			// the stream state needs another page
			while ((result = syncState.pageout(page)) != 1) {
				// Only result 0 reads more data; -1 means resync and pageout is retried on the
				// buffered bytes.
				if (result == 0 && !readChunk()) {
					return false;
				}
			}
			streamState.pagein(page);
		}
	}

	@Override
	public final int processSamples(short[] data) {
		int channels = info.channels;
		int filled = 0;
		try {
			// Only whole frames are written: with 2 channels and data.length 4097, at most 2048
			// frames (4096 shorts) are filled and the last slot stays untouched.
			while (filled + channels <= data.length && !endOfStream) {
				int frames = dspState.synthesis_pcmout(pcm, pcmIndex);
				if (frames <= 0) {
					if (!decodeNextPacket()) {
						endOfStream = true;
					}
					continue;
				}
				// Frames ready, limited to how many whole frames still fit in data.
				int take = Math.min(frames, (data.length - filled) / channels);
				// Example: totalFrames 1000, framesOut 900, 256 frames ready gives take = 100 and
				// ends the stream.
				if (totalFrames > 0 && framesOut + take > totalFrames) {
					// the last packet decodes beyond the stream's end
					take = (int) (totalFrames - framesOut);
					endOfStream = true;
				}
				for (int i = 0; i < take; i++) {
					for (int c = 0; c < channels; c++) {
						// Scales the nominal -1..1 float range to 16 bits; decoded values can
						// exceed that range, hence the clamp. The cast truncates toward zero.
						int value = (int) (pcm[0][c][pcmIndex[c] + i] * 32767f);
						if (value > 32767) {
							value = 32767;
						} else if (value < -32768) {
							value = -32768;
						}
						data[filled++] = (short) value;
					}
				}
				// Tells the DSP state how many frames were consumed, so the next pcmout returns
				// only the rest.
				dspState.synthesis_read(take);
				framesOut += take;
			}
		} catch (IOException e) {
			// A read error ends the stream; the samples already filled are still returned.
			endOfStream = true;
		}
		return filled;
	}

	@Override
	public final int getSampleRate() {
		return info.rate;
	}

	@Override
	public final int getChannels() {
		return info.channels;
	}

	@Override
	public final float getDuration() {
		// Example: 441000 frames at 44100 Hz give 10.0 seconds.
		return (float) ((double) totalFrames / info.rate);
	}

	@Override
	public final void reset() {
		// Like WavFileReader, only closes the stream.
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
	}
}
