/*
 * Declares native PCM routines: adding stereo short or int blocks into an int mix buffer with a
 * gain, turning mono or stereo 16-bit blocks into the int mix with start and end gain and balance
 * values, folding an int FX channel back into a 16-bit mixdown, and high-pass and low-pass
 * filtering with caller-held memory arrays. Every call needs the native library loaded first.
 */
package de.norrelia.ufxloops.core;

public class PCMMixer {

	public native int addNativeStereoShortArrayToStereoIntArray(short[] src, int srcOffset, int[] dst, float gain);

	public native int addNativeStereoIntArrayToStereoIntArray(int[] src, int srcOffset, int[] dst, float gain);

	public native float transformNativeStereoShortArrayToStereoIntArray(float gainStart, float gainEnd,
			int totalFrameOffset, short[] src, int srcOffset, int[] dst, int dstOffset, int frames,
			int mode, float gainLeft, float gainRight, float balanceStart, float balanceEnd, int pitchShiftStepSize,
			int fadeLength, int loopOffset);

	public native float transformNativeMonoShortArrayToStereoIntArray(float gainStart, float gainEnd,
			int totalFrameOffset, short[] srcPcm, int srcPcmOffset, int[] dstMixdown, int dstMixdownIdx, int frames,
			int mode, float gainLeft, float gainRight, float balanceStart, float balanceEnd, int pitchShiftStepSize,
			int fadeLength, int loopOffset);

	/**
	 * Unlike the other add routines, the source is the int FX channel and the destination a short
	 * array.
	 */
	public native int addNativeFxIntArrayToStereoShortArray(int[] fxChannel, short[] dstMixdown,
			int fxChannelIdx, int dstMixdownIdx, int frames, int mode, float gainLeft, float gainRight, float gain,
			float balance, int oldInt, int oldInt2);

	public native int processNativeHPFilter(int[] pcmIn, int[] memory, int[] pcmBuffer, int[] y, float gain);

	public native int processNativeLPFilter(int[] pcmIn, int[] memory, int[] pcmOut, float gain);

}
