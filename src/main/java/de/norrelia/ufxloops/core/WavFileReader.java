/*
 * Decodes uncompressed WAV (RIFF) and AIFF (FORM) audio into 16-bit shorts. The constructor runs
 * parseHeader, which walks the chunk headers, records encoding, channels, rate and data length,
 * and leaves the stream at the first sample byte. Code 3 (unsupported rate) is thrown as
 * ErrorCodeException carrying the rejected rate; any other nonzero code becomes
 * IllegalArgumentException. processSamples then decodes values through a shared 3072-byte buffer,
 * keeping its position and the count read across calls until totalFrames values have been
 * delivered.
 */
package de.norrelia.ufxloops.core;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class WavFileReader implements SampleProcessor {
	private DataInputStream input;
	/**
	 * Counts individual sample values in the data chunk across all channels, not frames per
	 * channel.
	 */
	private int totalFrames;
	private int channels;
	private int sampleRate;
	int bitsPerSample;
	boolean floatEncoded;

	/**
	 * 3072 is divisible by sample sizes of 1, 2, 3 and 4 bytes, so a full read never splits a
	 * sample.
	 */
	int bufferSize = 1024 * 3;
	byte[] buffer = new byte[bufferSize];
	int bufferPos = 0;
	boolean needRefill = true;
	int bytesInBuffer = 0;
	boolean aiff = false;
	int samplesRead = 0;

	public WavFileReader(String wavFileName) {
		// The codes are: 1 for an unknown chunk layout, 2 for a bad chunk size, 3 for an
		// unsupported rate, 4 for an unsupported encoding, 5 for an unsupported channel count and
		// 7 for data over 30 MB.
		int errorcode = parseHeader(wavFileName);
		if (errorcode == 3) {
			throw new ErrorCodeException(sampleRate);
		} else if (errorcode != 0) {
			throw new IllegalArgumentException();
		}
	}

	private int parseHeader(String wavFileName) {
		final File wavFile = new File(wavFileName);
		if (!wavFile.exists() || !wavFile.canRead() || wavFile.isDirectory()) {
			throw new IllegalArgumentException("Cannot open the file.");
		}
		try {
			input = new DataInputStream(new FileInputStream(wavFile));
			StringBuffer RiffHeader = new StringBuffer(4);
			RiffHeader.append((char) input.readByte());
			RiffHeader.append((char) input.readByte());
			RiffHeader.append((char) input.readByte());
			RiffHeader.append((char) input.readByte());
			// Only this first tag selects AIFF parsing; the form type after the length may be
			// either WAVE or AIFF.
			if ("RIFF".equals(RiffHeader.toString())) {
			} else if ("FORM".equals(RiffHeader.toString())) {
				aiff = true;
			} else {
				return 1; // No WAV File
			}
			input.readInt(); // file length
			StringBuffer WaveHeader = new StringBuffer(4);
			WaveHeader.append((char) input.readByte());
			WaveHeader.append((char) input.readByte());
			WaveHeader.append((char) input.readByte());
			WaveHeader.append((char) input.readByte());
			if ("WAVE".equals(WaveHeader.toString()) || "AIFF".equals(WaveHeader.toString())) {
			} else {
				return 1; // No WAV File
			}
			StringBuffer fmtHeader = new StringBuffer(4);
			fmtHeader.append((char) input.readByte());
			fmtHeader.append((char) input.readByte());
			fmtHeader.append((char) input.readByte());
			fmtHeader.append((char) input.readByte());
			if ("fmt ".equals(fmtHeader.toString()) || "COMM".equals(fmtHeader.toString())) {
				// passt
			} else {
				// One bext, JUNK or INST chunk (up to 10000 bytes) or one COMT chunk (up to 100000
				// bytes) may come before the format chunk and is skipped. After it, fmt or COMM
				// must follow, respectively.
				if ("bext".equals(fmtHeader.toString()) || "JUNK".equals(fmtHeader.toString())
						|| "INST".equals(fmtHeader.toString())) {
					// Hä? -> skip
					int len = input.readInt();
					// WAV sizes are little-endian but readInt reads big-endian, so the halves and
					// then the bytes are swapped. Bytes 44 AC 00 00 read as 0x44AC0000, become
					// 0x000044AC, then 0x0000AC44, which is 44100.
					int len2 = (len << 16 & 0xffff0000) + (len >> 16 & 0x0000ffff);
					int len3 = (len2 << 8 & 0xff00ff00) + (len2 >> 8 & 0x00ff00ff);
					if (len3 > 10000) {
						return 1; // Mehr als 10kB Chunk?
					}
					byte[] b = new byte[len3];
					input.read(b);
					StringBuffer fmtHeader2 = new StringBuffer(4);
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					if ("fmt ".equals(fmtHeader2.toString())) {
					} else {
						return 1; // Invalid WAV File
					}
				} else if ("COMT".equals(fmtHeader.toString())) {
					// AIFF sizes are big-endian, so no swap is needed.
					int len = input.readInt();
					if (len > 100000 || len < 0) {
						return 1; // Mehr als 100kB?
					}
					byte[] b = new byte[len];
					input.read(b);
					StringBuffer fmtHeader2 = new StringBuffer(4);
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					fmtHeader2.append((char) input.readByte());
					if ("COMM".equals(fmtHeader2.toString())) {
					} else {
						return 1; // Invalid WAV File
					}
				} else {
					return 1; // Invalid WAV File
				}
			}
			if (!aiff) {
				// Only the low byte of the little-endian fmt size is used, and values above 32 are
				// rejected.
				byte chunkSize = input.readByte();
				input.readByte();
				input.readByte();
				input.readByte();
				if (chunkSize > 32) {
					return 2; // Invalid Chunk size
				}
				// This is the low byte of the format tag: 1 is integer PCM, 3 is IEEE float.
				byte byte1 = input.readByte();
				input.readByte();
				if (byte1 == 1) {
				} else if (byte1 == 3) {
					floatEncoded = true;
				} else {
					return 4; // Wrong Wave Format. PCM only.
				}
				byte byte3 = input.readByte();
				input.readByte();

				if (byte3 == 1) {
					channels = 1;
				} else if (byte3 == 2) {
					channels = 2;
				} else {
					return 5; // Wrong channel count. Mono or stereo only.
				}
				sampleRate = input.readInt();
				int sampleRateSwap = (sampleRate << 16 & 0xffff0000) + (sampleRate >> 16 & 0x0000ffff);
				sampleRate = (sampleRateSwap << 8 & 0xff00ff00) + (sampleRateSwap >> 8 & 0x00ff00ff);
				if (sampleRate == 44100 || sampleRate == 48000 || sampleRate == 22050 || sampleRate == 11025) {
				} else {
					return 3; // Sample rate is not 44100, 48000, 22050 or 11025
				}
				// Byte rate and block alignment are skipped.
				input.readInt();
				input.readShort();
				bitsPerSample = input.readShort();
				// readShort returns the little-endian field byte-swapped, so the value sits in the
				// high byte: 16 bits stored as 10 00 reads as 0x1000 and shifts down to 16.
				bitsPerSample = (bitsPerSample >> 8 & 0xff);
				if (floatEncoded && bitsPerSample != 32) {
					return 4; // "Only 32 Bit float supported."
				}
				// Ggf. other junk...
				for (int i = 0; i < chunkSize - 16; i++) {
					input.readByte();
				}
			} else {
				int aiffChunkSize = input.readInt();
				// Only the 18-byte form of the COMM chunk is accepted.
				if (aiffChunkSize != 18) {
					return 2; // Invalid Chunk size
				}
				short channels2 = input.readShort();
				if (channels2 == 1) {
					channels = 1;
				} else if (channels2 == 2) {
					channels = 2;
				} else {
					return 5; // Wrong channel count. Mono or stereo only.
				}
				input.readInt(); // number of sample frames
				bitsPerSample = (short) input.readShort();

				if (bitsPerSample == 32) {
					floatEncoded = true;
				} else {
					floatEncoded = false;
				}

				// my sample rate in AIFF format (it's odd, I know): an 80-bit extended value, the
				// exponent short (bias 16383), then a 64-bit mantissa whose top bit is the integer
				// bit. Its top 32 bits hold any whole rate, shifted by the exponent: 44100 has
				// exponent 15 and a shift of 16, 22050 exponent 14 and a shift of 17.
				int rateExponent = (input.readShort() & 0x7fff) - 16383;
				long rateMantissa = input.readInt() & 0xffffffffL;
				input.readInt();
				// For 44100 the top mantissa word is 0xAC440000, and shifting it right by 16 gives
				// 0xAC44.
				sampleRate = (int) (rateMantissa >>> (31 - rateExponent));

				if (sampleRate == 44100 || sampleRate == 48000 || sampleRate == 22050 || sampleRate == 11025) {
				} else {
					return 3; // Sample rate is not 44100, 48000, 22050 or 11025
				}
			}
			StringBuffer dataHeader = new StringBuffer(4);
			dataHeader.append((char) input.readByte());
			dataHeader.append((char) input.readByte());
			dataHeader.append((char) input.readByte());
			dataHeader.append((char) input.readByte());
			// Skips any other chunks, up to 10000 bytes each, until a data or SSND chunk is found.
			while (!"data".equals(dataHeader.toString()) && !"SSND".equals(dataHeader.toString())) {
				int otherChunkSize = input.readInt();
				if (!aiff) {
					otherChunkSize = (otherChunkSize << 16 & 0xffff0000) + (otherChunkSize >> 16 & 0x0000ffff);
					otherChunkSize = (otherChunkSize << 8 & 0xff00ff00) + (otherChunkSize >> 8 & 0x00ff00ff);
				}
				if (otherChunkSize > 10000) {
					return 2; // mehr als 10kB chunk??
				}
				byte[] b = new byte[otherChunkSize];
				input.read(b);
				dataHeader = new StringBuffer(4);
				dataHeader.append((char) input.readByte());
				dataHeader.append((char) input.readByte());
				dataHeader.append((char) input.readByte());
				dataHeader.append((char) input.readByte());
			}

			if ("data".equals(dataHeader.toString())) {
				int totalBytes = input.readInt();
				int totalBytesSwap = (totalBytes << 16 & 0xffff0000) + (totalBytes >> 16 & 0x0000ffff);
				totalBytes = (totalBytesSwap << 8 & 0xff00ff00) + (totalBytesSwap >> 8 & 0x00ff00ff);
				if (totalBytes > 30000000) {
					return 7; // Mehr als 30 MB Audio Daten?!
				}
				// Bytes are divided by bytes per value: 176400 bytes of 16-bit stereo give 88200
				// values, which is one second at 44100 Hz.
				totalFrames = totalBytes / (bitsPerSample / 8);
			} else if ("SSND".equals(dataHeader.toString())) {
				int totalBytes = input.readInt();
				if (totalBytes > 30000000) {
					return 7; // Mehr als 30 MB Audio Daten?!
				}
				// The chunk size includes the 8 bytes of offset and block size.
				totalFrames = (totalBytes - 8) / (bitsPerSample / 8);

				input.readInt();// SSND offset and block size
				input.readInt();
			}
		} catch (Exception e) {
			// Read failures, an early end of file and any other exception leave the constructor as
			// IllegalArgumentException.
			throw new IllegalArgumentException("File I/O problem", e);
		}
		return 0;
	}

	/**
	 * Fills outputBuffer from its start and returns how many values were written. The count is
	 * below the buffer length at the end of the data or the stream, and it is 0 once all
	 * totalFrames values have been delivered.
	 */
	@Override
	public final int processSamples(short[] outputBuffer) {
		final byte[] nextSampleEntryData = new byte[bitsPerSample / 8];
		int actualSamples = 0;
		try {

			final DataInputStream is = input;
			int numRead = 0;
			while (actualSamples < outputBuffer.length && samplesRead < totalFrames) {
				// The first call fills the buffer. After that it is refilled when fewer bytes
				// remain than one sample needs, and any such leftover bytes are dropped.
				if (needRefill) {
					needRefill = false;
					bytesInBuffer = is.read(buffer);
					bufferPos = 0;
					if (bytesInBuffer <= 0) {
						numRead = 0;
						break;
					}
				}
				if (bufferPos + nextSampleEntryData.length > bytesInBuffer) {
					bytesInBuffer = is.read(buffer);
					bufferPos = 0;
					if (bytesInBuffer <= 0) {
						numRead = 0;
						break;
					}
				}
				for (int i = 0; i < nextSampleEntryData.length; i++) {
					nextSampleEntryData[i] = buffer[bufferPos];
					bufferPos++;
				}
				numRead = nextSampleEntryData.length;

				if (numRead <= 0) {
					break;
				}
				actualSamples++;
				samplesRead++;

				// AIFF data is big-endian. Integer samples keep their most significant one or two
				// bytes, and 32-bit floats are assembled with byte 0 as the high byte.
				if (aiff) {
					if (floatEncoded) {
						int i = (nextSampleEntryData[3] & 0x000000FF)
								| ((nextSampleEntryData[2] << 8) & 0x0000FF00)
								| ((nextSampleEntryData[1] << 16) & 0x00FF0000)
								| ((nextSampleEntryData[0] << 24) & 0xFF000000);
						float f = Float.intBitsToFloat(i);
						// Clamping to ±0.9999 keeps the scaled value inside short range: 1.5
						// becomes 0.9999 × 32767, which casts to 32763.
						if (f > 0.9999f)
							f = 0.9999f;
						if (f < -0.9999f)
							f = -0.9999f;
						outputBuffer[actualSamples - 1] = (short) (f * Short.MAX_VALUE);

					} else {
						// PCM integer encoded, big endian
						if (nextSampleEntryData.length == 1) {
							// 8 Bit
							outputBuffer[actualSamples - 1] = (short) (nextSampleEntryData[0] << 8);
						} else {
							// 16 Bit and more: upper two bytes
							outputBuffer[actualSamples - 1] = (short) (((nextSampleEntryData[0] << 8) & 0xFF00) + (nextSampleEntryData[1] & 0xFF));
						}
					}
				} else {
					// WAV integers are little-endian and keep their top two bytes, dropping the
					// lower ones for 24 and 32 bits. 8-bit data is unsigned: the signed byte
					// shifted left, minus 32640, wraps in the short cast, so 0x00 gives -32640,
					// 0x7F gives -128, 0x80 gives 128 and 0xFF gives 32640.
					short sample = 0;
					if (!floatEncoded) {
						// PCM integer encoded
						if (nextSampleEntryData.length == 1) {
							// 8 Bit
							sample = (short) ((nextSampleEntryData[0] << 8) - 128 * 255);
						} else if (nextSampleEntryData.length == 2) {
							// 16 Bit
							sample = (short) (((nextSampleEntryData[1] << 8) & 0xFF00) + (nextSampleEntryData[0] & 0xFF));
						} else if (nextSampleEntryData.length == 3) {
							// 24 Bit
							sample = (short) (((nextSampleEntryData[2] << 8) & 0xFF00) + (nextSampleEntryData[1] & 0xFF));
						} else {
							// 32 Bit
							sample = (short) (((nextSampleEntryData[3] << 8) & 0xFF00) + (nextSampleEntryData[2] & 0xFF));
						}
						outputBuffer[actualSamples - 1] = sample;

					} else {
						// PCM 32 bit float encoded
						int i = (nextSampleEntryData[0] & 0x000000FF)
								| ((nextSampleEntryData[1] << 8) & 0x0000FF00)
								| ((nextSampleEntryData[2] << 16) & 0x00FF0000)
								| ((nextSampleEntryData[3] << 24) & 0xFF000000);
						// The little-endian bits above become a float, which is clamped and scaled
						// as in the AIFF branch.
						float f = Float.intBitsToFloat(i);
						if (f > 0.9999f)
							f = 0.9999f;
						if (f < -0.9999f)
							f = -0.9999f;
						outputBuffer[actualSamples - 1] = (short) (f * Short.MAX_VALUE);

					}
				}

			}

		} catch (IOException e) {
		}
		return actualSamples;
	}

	@Override
	public final float getDuration() {
		// Playing length in seconds. For example, 88200 values at 44100 Hz in mono gives 2.0.
		return (float) ((double) totalFrames / (sampleRate * channels));
	}

	@Override
	public final int getChannels() {
		return channels;
	}

	@Override
	public final int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Closes the stream rather than rewinding it. Afterwards processSamples can decode only bytes
	 * still in the buffer, because the failed read is caught and ends the call.
	 */
	@Override
	public final void reset() {
		try {
			input.close();
		} catch (IOException e) {
		}
	}

}
