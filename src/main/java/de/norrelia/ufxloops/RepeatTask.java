/*
 * One tick of press-and-hold auto repeat, posted by AutoRepeatThread every 20 ms on the activity's
 * handler. It compares the held button with each of the activity's plus and minus buttons, changes
 * the matching loop or fade setting on the sample note, clamps it, and refreshes the value labels.
 * As the hold goes on, ticks first shortens repeatEvery and then enlarges step, so changes come
 * faster and then larger.
 */
package de.norrelia.ufxloops;

final class RepeatTask implements Runnable
{
	final AutoRepeatThread repeater;
	
	RepeatTask( final AutoRepeatThread repeater )
	{
		this.repeater = repeater;
	}
	
    public final void run()
    {
		// Nothing happens until a sample exists and a button has been set through setButton; ticks
		// does not advance in the meantime.
		if ( this.repeater.sample != null )
		{
			if ( this.repeater.button != null )
			{
				this.repeater.ticks++;

				// A change is applied every repeatEvery ticks, or at once on the first tick after
				// setButton through resetPending; with repeatEvery 8, ticks 8, 16 and 24 apply a
				// change.
				if ( this.repeater.ticks % this.repeater.repeatEvery == 0 || this.repeater.resetPending )
				{
					this.repeater.resetPending = false;

					if ( this.repeater.button == this.repeater.activity.loopStartPlus )
					{
						this.repeater.activity.sampleNote.setLoopStart(this.repeater.activity.sampleNote.getLoopStart() + this.repeater.step);

						// The loop start is capped so the loop end stays within the PCM data; with
						// 1000 samples and a length of 300, the start cannot pass 700.
						if ( this.repeater.activity.sampleNote.getLoopStart() + this.repeater.activity.sampleNote.getLoopLength() > this.repeater.activity.pcmData.length )
						{
							this.repeater.activity.sampleNote.setLoopStart(this.repeater.activity.pcmData.length - this.repeater.activity.sampleNote.getLoopLength());
						}
					}
					else if ( this.repeater.button == this.repeater.activity.loopStartMinus )
					{
						this.repeater.activity.sampleNote.setLoopStart(this.repeater.activity.sampleNote.getLoopStart() - this.repeater.step);

						// The smallest allowed loop start is 2.
						if ( this.repeater.activity.sampleNote.getLoopStart() < 2 )
						{
							this.repeater.activity.sampleNote.setLoopStart(2);
						}

						// The crossfade is shrunk so it never exceeds the loop start, the same
						// limit the crossfade plus branch enforces.
						if ( this.repeater.activity.sampleNote.getCrossFadeSamples() > this.repeater.activity.sampleNote.getLoopStart() )
						{
							this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getLoopStart());
						}
					}
					else if ( this.repeater.button == this.repeater.activity.loopLengthPlus )
					{
						this.repeater.activity.sampleNote.setLoopLength(this.repeater.activity.sampleNote.getLoopLength() + this.repeater.step);

						if ( this.repeater.activity.sampleNote.getLoopStart() + this.repeater.activity.sampleNote.getLoopLength() > this.repeater.activity.pcmData.length )
						{
							// The length is cut so that start plus length is at most the data
							// length.
							this.repeater.activity.sampleNote.setLoopLength(this.repeater.activity.pcmData.length - this.repeater.activity.sampleNote.getLoopStart());
						}
					}
					else if ( this.repeater.button == this.repeater.activity.loopLengthMinus )
					{
						this.repeater.activity.sampleNote.setLoopLength(this.repeater.activity.sampleNote.getLoopLength() - this.repeater.step);

						// The loop length floors at 0, and the crossfade is then cut to fit inside
						// it.
						if ( this.repeater.activity.sampleNote.getLoopLength() < 0 )
						{
							this.repeater.activity.sampleNote.setLoopLength(0);
						}

						if ( this.repeater.activity.sampleNote.getCrossFadeSamples() > this.repeater.activity.sampleNote.getLoopLength() )
						{
							this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getLoopLength());
						}
					}
					else if ( this.repeater.button == this.repeater.activity.crossFadeSamplesPlus )
					{
						this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getCrossFadeSamples() + this.repeater.step);

						// check: fade length <= loop length
						if ( this.repeater.activity.sampleNote.getCrossFadeSamples() > this.repeater.activity.sampleNote.getLoopLength() )
						{
							this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getLoopLength());
						}

						// check: fade length <= loop start
						if ( this.repeater.activity.sampleNote.getCrossFadeSamples() > this.repeater.activity.sampleNote.getLoopStart() )
						{
							this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getLoopStart());	
						}
					}
					else if ( this.repeater.button == this.repeater.activity.crossFadeSamplesMinus )
					{
						this.repeater.activity.sampleNote.setCrossFadeSamples(this.repeater.activity.sampleNote.getCrossFadeSamples() - this.repeater.step);

						// The crossfade floors at 0.
						if ( this.repeater.activity.sampleNote.getCrossFadeSamples() < 0 )
						{
							this.repeater.activity.sampleNote.setCrossFadeSamples(0);
						}
					}
					else if ( this.repeater.button == this.repeater.activity.crossFadeEqpPlus )
					{
						// The crossfade Eqp amount moves by 1 per change, regardless of step, and
						// is kept within 0 to 100.
						this.repeater.activity.sampleNote.setCrossFadeEqpAmount(this.repeater.activity.sampleNote.getCrossFadeEqpAmount() + 1);

						if ( this.repeater.activity.sampleNote.getCrossFadeEqpAmount() > 100 )
						{
							this.repeater.activity.sampleNote.setCrossFadeEqpAmount(100);
						}
					}
					else if ( this.repeater.button == this.repeater.activity.crossFadeEqpMinus )
					{
						this.repeater.activity.sampleNote.setCrossFadeEqpAmount(this.repeater.activity.sampleNote.getCrossFadeEqpAmount() - 1);

						if ( this.repeater.activity.sampleNote.getCrossFadeEqpAmount() < 0 )
						{
							this.repeater.activity.sampleNote.setCrossFadeEqpAmount(0);
						}
					}
					else if ( this.repeater.button == this.repeater.activity.fadeAmountPlus )
					{
						// Fade per loop also moves by 1 per change, but is kept within 70 to 100.
						this.repeater.activity.sampleNote.setFadePerLoop(this.repeater.activity.sampleNote.getFadePerLoop() + 1);

						if ( this.repeater.activity.sampleNote.getFadePerLoop() > 100 )
						{
							this.repeater.activity.sampleNote.setFadePerLoop(100);
						}
					}
					else if ( this.repeater.button == this.repeater.activity.fadeAmountMinus )
					{
						this.repeater.activity.sampleNote.setFadePerLoop(this.repeater.activity.sampleNote.getFadePerLoop() - 1);

						if ( this.repeater.activity.sampleNote.getFadePerLoop() < 70 )
						{
							this.repeater.activity.sampleNote.setFadePerLoop(70);
						}
					}

					// All five labels are refreshed after any change, not only the one that was
					// edited.
					this.repeater.activity.loopStartValue.setText("" + this.repeater.activity.sampleNote.getLoopStart());
					this.repeater.activity.loopLengthValue.setText("" + this.repeater.activity.sampleNote.getLoopLength());
					this.repeater.activity.crossFadeSamplesValue.setText("" + this.repeater.activity.sampleNote.getCrossFadeSamples());
					this.repeater.activity.crossFadeEqpValue.setText("" + this.repeater.activity.sampleNote.getCrossFadeEqpAmount());
					this.repeater.activity.fadeAmountValue.setText("" + this.repeater.activity.sampleNote.getFadePerLoop());
				}
				// These thresholds run on every tick, even ticks that apply no change. Up to 80
				// ticks only the interval shrinks, from 8 down to 1. After that every tick applies
				// a change and step grows through 8, 16, 64, 128 and 256. One second of holding is
				// 50 ticks, which gives repeatEvery 3.
				if ( this.repeater.ticks > 360 )
				{
					this.repeater.step = 256;					
				}
				else if ( this.repeater.ticks > 180 )
				{
					this.repeater.step = 128;
				}
				else if ( this.repeater.ticks > 150 )
				{
					this.repeater.step = 64;					
				}
				else if ( this.repeater.ticks > 120 )
				{
					this.repeater.step = 16;					
				}
				else if ( this.repeater.ticks > 100 )
				{
					this.repeater.step = 8;					
				}
				else if ( this.repeater.ticks > 80 )
				{
					this.repeater.repeatEvery = 1;
				}
				else if ( this.repeater.ticks > 64 )
				{
					this.repeater.repeatEvery = 2;
				}
				else if ( this.repeater.ticks > 48 )
				{
					this.repeater.repeatEvery = 3;
				}
				else if ( this.repeater.ticks > 32 )
				{
					this.repeater.repeatEvery = 4;
				}
				else if ( this.repeater.ticks > 20 )
				{
					this.repeater.repeatEvery = 5;
				}
				else if ( this.repeater.ticks > 10 )
				{
					this.repeater.repeatEvery = 6;
				}
				else
				{
					this.repeater.repeatEvery = 8;
				}
			}
		}
    }
}
