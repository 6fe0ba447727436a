/*
 * Runnable that passes the value and label captured at construction to the slider's changeListener
 * when it runs later.
 */
package de.norrelia.ufxloops;

final class SliderValueTask implements Runnable
{
	final InfiniteSlider slider;

	private final float value;

	private final String label;

	SliderValueTask(InfiniteSlider slider, float value, String label)
	{
		this.slider = slider;
		this.value = value;
		this.label = label;
	}

	public void run()
	{
		this.slider.changeListener.onSliderValueChanged(this.slider, value, label);
	}

}
