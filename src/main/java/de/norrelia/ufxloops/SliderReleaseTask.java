/*
 * Runnable that reports a slider release to the slider's current changeListener when run.
 */
package de.norrelia.ufxloops;

final class SliderReleaseTask implements Runnable
{
	final InfiniteSlider slider;

	SliderReleaseTask(InfiniteSlider slider)
	{
		this.slider = slider;
	}

	public void run()
	{
		this.slider.changeListener.onSliderReleased(slider);
	}

}
