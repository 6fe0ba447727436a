/*
 * Java wrapper around a native time-stretch and pitch-shift object: one handle is created per
 * instance and handed to every native call, so each setter and sample call acts on that single
 * native object. Samples go in through putSamples and come out through receiveSamples. Only
 * dispose releases the native object, and it must be the last call, since the handle field keeps
 * its value afterwards.
 */
package de.norrelia.ufxloops.core;

public class SoundTouch {

	/**
	 * Static but not final, so any code may reassign these ids for every user of the class.
	 */
	public static int SETTING_OPTION_0 = 0;

	public static int SETTING_OPTION_1 = 1;

	public static int SETTING_OPTION_2 = 2;

	public static int SETTING_OPTION_3 = 3;

	public static int SETTING_OPTION_4 = 4;

	public static int SETTING_OPTION_5 = 5;

	public static int SETTING_OPTION_6 = 6;

	public static int SETTING_OPTION_7 = 7;

	public static int SETTING_LIMIT = 2048;

	/**
	 * Set in the field initializer, so the native library must be loaded before construction or
	 * creating an instance throws UnsatisfiedLinkError.
	 */
	private final long nativeHandle = newSoundTouchJni();

	public final void dispose() {
		disposeJni(nativeHandle);
	}

	public final void setRate(float rate) {
		setRateJni(nativeHandle, rate);
	}

	public final void setTempo(float tempo) {
		setTempoJni(nativeHandle, tempo);
	}

	public final void setPitchSemiTones(float pitchSemiTones) {
		setPitchSemiTonesJni(nativeHandle, pitchSemiTones);
	}

	public final void setChannels(int channels) {
		setChannelsJni(nativeHandle, channels);
	}

	public final void setSampleRate(int sampleRate) {
		setSampleRateJni(nativeHandle, sampleRate);
	}

	public final void flush() {
		flushJni(nativeHandle);
	}

	public final void putSamples(short[] samples, int channels, int sampleRate) {
		putSamplesJni(nativeHandle, samples, channels, sampleRate);
	}

	public final void clear() {
		clearJni(nativeHandle);
	}

	public final boolean setSetting(int settingId, int value) {
		return setSettingJni(nativeHandle, settingId, value);
	}

	/**
	 * Passes 0 ahead of the caller's granularity to receiveSamplesJni; how many samples come back
	 * is the native return value.
	 */
	public final int receiveSamples(short[] samples, int granularity) {
		return receiveSamplesJni(nativeHandle, samples, 0, granularity);
	}

	private native long newSoundTouchJni();

	private native void disposeJni(long handle);

	private native void setRateJni(long handle, float rate);

	private native void setTempoJni(long handle, float tempo);

	private native void setPitchSemiTonesJni(long handle, float pitchSemiTones);

	private native void setChannelsJni(long handle, int channels);

	private native void setSampleRateJni(long handle, int sampleRate);

	private native void flushJni(long handle);

	private native void putSamplesJni(long handle, short[] samples, int channels, int sampleRate);

	private native void clearJni(long handle);

	private native boolean setSettingJni(long handle, int settingId, int value);

	private native int receiveSamplesJni(long handle, short[] outBuffer, int granularity, int valueN);
}
