/*
 * Lets the user pick one MIDI channel and a bar range from one track of a MIDI file held in
 * AppSession, preview it, and turn its notes into a Pattern. onCreate reads the tempo and the
 * chosen track, builds the map from channel to first-note bar and selects the lowest channel.
 * onResume and the slider callback keep startBar and barCount inside the track. Selecting a
 * channel starts a MidiImportFinisher thread when that channel's temp file is absent;
 * exportChannelToMidi writes such a file and onPlayChannel plays it. onImportClicked pairs events
 * per key into PatternNotes, stores the Pattern in AppSession and finishes with RESULT_OK.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.a.b;
import com.b.a.a.d;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Acts as its own completion and slider listener: onCompletion resets the play icon, and
 * onSliderValueChanged keeps startBar, barCount and the bars slider's maximum in step.
 */
public class MidiImportActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, SliderListener {


	
	private InfiniteSlider startBarSlider,barsSlider;
	private TextView fileInfoText,trackInfoText,trackInfo2Text, startBarText, barsText;
	private com.b.a.a_2 midiFile;
	private com.b.a.b_2 midiTrack;
	/**
	 * importType is read as 1, 2 or 4 below: 2 keeps note lengths for any key, while 1 and 4 test
	 * keys against halves of MultiSample.drumNotes and keep accents instead. channel is the a()
	 * value of the selected channel, startBar and barCount are the chosen range, totalBars is the
	 * track length in whole bars, and tempo stays 0 when no tempo value was found.
	 */
	private int importType,trackIndex, firstBar, channel,startBar,barCount, totalBars, tempo;
	private String patternName;

	protected Handler handler = new MidiImportDismissHandler(this);
	
	private LinearLayout channelButtonsLayout,channelSelectionLayout;
	/**
	 * Filled in layout order from the Button children of channelButtonsLayout; button i stands for
	 * the i-th smallest channel number, as getChannelKey resolves it.
	 */
	private Button[] channelButtons = new Button[16];
	

	private MediaPlayer mediaPlayer;
	private ImageButton playButton;
	
	/**
	 * Channel number to the bar of its first note, filled once by getChannelMap; its sorted key
	 * order fixes which button index belongs to which channel.
	 */
	private Map channelFirstBars = new HashMap();
	
    ProgressDialog progressDialog;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appStatus = DatabaseHelper.getInstance(getApplicationContext());

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims whatever lies behind this activity to half brightness.
		lp.dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.activity_midi_import);
		
		// The parsed file is handed over through AppSession; without it there is nothing to
		// import, so the activity closes.
		midiFile = AppSession.getInstance().adPlacement;
		if(midiFile == null) {	
			finish();
			return;
		}
		importType = getIntent().getIntExtra("importType", 0);
		trackIndex = getIntent().getIntExtra("trackIndex", 0);
		patternName = getIntent().getStringExtra("patternName");

		tempo = 0;
		// Takes the first event of class p in the first element of midiFile.c() and rounds its a()
		// value into tempo; tempo stays 0 if there is no such event.
		if(midiFile.a() > 0) {
			com.b.a.b_2 conductorTrack = (com.b.a.b_2) midiFile.c().get(0);
			Iterator it = conductorTrack.a().iterator();
			while(it.hasNext()) {
				d event = (d) it.next();
				if(event.getClass() == com.b.a.a.a.p.class) {
					tempo = Math.round(((com.b.a.a.a.p)event).a());
					break;
				}
			}
		}
		
		// An index at or past midiFile.a() would make c().get fail, so the activity closes
		// instead.
		if(trackIndex >= midiFile.a()) {
			finish();
			return;			
		}
		
		midiTrack = (com.b.a.b_2) midiFile.c().get(trackIndex);
		

		// Rounds up to whole bars of 4 * b() ticks by adding 0.99 before the int cast: with b() =
		// 480, c() = 7700 gives 7700 / 1920 = 4.01, then 5, while 7680 gives exactly 4. A
		// remainder under 0.01 bar is dropped.
		totalBars = (int)(1.0f*midiTrack.c()/(midiFile.b()*4) + 0.99f);
		
		if(totalBars <= 0) {
			finish();
			return;
		}
		
		startBarSlider = (InfiniteSlider)findViewById(R.id.startbarslider);
		barsSlider = (InfiniteSlider)findViewById(R.id.barsslider);

		fileInfoText = (TextView)findViewById(R.id.fileinfo);
		fileInfoText.setText(patternName);

		playButton = (ImageButton)findViewById(R.id.playChannel);
		trackInfoText = (TextView)findViewById(R.id.trackinfo);
		trackInfo2Text = (TextView)findViewById(R.id.trackinfo2);
		startBarText = (TextView)findViewById(R.id.startbar_text);
		barsText = (TextView)findViewById(R.id.bars_text);
		
		channelSelectionLayout = (LinearLayout)findViewById(R.id.channelSelection);
		channelButtonsLayout = (LinearLayout)findViewById(R.id.channelButtons);
		// Collects up to 16 buttons; non-Button children are skipped, so bix counts buttons only.
		int bix = 0;
		for(int i = 0; i < channelButtonsLayout.getChildCount(); i++) {
			View child = channelButtonsLayout.getChildAt(i);
			if(child instanceof Button) {
				channelButtons[bix++] = (Button)child;
			}
		}

		String tempoMsg = "";
		if(tempo != 0)
			tempoMsg = ", Tempo: "+tempo + " BPM";
		
		// With several channels, only the first getChannelMap().size() buttons stay visible; a
		// single channel needs no choice, and a track with no events of class g has nothing to
		// import.
		if(getChannelMap().size() > 1) {
			for(int i = getChannelMap().size(); i < channelButtons.length; i++) {
				channelButtons[i].setVisibility(View.GONE);
			}
			channelSelectionLayout.setVisibility(View.VISIBLE);
		}
		else if(getChannelMap().size() == 1) {
			channelSelectionLayout.setVisibility(View.GONE);
		}	
		else {
			finish();
			return;			
		}
		trackInfoText.setText("MIDI Track: "+totalBars + " "+getResources().getString(R.string.bars) + tempoMsg);
		// Selecting the first button sets channel, firstBar and startBar before onResume
		// configures the sliders from them.
		onSelectChannelClicked(channelButtons[0]);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Sliders stop here and restart in onResume; the player is released here and a new
		// MediaPlayer is created in each onResume.
		startBarSlider.stop();
		barsSlider.stop();
		
		if(mediaPlayer != null) { 
			try {
				mediaPlayer.release(); 
			}
			catch(Exception ex) {			
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);

		startBarSlider.start();
		barsSlider.start();

		startBarSlider.setCurrentValue(startBar);
		startBarSlider.setQuantize(1);
		startBarSlider.setMinValue(0);
		startBarSlider.setMaxValue(totalBars-1);

		// maxBars caps the bar count: 8 by default, 16 for type 2, and never more than the bars
		// left after startBar. Example: totalBars 20 and startBar 2 leave 18, giving 8 for type 1
		// and 16 for type 2; totalBars 5 with startBar 0 gives 5 for either.
		int maxBars = 8;
		int totalBarsAfterStart = totalBars-startBar;
		if(importType == 2 || totalBarsAfterStart <= maxBars) {
			if(importType == 2 && totalBarsAfterStart > 16) {
				maxBars = 16;
			}
			else {
				maxBars = totalBarsAfterStart;
			}
		}

		// barCount is defaulted only while it is still 0, so a value chosen before a pause
		// survives the next resume.
		if(barCount == 0) {
			// default
			barCount = maxBars;
		}
		barsSlider.setCurrentValue(barCount);
		barsSlider.setQuantize(1);
		barsSlider.setMinValue(1);

		barsSlider.setMaxValue(maxBars);

		startBarText.setText(""+startBar);
		barsText.setText(""+barCount);

		startBarSlider.setOnInfiniteSliderChangeListener(this);
		barsSlider.setOnInfiniteSliderChangeListener(this);
	}

	
	/**
	 * Turns the selected channel's events up to endTick into PatternNotes. A key's first event of
	 * class g records its snapped start tick; the next g or f event on the same key closes it.
	 * Closed notes go into the Pattern, which is stored in AppSession before the loop and filled
	 * afterwards through the same reference.
	 */
	public void onImportClicked(View unused) {
		
		
		String m = "import of track index " + trackIndex + ", type " + importType + " requested from "+startBar+", "+barCount+" bars.";
		
		
		Pattern pattern = new Pattern();
		pattern.setType(importType);
		pattern.setName(patternName);
		pattern.setBars(barCount);
		pattern.setQuantize(16);
		AppSession.getInstance().pattern = pattern;
		
		// tempo is passed on through AppSession.exportCount.
		AppSession.getInstance().exportCount = tempo;
		
		Map <Integer, Long> startNotesTicks = new HashMap<Integer, Long>();
		Map <Integer, PatternNote> addedPatternNotes = new HashMap<Integer, PatternNote>();
		
		// Tick window, e.g. b() = 480, startBar 2 and barCount 4 give startTick 3840 and endTick
		// 3840 + 7680 = 11520.
		long startTick = startBar * midiFile.b() * 4L;
		long endTick = startTick + barCount * midiFile.b()*4L;
		
		float barLength = midiFile.b()*4.0f;
		// Grid steps for snapping start ticks: b() / 8 and b() / 6, e.g. 60 and 80 ticks when b()
		// is 480.
		float checkDivider1 = midiFile.b()/8f;
		m = "checkDivider1 = " + checkDivider1;
		float checkDivider2 = midiFile.b()/6f;
		m = "checkDivider2 = " + checkDivider2;
		
		// Events are read in the set's order and the loop ends at the first one past endTick.
		// Starts before startTick are still tracked, so their closing event is consumed without
		// adding a note.
		for(d event: (TreeSet<d>) midiTrack.a()) {
			event.e();
			if(event.e() > endTick) {
				break;
			}
			
			if(event.getClass() == com.b.a.a.g.class) {
				com.b.a.a.g noteOn = (com.b.a.a.g)event;
				if(noteOn.a()==channel) {
					// For type 1, mapDrumNote may rewrite the key and set e before the key check,
					// so the remapped key is the one tested and stored.
					mapDrumNote(noteOn, importType);
					if(isKeyInSampleSet(importType, noteOn.d())) {
						
						// A second g event on a key that is already open closes the note, just as
						// an f event would.
						if(startNotesTicks.get(noteOn.d()) != null) {
							
							// note already started -> remove elements
							Long startNoteTick = startNotesTicks.remove(noteOn.d());
							PatternNote patternNote = addedPatternNotes.remove(noteOn.d());
							
							if(startNoteTick == null || patternNote == null) {
								continue;
							}
							
							// Type 2 keeps lengths as (close tick - start tick) / barLength, e.g.
							// 960 ticks at b() 480 is 0.5 bar. Zero or negative lengths are
							// dropped, and velocity is raised to at least 0.1.
							if(importType == 2 && startNoteTick != null && patternNote != null) {
							
								// add patternNote if length ok
								if( (noteOn.e() - startNoteTick) > 0) {
									patternNote.setNoteLengthBars( (noteOn.e() - startNoteTick) / barLength );
									if(patternNote.getVelocity() < 0.1f) {
										patternNote.setVelocity(0.1f);
									}
									
									pattern.addNote(patternNote);		
									m = "added patternnote, notekey "+patternNote.getNoteKey()+", startBar " + patternNote.getStartBar() + ", length " + patternNote.getNoteLengthBars();
								}
							} else if(importType != 2 && startNoteTick != null && patternNote != null) {
								
								// Other types keep no length; the closing event's e flag, which
								// mapDrumNote may have set, marks the note accented.
								if(noteOn.e) {
									patternNote.setAccented(true);
								}
								pattern.addNote(patternNote);
								
							}
							
						}
						else {
							// new note, put in hashmap with current tick

							long startNotetick = noteOn.e();

							// if the tick is off both the 32th and the 32th triplet grid, snap it to the nearer one
							float checkFloat1 = startNotetick/checkDivider1;
							boolean increaseCheck1 = false;
							checkFloat1 = checkFloat1 - Math.round(checkFloat1);
							// A negative remainder means the nearest grid point lies later, so the
							// correction is added rather than subtracted.
							if(checkFloat1 < 0) {
								increaseCheck1 = true;
							}
							checkFloat1 = Math.abs(checkFloat1);
							
							// A tick within 0.1 of a step from the first grid is kept as is.
							// Example with b() 480: tick 1000 is 16.67 steps of 60 (off by 0.33)
							// and 12.5 steps of 80 (off by 0.5), so the nearer first grid wins and
							// round(0.33 * 60) = 20 ticks are added, giving 1020.
							if(checkFloat1 >= 0.1f) {
								
								float checkFloat2 = startNotetick/checkDivider2;
								boolean increaseCheck2 = false;
								checkFloat2 = checkFloat2 - Math.round(checkFloat2);
								if(checkFloat2 < 0) {
									increaseCheck2 = true;
								}
								checkFloat2 = Math.abs(checkFloat2);
								
								if(checkFloat2 >= 0.1f) {
									if(checkFloat1 <= checkFloat2) {
										int difference = Math.round(checkFloat1 * checkDivider1);
										if(increaseCheck1) {
											startNotetick += difference;
											m = "32th startNoteTick corrected by adding "+difference+" ticks, now: " + startNotetick;
										}
										else {
											startNotetick -= difference;
											m = "32th startNoteTick corrected by subtracting "+difference+" ticks, now: " + startNotetick;
										}
									}
									else {
										int difference = Math.round(checkFloat2 * checkDivider2);
										if(increaseCheck2) {
											startNotetick += difference;
											m = "32trd startNoteTick corrected by adding "+difference+" ticks, now: " + startNotetick;
										}
										else {
											startNotetick -= difference;
											m = "32trd startNoteTick corrected by subtracting "+difference+" ticks, now: " + startNotetick;
										}
									}
								}
								
							}
							// The start tick is stored even when it lies before startTick, so that
							// note's later event still closes the key.
							startNotesTicks.put(noteOn.d(), startNotetick);

							// Only starts at or after startTick get a PatternNote. startBar is
							// relative to the window, e.g. tick 4800 with startTick 3840 gives 960
							// / 1920 = 0.5 bar. Velocity is noteOn.h() divided by 127.
							if(startNotetick - startTick >= 0) {
								PatternNote patternNote = new PatternNote();
								patternNote.setNoteKey(noteOn.d());
								patternNote.setVelocity( noteOn.h()/127f);
								patternNote.setStartBar( (startNotetick - startTick) / barLength);
								addedPatternNotes.put(noteOn.d(), patternNote);
								m = "added note to map, notekey "+noteOn.d()+", tick: "+startNotetick + ", startBar: " + patternNote.getStartBar();
							}
							else {
								m = "did not add note to map (too early) "+noteOn.d() + ", tick: " + startNotetick;
							}
						}
					}			
				}
			}
			else if(event.getClass() == com.b.a.a.f.class) {
				// f events only close open notes; an f event with no open start on its key is
				// ignored.
				com.b.a.a.f noteOff = (com.b.a.a.f)event;
				if(noteOff.a()==channel) {
					mapDrumNote(noteOff, importType);
					if(isKeyInSampleSet(importType, noteOff.d())) {
						if(startNotesTicks.get(noteOff.d()) != null) {
							
							// note already started -> remove elements
							Long startNoteTick = startNotesTicks.remove(noteOff.d());
							PatternNote patternNote = addedPatternNotes.remove(noteOff.d());
							
							if(importType == 2 && startNoteTick != null && patternNote != null) {
							
								// add patternNote if length ok
								if( (noteOff.e() - startNoteTick) > 0) {
									patternNote.setNoteLengthBars( (noteOff.e() - startNoteTick) / barLength );
									if(patternNote.getVelocity() < 0.1f) {
										patternNote.setVelocity(0.1f);
									}
									
									pattern.addNote(patternNote);		
									m = "added patternnote, notekey "+patternNote.getNoteKey()+", startbar " + patternNote.getStartBar() + ", length " + patternNote.getNoteLengthBars();
								}
							} else if(importType != 2 && startNoteTick != null && patternNote != null) {
								
								if(noteOff.e) {
									patternNote.setAccented(true);
								}
								pattern.addNote(patternNote);
								
							}
							
						}					
					}
				}
			}
		}
		if(!startNotesTicks.isEmpty()) {
			
		}
		// The launching intent is returned unchanged; the imported data travels through
		// AppSession.pattern.
		setResult(RESULT_OK, getIntent());
		finish();
	}

	

	public void onCancelClicked(View unused) {
		// Clears AppSession.exportFile; the result is left at the Activity default,
		// RESULT_CANCELED.
		AppSession.getInstance().exportFile = null;
		onBackPressed();
	}
	
	@Override
	public final void onSliderReleased(InfiniteSlider slider) {

	}

	/**
	 * Moving the start bar recomputes the cap the same way onResume does, and clamps the bars
	 * slider before lowering its maximum; the bars slider only records barCount.
	 */
	@Override
	public final void onSliderValueChanged(InfiniteSlider slider, float value, String text) {

		if(slider == startBarSlider) {
			startBar = (int)(value);
			startBarText.setText(""+startBar);

			int maxBars = 8;
			int totalBarsAfterStart = totalBars-startBar;
			if(importType == 2 || totalBarsAfterStart < maxBars) {
				if(importType == 2 && totalBarsAfterStart >= 16) {
					maxBars = 16;
				}
				else {
					maxBars = totalBarsAfterStart;
				}
			}

			if(barsSlider.getCurrentValue() > maxBars) {
				barsSlider.setCurrentValue(maxBars);
			}
			barsSlider.setMaxValue(maxBars);
			
		} else if(slider == barsSlider) {
			barCount = (int)value;
			barsText.setText(""+barCount);

		}
	}


	
	/**
	 * Acts only for type 1: keys 24, 25 and 26 become 46, and keys 40, 48, 59 and 45 become 38,
	 * 47, 51 and 41 with the event's e flag set, which onImportClicked reads as an accent. The
	 * passed event object itself is changed; other keys are left alone.
	 */
	private static void mapDrumNote(b noteEvent, int patternType) {
		if(patternType == 1) {
			b event = null;
			if(noteEvent.getClass() == com.b.a.a.g.class) {
				event =  (com.b.a.a.g)noteEvent;
			}
			else if(noteEvent.getClass() == com.b.a.a.f.class) {
				event = (com.b.a.a.f)noteEvent;
			}
			if(event != null) {
				if(event.d() == 26 || event.d() == 25 || event.d() == 24) {
					// => 46
					event.a(46);
				}
				else if(event.d() == 40) {
					// => 38
					event.a(38);
					event.e = true;
				}
				else if(event.d() == 48) {
					// => 47
					event.a(47);
					event.e = true;
				}
				else if(event.d() == 59) {
					// => 51
					event.a(51);
					event.e = true;
				}
				else if(event.d() == 45) {
					// => 41
					event.a(41);
					event.e = true;
				}
			}
		}
	}

	/**
	 * Type 2 accepts every key. Type 1 checks the first half of MultiSample.drumNotes and type 4
	 * the second half. Any other type accepts nothing.
	 */
	private static boolean isKeyInSampleSet(int type, int midiNote) {
		
		if(type == 2) {
			return true;		
		}
		else if(type == 1) {
			for(int i = 0; i < MultiSample.drumNotes.length / 2; i++) {
				if(MultiSample.drumNotes[i] == midiNote) {
					return true;
				}
			}	
		}			
		
		// Type 1 also reaches this point after finding no match; the type test keeps it from
		// searching the second half as well.
		if(type == 4) {
			for(int i = MultiSample.drumNotes.length / 2; i < MultiSample.drumNotes.length; i++) {
				if(MultiSample.drumNotes[i] == midiNote) {
					return true;
				}
			}	
		}
		
		return false;
	}
	
	
	/**
	 * Built lazily on the first call from events of class g. Each channel's first such event in
	 * set order gives its bar, (int)(tick / barLength + 0.01), so tick 3840 at barLength 1920
	 * lands in bar 2 even with float error. If the track has no such events, the map stays empty
	 * and is rebuilt on every call.
	 */
	private Map getChannelMap() {
		float barLength = 4.0f*midiFile.b();
		if(channelFirstBars.size() == 0) {
			for(d event: (TreeSet<d>) midiTrack.a()) {
				if(event.getClass() == com.b.a.a.g.class) {
					com.b.a.a.g noteOn = (com.b.a.a.g)event;
					int channel = noteOn.a();
					if(channelFirstBars.get(channel) == null) {
						int barNo = (int) (noteOn.e() / barLength + 0.01f);
						channelFirstBars.put(channel, barNo);
					}
				}
			}
		}
		return channelFirstBars;		
	}
	
	
	/**
	 * Finds the clicked button by identity (index 0 if none match), stops any preview, and starts
	 * the worker thread when this channel has no temp file yet. It then selects the channel:
	 * startBar is reset to the channel's first-note bar and the start slider is forced to it.
	 */
	public void onSelectChannelClicked(View selectedChannelBtn) {
		
		int channelButtonNo = 0;
		for(int i = 0; i < channelButtons.length; i++) {
			if(channelButtons[i] == selectedChannelBtn) {
				channelButtonNo = i;
				break;
			}
		}

		

		
		try {
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playButton.setImageResource(R.drawable.button_play_big);
			}
		}
		catch(Exception ex) {}
		
		if(getChannelFile(channelButtonNo) == null) {
			// start thread that exports the selected channel to a midi file

		    progressDialog = ProgressDialog.show(this,
                    "MIDI", getResources().getString(R.string.loading));
            new Thread(new MidiImportFinisher(this, channelButtonNo)).start();
			
		}


		
		for(int i = 0; i < channelButtons.length; i++) {
			channelButtons[i].setSelected(false);
		}
		channelButtons[channelButtonNo].setSelected(true);
		
		// Sorted channel numbers define the button index mapping, the same order getChannelKey
		// uses.
		List channels = new ArrayList(getChannelMap().keySet()); 
	    Collections.sort(channels);
	    
	    channel = (Integer)channels.get(channelButtonNo);
		firstBar =  (Integer)getChannelMap().get(channel);
		startBar = firstBar;
		trackInfo2Text.setText(getResources().getString(R.string.first_note_bar) +" "+ firstBar + ", MIDI Channels: " + getChannelMap().size());
		
		startBarSlider.setCurrentValueForced(firstBar);
	}
	

	/**
	 * Synchronized so that calls on this activity write one file at a time. Writes
	 * patternName-channel.mid into the temp folder only if it is absent: a new conductor holding s
	 * and p events built from tempo, plus this channel's events moved back by tickOffset. Any
	 * exception is swallowed, and getChannelFile then keeps returning null.
	 */
	synchronized void exportChannelToMidi(int channelNo) {
		
		

		Integer channelNo2 = getChannelKey(channelNo);
		if(channelNo2 == null) {
			return;
		}
		
		
		// calculate offset
		long tickOffset = 4L * ((Integer)getChannelMap().get(channelNo2) * midiFile.b());
		
		File dir = new File(SampleUtils.getExportDir().getPath() + "/uFXloops/midi/temp");

		
		if ((dir.exists() == true) || (dir.mkdirs() == true)) {
			File exportFile = new File(dir, patternName +"-"+ channelNo2 +".mid");
			
			if(!exportFile.exists()) {
				try {
					com.b.a.b_2 conductor = new com.b.a.b_2();
					com.b.a.b_2 midiTrack = new com.b.a.b_2();
					com.b.a.a.a.s mTimeSignature = new com.b.a.a.a.s();
					mTimeSignature.a(4, 4, 24, 8);
					com.b.a.a.a.p mTempo = new com.b.a.a.a.p();
					mTempo.a((float) tempo);
					conductor.a(mTimeSignature);
					conductor.a(mTempo);
					
					// only the events of this channel, with adjusted tick times
					for(d event: (TreeSet<d>) this.midiTrack.b()) {
						// Only instances of b from other channels are skipped; events that are not
						// instances of b are always kept.
						if(event instanceof b && (((b)event).a() != channelNo2.intValue())) {
							continue;
						}
						
						long addTick = event.e() - tickOffset;
						// Events before the offset would get negative ticks and are left out; the
						// shifted value is passed to event.a before the event is added.
						if( addTick >= 0 ) {
							event.a(addTick);
							midiTrack.a(event);
						}
					}
					ArrayList tracks = new ArrayList();
					tracks.add(conductor);
					tracks.add(midiTrack);
					
					
					com.b.a.a_2 midiAd = new com.b.a.a_2(midiFile.b(), tracks); 
					midiAd.a(exportFile);
				}
				catch(Exception ex) {					
				}
			}

		}

	}

	/**
	 * Called once a preview file has been written: the play button shows play again.
	 */
	void initView() {
		playButton.setImageResource(R.drawable.button_play_big);
	}

	/**
	 * Works as a toggle: a playing preview is stopped; otherwise the selected button's temp file
	 * is played if it exists. reset() first returns the player to its idle state, so setDataSource
	 * is allowed after an earlier playback.
	 */
	public void onPlayChannel(View unused) {
		try {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playButton.setImageResource(R.drawable.button_play_big);
				return;
			}
		} catch (Exception e) {
		}		
		
		int channelButtonNo = 0;
		for(int i = 0; i < channelButtons.length; i++) {
			// The first selected button wins, and index 0 is used if none is selected.
			if(channelButtons[i].isSelected()) {
				channelButtonNo = i;
				break;
			}
		}

		File midiFile = getChannelFile(channelButtonNo);
		
		if(midiFile != null) {
		    try {
		    	mediaPlayer.reset();
				mediaPlayer.setDataSource(midiFile.getPath());
	            mediaPlayer.prepare();
	            mediaPlayer.start();
	            playButton.setImageResource(R.drawable.button_stop_big);
		    }
		    catch(Exception ex) {		    	
		    }
		}
		
		
	}
	
	/**
	 * Checks the same path that exportChannelToMidi writes and returns it only when the file
	 * exists; the temp folder is created as a side effect.
	 */
	private File getChannelFile(int channelButtonNo) {
		Integer channelNo2 = getChannelKey(channelButtonNo);
		if(channelNo2 == null) {
			return null;
		}
		
		File dir = new File(SampleUtils.getExportDir().getPath() + "/uFXloops/midi/temp");

		if ((dir.exists() == true) || (dir.mkdirs() == true)) {

			File exportFile = new File(dir, patternName +"-"+ channelNo2 +".mid");
			if(exportFile.exists()) {
				return exportFile;
			}		
		}
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playButton.setImageResource(R.drawable.button_play_big);
	}

	
	/**
	 * Index i gives the i-th smallest channel number; an index at or past the channel count makes
	 * List.get throw IndexOutOfBoundsException.
	 */
	private Integer getChannelKey(int index) {
		List channels = new ArrayList(getChannelMap().keySet()); 
	    Collections.sort(channels);

	    return (Integer)channels.get(index);
	}
	

}
