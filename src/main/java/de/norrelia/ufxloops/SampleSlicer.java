/*
 * Maps between screen pixels, time-like values and indexes into a sample's cached PCM array for
 * waveform drawing, and hands out cached copies of PCM ranges. The width given at construction
 * fixes samplesPerPixel as the PCM length divided by the width, and every conversion uses it. The
 * copy constructor shares the other slicer's scale, peak and cached slice but points at a new
 * sample.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.Sample;

public final class SampleSlicer {

	int channelCount;
	Sample sample;
	double baseSamplesPerPixel;
	double samplesPerPixel;
	double pixelCount;
	short peak;

	private int endIndex;

	private int startIndex;

	private short[] cachedSlice;

	private int width;

	public SampleSlicer(Sample _sample, int w) {
		channelCount = 2;

		width = w;
		setSample(_sample);
	}

	public SampleSlicer(Sample _sample, SampleSlicer other) {
		channelCount = 2;

		endIndex = other.endIndex;
		startIndex = other.startIndex;

		cachedSlice = other.cachedSlice;
		width = other.width;
		baseSamplesPerPixel = other.baseSamplesPerPixel;
		peak = other.peak;
		sample = _sample;
		pixelCount = other.pixelCount;
		channelCount = other.channelCount;
		samplesPerPixel = other.samplesPerPixel;
	}

	public final short getScaledSample(int i, double sampleScale) {
		short result = 0;

		if (i < pixelCount && i >= 0) {

			// Pixel i maps to index i times samplesPerPixel; for stereo an odd index is moved up
			// to the next even one.
			int sampleIndex = (int) (i * samplesPerPixel);

			if ((sample.getNumChannels() == 2) && sampleIndex % 2 != 0) {
				sampleIndex++;
			}

			// Past the end, the index steps back by one, or by two for stereo. The value is then
			// scaled so a full-scale 32767 yields sampleScale: with scale 100, a value of 16384
			// gives 50. Pixels out of range return 0.
			if (sampleIndex >= sample.getCachedOriginalPCMData().length) {
				sampleIndex = sampleIndex - 1;

				if (sample.getNumChannels() == 2) {
					sampleIndex = sampleIndex - 1;
				}

			}

			if (sampleIndex < sample.getCachedOriginalPCMData().length) {
				try {
					result = ((short) (int) (sample.getCachedOriginalPCMData()[sampleIndex] * (sampleScale / 32767.0D)));
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		} else {
			// kind of harmless...
		}

		return result;
	}

	/**
	 * Multiplies the value by samplesPerPixel and rounds: with 200 values per pixel, 10.25 gives
	 * 2050, and for stereo an odd result such as 2051 becomes 2052.
	 */
	public final int timeToIndex(double milliseconds) {
		int index = (int) Math.round(milliseconds * samplesPerPixel);
		// if stereo, use only even indexes
		if (index % 2 != 0 && sample.getNumChannels() == 2) {
			index = index + 1;
		}
		return index;
	}

	/**
	 * Inverse of timeToIndex; an index at or past the end is first clamped to the length minus 2.
	 */
	public final double indexToTime(int index) {
		if (index >= sample.getCachedOriginalPCMData().length) {
			index = sample.getCachedOriginalPCMData().length - 2;
		}

		return index / samplesPerPixel;
	}

	/**
	 * Synchronized because the single cached slice and its bounds are shared state; asking again
	 * for the same indexes returns the same array instance, so callers must not modify it.
	 */
	public final synchronized short[] getSampleSlice(double millisStart,
			double millisEnd) {

		int startIndex = timeToIndex(millisStart);
		int endIndex = timeToIndex(millisEnd);

		// The end is clamped to the PCM length; an empty or inverted range returns a new empty
		// array and leaves the cache untouched.
		if (sample.getCachedOriginalPCMData() != null
				&& endIndex > sample.getCachedOriginalPCMData().length) {
			endIndex = sample.getCachedOriginalPCMData().length;
		}

		short[] slice;

		if (startIndex == this.startIndex && endIndex == this.endIndex
				&& cachedSlice != null) {
			slice = cachedSlice;
		} else {

			if (endIndex - startIndex > 0) {
				cachedSlice = new short[endIndex - startIndex];

				System.arraycopy(sample.getCachedOriginalPCMData(), startIndex,
						cachedSlice, 0, cachedSlice.length);

				this.startIndex = startIndex;
				this.endIndex = endIndex;

				slice = cachedSlice;
			} else {
				slice = new short[0];
			}
		}
		return slice;
	}

	private void setSample(Sample samplePanel) {
		sample = samplePanel;

		// For example, 88200 PCM values over a 441-pixel width gives 200 values per pixel.
		baseSamplesPerPixel = ((double) sample.getCachedOriginalPCMData().length / width);
		samplesPerPixel = baseSamplesPerPixel;
		pixelCount = width;

		// Scans every value once to record the largest absolute level in peak.
		for (int i = 0; i < sample.getCachedOriginalPCMData().length; i++) {
			short di;
			di = (short) Math.abs(sample.getCachedOriginalPCMData()[i]);

			if (di > peak) {
				peak = di;
			}
		}
	}
}
