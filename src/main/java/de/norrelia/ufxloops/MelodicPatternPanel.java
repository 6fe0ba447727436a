/*
 * Renders and edits one bar of a melodic pattern as a 12-row piano roll on a SurfaceView. A key
 * column on the left shows twelve consecutive semitones starting at `octave`, and the grid to its
 * right has one column per quantize step. Notes come from a PatternNoteIndex (notesByKey maps a
 * note key to a SparseArray from absolute step to PatternNote). onPatternReady builds and swaps in
 * that index, reloadPattern rebuilds it in place, and createNoteAt and removeNoteAt edit it
 * directly. draw calls initPaints every frame, and the layout sizes are computed only while
 * `initialized` is false. Touches in the key column scroll by semitones; touches on a cell call
 * touchDown, horizontal drags change the touched note's length, and release calls touchUp.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.core.AppSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws a melodic pattern
 */
public class MelodicPatternPanel extends BasePatternPanel {
	/**
	 * Indexed by semitone within the octave, with 0 being C; draw appends an octave number to
	 * these to form the row labels.
	 */
	protected static String[] noteNames = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

	/**
	 * Note index used by every note lookup in draw and in the edit methods; it stays null until
	 * onPatternReady runs with a pattern set.
	 */
	private PatternNoteIndex cache;

	/**
	 * Layout sizes in pixels, set by initPaints from the canvas size and the pattern's quantize.
	 */
	protected float stepWidth;
	protected float rowHeight;
	protected float noteInsetX;
	protected float noteInsetY;

	/**
	 * Anchor of the current gesture from ACTION_DOWN; while scrolling, downY is advanced by each
	 * whole row consumed, so leftover distance carries into the next move.
	 */
	protected float downX;
	protected float downY;
	protected float touchX;
	protected float touchY;

	protected float keyWidth;
	protected float noteHeight;
	protected float noteGapX = 3.0f;
	protected float noteGapY = 5.0f;

	protected boolean initialized = false;

	protected boolean dragging = false;
	protected boolean scrolling = false;
	protected boolean moved = false;

	/**
	 * One semitone as a fraction of an octave; shiftOctave moves `octave` by multiples of it.
	 */
	protected float octaveStep = 1f/12f;
	/**
	 * Lowest visible key measured in octaves of 12 keys: 3.25 puts key round(3.25*12) = 39 on the
	 * bottom row. Touch scrolling keeps it between 2 and 8.
	 */
	protected float octave;

	/**
	 * Grid cell hit at touch-down, counted in columns from the key column's right edge and in rows
	 * from the top.
	 */
	protected int dragColumn;
	protected int dragRow;
	/**
	 * Number of steps the touched column lies past touchBar, read right after touchDown; drag
	 * length changes are measured from it.
	 */
	protected int dragStartOffset;

	/**
	 * Holds one placeholder PatternNote per key-row note key, created lazily by draw, used to
	 * colour the key column and cleared by clearNoteStates. The concurrent map lets iteration run
	 * while entries are being added.
	 */
	protected Map notes = new ConcurrentHashMap(150);

	protected Paint greyKeyPaint;
	protected Paint blackKeyPaint;
	protected Paint whiteKeyPaint;

	protected Paint barNumberPaint;

	/**
	 * Creates a new Patternpanel for melodic patterns
	 * 
	 * @param context Context
	 * @param aset Attribute set (XML defined panel)
	 */
	public MelodicPatternPanel(Context context, AttributeSet aset) {
		super(context, aset);
		// Registering as the holder callback makes surfaceCreated run, and that starts the draw
		// thread through onPatternReady.
		getHolder().addCallback(this);
		setFocusable(true);
	}

	/**
	 * Renders the editor
	 * 
	 * @param canvas canvas to draw the patternpanel on
	 */
	@Override
	public void draw(Canvas canvas) {
		if (canvas != null) {
			initPaints();
			drawBackground(canvas);
			
			// The half-semitone (1/24) added here rounds `octave` to the nearest key. With octave
			// 3.25: 3.29 gives startOctave 3, and the loop stops at the first i where 3+(i+1)/12 >
			// 3.29, i.e. i = 3, so keyOffset 3 (D#) sits on the bottom row.
			int startOctave = (int)(octave+(1f/24f));
			int keyOffset = 0;
			for (int i=0; i < 12; i++) {
				if (startOctave+(i+1) * octaveStep > octave+(1f/24f)) {
					keyOffset = i;
					break;
				}
			}

			// Base note key of startOctave; this first loop draws keys keyOffset..11 from the
			// bottom row upward.
			int map = startOctave * 12;
			
			PatternNote note;
			for(int y=keyOffset; y<12; y++) {
				note = (PatternNote)notes.get(y + map);
				if (note == null) {
					note = new PatternNote();
					note.setNoteKey(y + map);
					notes.put(note.getNoteKey(), note);
				}
				
				// Bottom edge of the row: y = keyOffset gives 12*noteHeight, the canvas bottom,
				// and each higher key moves up one row.
				float edge = noteHeight*(12-(y-keyOffset));
				// The listener's answer for the placeholder note picks the white/black palette;
				// without a listener, or when it answers false, the grey palette is used.
				if (newNoteListener != null && newNoteListener.confirmNoteRemoval(note)) {
					// Semitones 0, 2, 4, 5, 7, 9 and 11 are C, D, E, F, G, A and B.
					if (y == 0 || y == 2 || y == 4 || y == 5 || y == 7 || y == 9 || y == 11) {
						// White keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, whiteKeyPaint);
					} else {
						// Black keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, blackKeyPaint);
					}
				} else {
					if (y == 0 || y == 2 || y == 4 || y == 5 || y == 7 || y == 9 || y == 11) {
						// White keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, greyKeyPaint);
					} else {
						// Black keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, trackPaint);
					}
				}
			}

			// The keys below keyOffset in the next octave fill the top rows. With keyOffset 3 and
			// startOctave 3, keys 48, 49 and 50 sit above key 47, and key 50 is in the top row.
			startOctave += 1;
			for(int y=0; y < keyOffset; y++) {
				note = (PatternNote)notes.get(y + startOctave * 12);
				if (note == null) {
					note = new PatternNote();
					note.setNoteKey(y + startOctave * 12);
					notes.put(note.getNoteKey(), note);
				}

				float edge = noteHeight * (keyOffset - y);
				// As in the first key loop, the listener is only asked when one is set.
				if (newNoteListener != null && newNoteListener.confirmNoteRemoval(note)) {
					if (y == 0 || y == 2 || y == 4 || y == 5 || y == 7 || y == 9 || y == 11) {
						// White keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, whiteKeyPaint);
					} else {
						// Black keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, blackKeyPaint);
					}
				} else {
					if (y == 0 || y == 2 || y == 4 || y == 5 || y == 7 || y == 9 || y == 11) {
						// White keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, greyKeyPaint);
					} else {
						// Black keys
						canvas.drawRect(0, edge-noteHeight, keyWidth, edge, trackPaint);
					}
				}
			}

			for (int i=0; i < 12; i++) {
				float edge = rowHeight * (i+1);
				canvas.drawLine(0, edge, canvasWidth, edge, trackPaint);
			}
			
			// Steps per beat (quantize 16 gives 4), so the three strips mark beats 2, 3 and 4.
			int increment = 4;
			if (pattern != null) {
				increment = pattern.getQuantize() / 4;
			}
			// A fractional barPosition means the view starts half a bar in; the beat labels then
			// read 3, 4, 1, 2, and the middle strip, where beat 1 falls, is painted with
			// trackPaint.
			boolean offbeat = barPosition != (int)barPosition; 
			for(int i=0; i < 3; i++) {
				float stripLeft = keyWidth+stepWidth*(i+1)*increment;
				if (i == 1 && offbeat)
					canvas.drawRect(stripLeft-1, 0, stripLeft + noteGapX*2 - 1, canvasHeight, trackPaint);
				else 
					canvas.drawRect(stripLeft-1, 0, stripLeft + noteGapX*2 - 1, canvasHeight, gridPaint);
			}

			// Draw playhead column and notes
			try {
				int steps = 16;
				if (pattern != null) {
					steps = pattern.getQuantize();
				}

				// Playhead step in this bar: beatPosition is a fraction of the bar, so 0.5 with 16
				// steps gives step 8.
				int position = (int)(beatPosition /  (1.0f / (float)steps));
				if (isNonFollow()) {
					position = (int)((realCurrentBeat - barPosition) / (1.0f / (float)steps));
				}
				
				
				for(int x=0; x < steps; x++) {
					float left = stepWidth * x;
					left += keyWidth;
					if (x == position && seeking) {
						canvas.drawRect(left, 0, left + noteGapX + noteInsetX, canvasHeight, fillPaint);
					}
				}

				for (int y=0; y < 12; y++) {
					float edge = rowHeight * y;

					for (int x=0; x < steps; x++) {
						float left = stepWidth * x;
						left += keyWidth;

						
						// The touched note is drawn in stepPaint from its own fields instead of
						// the index, so length changes made while dragging show at once. A
						// negative touchBar means it started in an earlier view, so it is drawn
						// from column 0.
						if (touchNote != null && (touchBar == x || x==0 && touchBar < 0) && y == touchTrack) {
							// Length in steps, minus the part before the view when it started
							// earlier: a note of 0.25 bar at quantize 16 spans 4 steps, and x
							// skips the 3 extra columns it covers.
							int noteSteps = (int)((float)(touchNote.getNoteLengthBars() - (x==0 && touchBar < 0 ? (float)barPosition - (float)(touchNote.getStartBar()+1f) : 0)) / (1f/pattern.getQuantize()));
							if (noteSteps >= 0) {
								if (noteSteps == 0)
									noteSteps = 1;
								if (noteSteps == 1) {
									canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, stepPaint);
								} else {
									canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, stepPaint);
									x += (noteSteps-1);
								}
							}
							// Skips the empty-cell overlay for this cell even when noteSteps is
							// negative.
							continue;
						} 
						
						// note starting exactly at this step
						PatternNote cachedNote = null;
						if (cache != null) {
							// Row 11 is the bottom key round(octave*12). The step is absolute
							// across the pattern: barPosition 2, quantize 16, x 5 gives index 21.
							int noteKey = Math.round(octave * 12f) + (11 - y);
							int stepIndex = (int)((barPosition - 1f) * cache.pattern.getQuantize() + x);
							if (cache.notesByKey.get(noteKey) != null) {
								cachedNote = (PatternNote)((SparseArray)cache.notesByKey.get(noteKey)).get(stepIndex);
							}
						}
						
						float startInsetBars = 0;

						// With no note starting at column 0, findNoteAt may return a note that
						// began earlier. startInsetBars = barPosition - (startBar+1) is the part
						// of that note before the view, and it is subtracted from the note's
						// length.
						if (cachedNote == null && x == 0 && barPosition > 0) {
							cachedNote = null;
							if (cache != null) {
								cachedNote = cache.findNoteAt(barPosition, octave, 11 - y, x);
							}

							PatternNote crossingNote = cachedNote; 
							if (crossingNote != null) {
								startInsetBars = (float)barPosition - (float)(crossingNote.getStartBar()+1f);
							}
						}
						
						if (cachedNote != null) {
							int noteSteps = (int)((float)(cachedNote.getNoteLengthBars() - startInsetBars) / (1f/pattern.getQuantize()));
							if (noteSteps >= 0) {
								if (noteSteps == 0)
									noteSteps = 1;
								// The note is drawn in the cursor colour while the playhead step
								// lies within [x, x+noteSteps).
								if (x + noteSteps > position  && x <= position && seeking) {
									// playing note
									if (noteSteps == 1) {
										canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, cursorPaint);
									} else {
										canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, cursorPaint);
										x += (noteSteps-1);
									}
								} else {
									if (noteSteps == 1) {
										// Velocity buckets choose the paint: up to 0.2, 0.45, 0.7
										// and 0.95, and above 0.95 the playhead paint.
										if (cachedNote.getVelocity() <= 0.2f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, borderPaint);
										} else if (cachedNote.getVelocity() <= 0.45f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, shadowPaint);
										} else if (cachedNote.getVelocity() <= 0.7f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, ghostPaint);
										} else if (cachedNote.getVelocity() <= 0.95f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, selectionPaint);
										} else {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX, edge + noteInsetY + noteGapY, playheadPaint);
										}
									} else {
										if (cachedNote.getVelocity() <= 0.2f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, borderPaint);
										} else if (cachedNote.getVelocity() <= 0.45f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, shadowPaint);
										} else if (cachedNote.getVelocity() <= 0.7f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, ghostPaint);
										} else if (cachedNote.getVelocity() <= 0.95f) {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, selectionPaint);
										} else {
											canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX + stepWidth*(noteSteps-1), edge + noteInsetY + noteGapY, playheadPaint);
										}
										x += (noteSteps-1);
									}
								}
							}
						} else {
							// Empty cells get the overlay paint; the catch below stops the rest of
							// the grid for this frame on any exception, but the labels are still
							// drawn.
							canvas.drawRect(left + noteGapX, edge + noteGapY, left + noteInsetX + noteGapX , edge + noteInsetY + noteGapY, overlayPaint);
						}
					}
				}
			} catch (Exception e) {
				// errors while drawing the notes are ignored
			}
				
			
			// Same keyOffset computation as for the key column, so the labels line up with the
			// coloured keys.
			startOctave = (int)(octave+(1f/24f));
			keyOffset = 0;
			for (int i=0; i < 12; i++) {
				if (startOctave+(i+1) * octaveStep > octave+(1f/24f)) {
					keyOffset = i;
					break;
				}
			}

			for(int y=keyOffset; y<12; y++) {
				// Labels are shown two octaves below startOctave: with startOctave 3 and keyOffset
				// 3, the bottom row reads D#1 and the top row reads D2.
				canvas.drawText(noteNames[y] + (startOctave-2), keyWidth - 50, (12-(y-keyOffset)) * rowHeight - 5, labelPaint);
			}

			for(int y=0; y < keyOffset; y++) {
				canvas.drawText(noteNames[y] + (startOctave-1), keyWidth - 50, (keyOffset-y) * rowHeight - 5, labelPaint);
			}

			// Draw beat numbers and bar number
			increment = 4;
			if (pattern != null) {
				increment = pattern.getQuantize() / 4;
			}
			// On a whole bar the beats are numbered 1 to 4, and the bar number is drawn large in a
			// circle.
			if (barPosition == (int)barPosition) {
				for(int i=0; i < 4; i++) {
					float stripLeft = keyWidth+stepWidth*i*increment;
					canvas.drawText(""+(i+1), stripLeft + noteGapX + 5 , 50, barNumberPaint);
				}
				
				AppSession.getInstance();
				int SIZE_REF = 75;
				if (AppSession.isXhighDensity()) {
					SIZE_REF = 150;
				}
				// The text is shifted left by one step width, or by half a step width for
				// single-digit bars, to roughly centre the number.
				int addition = (int)stepWidth;
				if (this.barPosition < 10) {
					addition /= 2;
				}
				AppSession.getInstance();
				if (AppSession.isXhighDensity()) {
					// Adding keyWidth/2 to half the canvas width centres on the grid area, which
					// spans keyWidth to canvasWidth.
					canvas.drawText(""+(int)this.barPosition, (canvas.getWidth()/2 - addition) + keyWidth/2, (canvas.getHeight()/2) + rowHeight/1.5f, largeLabelPaint);
					canvas.drawCircle((canvas.getWidth()/2) + keyWidth/2, (canvas.getHeight()/2) - rowHeight/2, SIZE_REF, strokeWidePaint);
				} else {
					canvas.drawText(""+(int)this.barPosition, (canvas.getWidth()/2 - addition) + keyWidth/2, (canvas.getHeight()/2) + rowHeight/1.7f, largeLabelPaint);
					canvas.drawCircle((canvas.getWidth()/2) + keyWidth/2, (canvas.getHeight()/2) - rowHeight/2, SIZE_REF, strokePaint);
				}
			} else {
				for(int i=0; i < 4; i++) {
					// Half-bar view: labels read 3, 4, 1, 2.
					int num = (i + 3);
					if (num > 4 ) num = num - 4;
					float stripLeft = keyWidth+stepWidth*i*increment;
					canvas.drawText("" + num, stripLeft + noteGapX + 5 , 50, barNumberPaint);
				}
			}
		}
	}

	@Override
	protected final void initPaints() {
		super.initPaints();
		if (!initialized) {
			// Example with a 1000 px wide canvas and quantize 16: keyWidth 100, stepWidth
			// (1000-100-3)/16 ≈ 56.06, noteInsetX ≈ 48.06. A cell is drawn 3 px in from its column
			// and is stepWidth-8 wide and rowHeight-10 tall.
			keyWidth = canvasWidth / 10f;
			noteHeight = canvasHeight / 12f;

			int qFactor = 16;
			if (pattern != null) {
				qFactor = pattern.getQuantize();
			}
			stepWidth = (float)(canvasWidth - keyWidth - noteGapX) / (float)qFactor;

			rowHeight = canvasHeight / 12f;
			noteInsetX = stepWidth - 8;
			noteInsetY = rowHeight - 10;

			greyKeyPaint = new Paint();
			greyKeyPaint.setColor(0xffa6a6a6);

			blackKeyPaint = new Paint();
			blackKeyPaint.setColor(0xff000000);

			whiteKeyPaint = new Paint();
			whiteKeyPaint.setColor(0xffffffff);

			// labelPaint comes from the base class and is restyled here.
			labelPaint.setTextSize(24);
			labelPaint.setColor(0xd0c0c0c0);
			labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

			barNumberPaint = new Paint();
			barNumberPaint.setColor(0x60c0c0c0);
			barNumberPaint.setTextSize(48);
			barNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);            
			initialized = true;
		}
	}

	/**
	 * Set the octave to show on the screen
	 * 
	 * @param octave octave to show
	 */
	public void setOctave(float octave) {
		this.octave = octave;
		requestRedraw();
	}

	/**
	 * Moves the octave by the given number of steps
	 * 
	 * @param steps number of steps to move
	 */
	private void shiftOctave(float steps) {
		// Does not clamp the value; onTouchEvent clamps `octave` after each call.
		octave += (octaveStep * (float)steps);
	}

	@Override
	public final void onReset() {
		clearNoteStates();
	}

	@Override
	public final void onPatternReady() {
		if (pattern != null) {
			Pattern copyPattern = pattern;
			// The new index is fully built before it is assigned, so draw keeps reading the
			// previous index until then.
			PatternNoteIndex nextCache = new PatternNoteIndex();
			nextCache.pattern = copyPattern;
			nextCache.rebuildNoteIndex();
			this.cache = nextCache;

			// Makes isReadyToDraw return true regardless of redraw requests.
			clearOnNextDraw = true;

			// The drawing thread runs this panel as its Runnable and is started only when none
			// exists yet.
			if (!running && drawThread == null) {
				drawThread = new Thread(this);
				drawThread.start();
				running = true;
				paused = false;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// Runs onPatternReady again so a pattern set before the surface existed starts drawing.
		onPatternReady();
	}

	/**
	 * Rebuilds the note index and recalculates the layout
	 */
	@Override
	public final void reloadPattern() {
		if (cache != null) {
			// Clearing these flags makes the next draw recompute the layout, for example stepWidth
			// after a quantize change.
			initialized = false;
			paintsReady = false;
			cache.rebuildNoteIndex();
			requestRedraw();
		}
	}

	@Override
	public final PatternNote createNoteAt(int timeIndex, int swimLane) {
		PatternNote entityAtBarAndIndex = null;
		if (cache != null) {
			// An existing note at this position is returned as is.
			entityAtBarAndIndex = cache.findNoteAt(barPosition, octave, 11 - swimLane, timeIndex);
		}

		if (entityAtBarAndIndex == null) {
			int noteKey = 11 - swimLane + Math.round(octave * 12f);
			int stepIndex = (int)((barPosition - 1f) * cache.pattern.getQuantize() + timeIndex);
			if (cache.notesByKey.get(noteKey) == null) {
				cache.notesByKey.put(noteKey, new SparseArray<>());
			}
			// Returns null when an entry is already stored under this exact step.
			if (((SparseArray)cache.notesByKey.get(noteKey)).get(stepIndex) == null) {
				entityAtBarAndIndex = new PatternNote();
				entityAtBarAndIndex.setNoteKey(noteKey);
				// Example: barPosition 2, quantize 16, timeIndex 4 gives startBar 1.25, step index
				// 20 and a length of 1/16 bar. The note takes the panel's current velocity and
				// accent.
				entityAtBarAndIndex.setStartBar(barPosition - 1f + 1f / cache.pattern.getQuantize() * timeIndex);
				entityAtBarAndIndex.setVelocity(velocity);
				entityAtBarAndIndex.setAccented(accented);
				entityAtBarAndIndex.setNoteLengthBars(1f / cache.pattern.getQuantize());
				((SparseArray)cache.notesByKey.get(noteKey)).put(stepIndex, entityAtBarAndIndex);
			}
		}

		return entityAtBarAndIndex;
	}

	@Override
	public final void removeNoteAt(int timeIndex, int swimLane) {
		// Only an entry stored under this exact key and step is removed.
		int noteKey = Math.round(octave * 12f) + (11 - swimLane);
		int stepIndex = (int)((barPosition - 1f) * cache.pattern.getQuantize() + timeIndex);
		if (cache.notesByKey.get(noteKey) != null) {
			((SparseArray)cache.notesByKey.get(noteKey)).remove(stepIndex);
		}
	}

	@Override
	public final void onNoteChanged() {
		// Converts the touched note's start into a column of the current view. With barPosition 2,
		// quantize 16 and startBar 1.25: (1.25-2+1)*16 = 4, plus 0.01, gives 4. The 0.01 keeps a
		// result like 3.9999 from truncating to 3.
		float insetTime = (touchNote.getStartBar() - barPosition)+1f;
		insetTime *= pattern.getQuantize();
		insetTime += 0.01f;

		touchBar = (int)insetTime;
		// The int cast truncates toward zero, so negatives are moved down one: startBar 0.75 gives
		// -3.99, which becomes -3 and then -4.
		if (insetTime < 0) {
			touchBar -= 1;
		}
	}


	@Override
	public final boolean isReadyToDraw() {
		boolean ready = true;
		// Consumes one pending redraw request per frame; without one, nothing is drawn unless
		// clearOnNextDraw is set.
		if (!clearOnNextDraw) {
			if (isRedrawRequested()) {
				redrawRequested = false;
			} else {
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * Clears note states
	 */
	public final void clearNoteStates() {
		// Clears sampleNote on every placeholder note, then redraws.
		for(Object noteIndex : notes.keySet()) {
			((PatternNote)notes.get(noteIndex)).sampleNote = null;
		}

		requestRedraw();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A second ACTION_DOWN during a gesture is ignored.
			if (!(dragging || scrolling)) {

				downX = touchX;
				downY = touchY;

				if (touchX <= keyWidth) {
					// scrolling drag mode
					scrolling = true;
				} else {
					// Cell editing
					dragging = true;
					boolean cellX = false;
					boolean cellY = false;
					// get the step under x, then the position inside that step
					int testX = (int)(((float)(touchX - keyWidth)) / stepWidth);
					int x = (int)((touchX-keyWidth) - testX * stepWidth);
					if (x >= 0 && x <= noteInsetX + (noteGapX*2f)) {
						// inside the note area of the step
						dragColumn = testX;
						cellX = true;
					}

					testX = (int)(touchY / rowHeight);
					x = (int)(touchY - testX * rowHeight);
					// noteInsetY+2*noteGapY equals rowHeight, so every pixel of a row hits.
					if (x >= 0 && x <= noteInsetY + (noteGapY*2f)) {
						dragRow = testX;
						cellY = true;
					}

					if (cellX && cellY) {
						touchDown(dragColumn, dragRow);
						// Read after touchDown, which may set touchBar.
						dragStartOffset = dragColumn - touchBar;
					} else {
						dragging = false;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// touchUp runs only when a cell was hit; every release then resets all gesture state.
			if (dragging) {
				touchUp();
			}

			dragging = false;
			scrolling = false;
			moved = false;

			downX = 0;
			downY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			moved = true;
			if (scrolling) {
				if (touchY - downY > noteHeight) {
					// Whole rows moved become semitones. With noteHeight 60, downY 100 and touchY
					// 230, inc is 2 and the remainder is 10, so downY becomes 220 and octave rises
					// by 2/12.
					int inc = (int)((touchY-downY) / noteHeight);
					float remainder = (float)(touchY-downY-(inc*noteHeight));
					downY = (float)touchY - remainder;
					shiftOctave(inc);
					if (octave > 8) octave = 8;
					requestRedraw();
				} else if (downY - touchY > noteHeight) {
					int inc = (int)((downY-touchY) / noteHeight);
					float remainder = (float)(downY-touchY-(inc*noteHeight));
					downY = (float)touchY + remainder;
					shiftOctave(-inc);
					// Dragging up lowers the octave, with a floor of 2.
					if (octave < 2) octave = 2;
					requestRedraw();
				}
			} else if (dragging) {
				if (touchNote != null) {
					// Any rightward movement counts as one step at once: with stepWidth 56, dx 10
					// gives (56+10)/56 = 1, while dx -10 gives 0.
					int xOffset = (touchX - downX < 0 ? 0 : (int)stepWidth);
					int inc = (int)((xOffset + (touchX - downX)) / stepWidth);

					// Once a length change has been applied, touchCancelled is set, so later moves
					// back to inc 0 are still handled and can shrink the note to one step.
					if (inc != 0 || touchCancelled) {
						// The new length in steps is dragStartOffset+inc, with a minimum of one
						// step: offset 0 and dx 120 at stepWidth 56 give 3/16 bar.
						float newT = (dragStartOffset + inc) * (1f/pattern.getQuantize());
						if (newT < (1f/pattern.getQuantize()))
							newT = (1f/pattern.getQuantize());

						if (touchNote.getNoteLengthBars() != newT) {
							// the new length must not overlap another note
							int noteKey = (11 - touchTrack) + Math.round(octave * 12f);
							int startIndex = (int)((barPosition - 1f) * cache.pattern.getQuantize() + touchBar);
							int endIndex = (int)((touchBar + inc + dragStartOffset) + (barPosition - 1f) * cache.pattern.getQuantize());
							boolean ok = true;
							if (cache.notesByKey.get(noteKey) != null) {
								for (int index = startIndex; index < endIndex; index++) {
									Object other = ((SparseArray)cache.notesByKey.get(noteKey)).get(index);
									if (other != null && other != touchNote) {
										ok = false;
										break;
									}
								}
							}
							if (ok) {
								touchNote.setNoteLengthBars(newT);
								touchCancelled = true;
								requestRedraw();
							}
						}
					}
				}
			} else {
				// neither scrolling nor dragging: reset like ACTION_UP
				moved = false;
				// A move outside any gesture resets the anchor as ACTION_UP does.
				downX = 0;
				downY = 0;
			}
			break;
		}

		// Every event is consumed, including those outside the grid.
		return true;
	}
}
