/*
 * Callbacks for an InfiniteSlider's release and value changes, the latter with a label.
 */
package de.norrelia.ufxloops;

public interface SliderListener
{

    void onSliderReleased(InfiniteSlider slider);

    void onSliderValueChanged(InfiniteSlider slider, float value, String label);

}
