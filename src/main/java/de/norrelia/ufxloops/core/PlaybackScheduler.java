/*
 * Turns queued loop components into timed voice starts for an audio mixer. Callers queue a
 * PlayableComponent at a bar with queueComponent, which files it in queuedByBeat. Each tick then
 * notifies the PlayableListener and expands the bucket for the current beat into TimedPlayable
 * entries through queuePlayables and queuePatternNotes. It sorts those entries and starts the ones
 * that are due on free VoiceState entries from a fixed pool, taking the voice with least data left
 * when none is free. setNextBeat must move the beat before each tick, because tick compares
 * nextBeat with previousBeat to detect a new step; checkVoicesEnded frees voices whose data has
 * run out, and the unqueue, stop and reset methods prune the shared queues.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Playable;
import de.norrelia.ufxloops.bo.PlayableComponent;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public final class PlaybackScheduler {
   private PlayableListener player;
   /**
    * Size of the voice pool; the constructor overwrites the initializer with 64 in debug mode or
    * 32 otherwise, and the pool is built once from it, so changing the field later does not resize
    * voices.
    */
   public int voiceCount = 32;
   /**
    * TimedPlayable entries expanded from components but not yet started or dropped; tick sorts
    * this list by the entries' natural ordering and removes each entry once it is started,
    * retriggered or dropped.
    */
   private List queuedItems = new ArrayList();
   /**
    * Fixed pool of VoiceState objects; a voice whose isEnabled() is true is taken as free, and
    * startVoice marks it busy by setting disabled to true.
    */
   private List voices = new ArrayList();
   private TransportClock timer = TransportClock.getInstance();
   /**
    * Bar position of the step being rendered; -99 means no position yet, which getCurrentBeat
    * replaces with the timer's start offset once the transport runs.
    */
   private float nextBeat = -99.0F;
   private int beatDivision = 1;
   /**
    * Value of nextBeat before the last setNextBeat call; tick treats any difference between the
    * two as the start of a new step.
    */
   private float previousBeat;
   /**
    * Length of one scheduling step as a fraction of a bar; with 4 beats per bar, 4 steps per beat
    * and division 1 it is 1/16 = 0.0625.
    */
   private float beatLength;
   /**
    * Number of steps per bar (16 in the same example), which startVoice uses to turn a bar
    * distance into a sample offset.
    */
   private int samplesPerBeat;
   /**
    * Per-tick scratch lists, emptied at the end of every tick.
    */
   private List droppedItems;
   private List readyItems;
   /**
    * Indices of voices claimed by the retrigger pass in the current tick, so that no voice is
    * restarted twice in one tick.
    */
   private Map usedVoices;
   /**
    * Maps a start bar to the components queued there; keys are compared as exact Float values, so
    * a component only fires when nextBeat, or nextBeat plus one step at division 2, equals its bar
    * exactly.
    */
   private Map queuedByBeat;
   /**
    * Components whose start bar queueComponent moved earlier, mapped to the new bar; tick queues
    * them at that bar and removes them from the player.
    */
   private Map pendingMoves;
   /**
    * Shuffle delays in bars keyed by percent 0 to 25, filled by the static block.
    */
   private static Map shuffle8thsOffsets;
   private static Map shuffle16thsOffsets;

   /**
    * Computes step length and steps per bar from the timer's beatsPerBar and stepsPerBeat, where
    * stepsPerBeat / beatDivision is integer division, and fills the voice pool after voiceCount is
    * chosen.
    */
   public PlaybackScheduler() {
      this.previousBeat = this.nextBeat;
      this.beatLength = 1.0F / ( float ) ( this.timer.beatsPerBar * ( this.timer.stepsPerBeat / this.beatDivision ) );
      this.samplesPerBeat = this.timer.beatsPerBar * ( this.timer.stepsPerBeat / this.beatDivision );
      this.droppedItems = new ArrayList();
      this.readyItems = new ArrayList();
      this.usedVoices = new HashMap();
      this.queuedByBeat = new HashMap();
      this.pendingMoves = new HashMap();
      if ( AppSession.getInstance().isDebugMode ) {
         this.voiceCount = 64;
      } else {
         this.voiceCount = 32;
      }

      for ( int i = 0; i < this.voiceCount; ++i ) {
         this.voices.add( new VoiceState() );
      }

   }

   /**
    * The player receives the scheduling, removal and dropped-item callbacks made in tick, so it
    * has to be set before tick reaches any of them.
    */
   public final void setPlayer( PlayableListener player ) {
      this.player = player;
   }

   public final PlayableListener getPlayer() {
      return this.player;
   }

   public final float getBeatLength() {
      return this.beatLength;
   }

   /**
    * Called once per step after setNextBeat. In order, it retires components whose bucket was the
    * previous beat, announces components that start now to the player, expands due components into
    * TimedPlayables, sorts queued items into ready, late or future, retriggers or allocates
    * voices, and hands dropped items back to the player. SAMPLES_PER_STEP scales bar offsets into
    * sample offsets in startVoice.
    */
   public final synchronized void tick( int SAMPLES_PER_STEP, MixEngine mengine ) {
      // Runs only on a new step: the bucket for the beat just finished is removed, and each
      // component whose getNextBar gives null for that bar is reported to the player as removed.
      if ( this.nextBeat != this.previousBeat ) {
         List l = ( List ) this.queuedByBeat.get( Float.valueOf( this.previousBeat ) );
         if ( l != null ) {
            this.queuedByBeat.remove( Float.valueOf( this.previousBeat ) );
            Iterator j = l.iterator();

            while ( j.hasNext() ) {
               PlayableComponent pc = ( PlayableComponent ) j.next();
               Float offset = ( Float ) pc.getNextBar( Float.valueOf( this.previousBeat ) );
               if ( offset == null ) {
                  this.player.removeComponent( pc );
               }
            }
         }

         // At division 2 each tick covers two grid steps, so the bucket one step after
         // previousBeat is retired too; with 16 steps per bar that is previousBeat + 0.0625.
         if ( this.beatDivision == 2 ) {
            float h = this.previousBeat + 1.0F / ( ( float ) this.timer.stepsPerBeat * ( float ) this.timer.beatsPerBar );
            l = ( List ) this.queuedByBeat.get( Float.valueOf( h ) );
            if ( l != null ) {
               this.queuedByBeat.remove( Float.valueOf( h ) );
               Iterator i = l.iterator();

               while ( i.hasNext() ) {
                  PlayableComponent pc = ( PlayableComponent ) i.next();
                  Float off = ( Float ) pc.getNextBar( Float.valueOf( h ) );
                  if ( off == null ) {
                     this.player.removeComponent( pc );
                  }
               }
            }
         }
      }

      // Beat 0 is announced even when previousBeat equals it, so a start at bar 0 is still
      // reported. A non-null getNextBar is an offset into the component, and the player is told
      // the earlier bar where it would have begun: nextBeat 8 with offset 2 gives 6.
      if ( this.nextBeat == 0.0F || this.nextBeat != this.previousBeat ) {
         List l = ( List ) this.queuedByBeat.get( Float.valueOf( this.nextBeat ) );
         if ( l != null ) {
            Iterator i = l.iterator();

            while ( i.hasNext() ) {
               PlayableComponent pc = ( PlayableComponent ) i.next();
               Float off = ( Float ) pc.getNextBar( Float.valueOf( this.nextBeat ) );
               if ( off == null ) {
                  this.player.scheduleComponent( this.nextBeat, pc );
               } else {
                  this.player.scheduleComponent( this.nextBeat - ( float ) off, pc );
               }
            }
         }

         if ( this.beatDivision == 2 ) {
            float offset = this.nextBeat + 1.0F / ( ( float ) this.timer.stepsPerBeat * ( float ) this.timer.beatsPerBar );
            l = ( List ) this.queuedByBeat.get( Float.valueOf( offset ) );
            if ( l != null ) {
               Iterator i = l.iterator();

               while ( i.hasNext() ) {
                  PlayableComponent pc = ( PlayableComponent ) i.next();
                  Float o = ( Float ) pc.getNextBar( Float.valueOf( offset ) );
                  if ( o == null ) {
                     this.player.scheduleComponent( offset, pc );
                  } else {
                     this.player.scheduleComponent( offset - ( float ) o, pc );
                  }
               }
            }
         }
      }

      float f = this.nextBeat;

      // Expands each due bucket into TimedPlayables. The bucket stays in queuedByBeat for now and
      // is removed on the next new step by the retiring block above.
      for ( int i = 0; i < this.beatDivision; ++i ) {
         if ( i == 1 ) {
            f = this.nextBeat + 1.0F / ( ( float ) this.timer.stepsPerBeat * ( float ) this.timer.beatsPerBar );
         }

         List l = ( List ) this.queuedByBeat.get( Float.valueOf( f ) );
         if ( l != null ) {
            for ( int k = 0; k < l.size(); ++k ) {
               this.queuePlayables( ( PlayableComponent ) l.get( k ), f );
            }
         }

         // pendingMoves is cleared at the end of the first pass, so each moved component is queued
         // once, at its new bar, and removed from the player.
         for ( PlayableComponent thePlayable : ( Set<PlayableComponent> ) this.pendingMoves.keySet() ) {
            if ( ( Float ) this.pendingMoves.get( thePlayable ) != null ) {
               this.queuePlayables( thePlayable, ( float ) ( ( Float ) this.pendingMoves.get( thePlayable ) ) );
               this.player.removeComponent( thePlayable );
            }
         }

         this.pendingMoves.clear();
      }

      // The break below depends on this sort: it stops at the first item beyond this step and
      // assumes that every item after it is later.
      Collections.sort( this.queuedItems );

      for ( int h = 0; h < this.queuedItems.size(); ++h ) {
         TimedPlayable qpb = ( TimedPlayable ) this.queuedItems.get( h );
         String ei;
         // Within 0.001 of nextBeat, or exactly one step behind, counts as ready; further behind
         // is dropped; ahead by less than one step (minus 0.001) is ready and later gets a
         // negative start offset in startVoice. Example with step 0.0625 and nextBeat 2.0: 2.0005
         // and 1.9375 are ready, 1.8 is dropped, 2.03 is ready and 2.1 ends the scan.
         if ( Math.abs( qpb.time - this.nextBeat ) <= 1.0E-3D ) {
            this.readyItems.add( qpb );
         } else if ( qpb.time < this.nextBeat ) {
            if ( qpb.time + this.beatLength == this.nextBeat ) {
               this.readyItems.add( qpb );
            } else {
               ei = "Workload too high, dropped A slot (bar to play is " + qpb.time + " but I have nextBeat = " + this.nextBeat + ")";
               this.droppedItems.add( qpb );
            }
         } else {
            if ( qpb.time <= this.nextBeat || qpb.time - this.beatLength >= this.nextBeat - 0.001D ) {
               break;
            }

            this.readyItems.add( qpb );
         }
      }

      // usedVoices is reset each tick so that the retrigger pass starts with every voice
      // unclaimed.
      this.usedVoices.clear();
      ListIterator li = this.readyItems.listIterator();

      // a playable already sounding on two voices restarts on one of them
      while ( li.hasNext() ) {
         TimedPlayable qpb = ( TimedPlayable ) li.next();
         // Only items with getBpm() of 0 that are not notes of a type 2 pattern are retriggered. A
         // busy voice matches when it plays the same component, has a null data id or the same id,
         // and has not been claimed this tick. A match on one voice alone does nothing here, and
         // the item falls through to normal allocation.
         if ( qpb.playable.getBpm() == 0.0D && ( qpb.playable.getClass() != PatternNote.class || ( ( PatternNote ) qpb.playable ).getPattern().getType() != 2 ) ) {
            VoiceState vs = null;
            int first = 0;

            for ( int k = 0; k < this.voices.size(); ++k ) {
               VoiceState vs1 = ( VoiceState ) this.voices.get( k );
               if ( !vs1.isEnabled() && vs1.playable.getPlayableComponent() == qpb.component && ( vs1.playable.getPlayableData().getId() == null || vs1.playable.getPlayableData().getId().equals( qpb.playable.getPlayableData().getId() ) ) && this.usedVoices.get( Integer.valueOf( k ) ) == null ) {
                  // On the second match the voice with the larger startOffset (the first one on a
                  // tie) is restarted and claimed, and the item leaves both lists so it is not
                  // allocated again.
                  if ( vs != null ) {
                     if ( vs.startOffset >= vs1.startOffset ) {
                        this.usedVoices.put( Integer.valueOf( first ), Integer.valueOf( first ) );
                        this.startVoice( vs, qpb, SAMPLES_PER_STEP, mengine );
                     } else {
                        this.usedVoices.put( Integer.valueOf( k ), Integer.valueOf( k ) );
                        this.startVoice( vs1, qpb, SAMPLES_PER_STEP, mengine );
                     }

                     li.remove();
                     this.queuedItems.remove( qpb );
                     break;
                  }

                  first = k;
                  vs = vs1;
               }
            }
         }
      }

      // firstEmpty only moves forward, so free voices are handed out in pool order, and once the
      // scan reaches the end every further ready item goes to stealVoice.
      int firstEmpty = 0;

      for ( int h = 0; h < this.readyItems.size(); ++h ) {
         boolean win = false;
         TimedPlayable qpb = ( TimedPlayable ) this.readyItems.get( h );

         for ( int i = firstEmpty; i < this.voices.size(); ++i ) {
            if ( ( ( VoiceState ) this.voices.get( i ) ).isEnabled() ) {
               this.startVoice( ( VoiceState ) this.voices.get( i ), qpb, SAMPLES_PER_STEP, mengine );
               firstEmpty = i + 1;
               win = true;
               break;
            }
         }

         if ( !win ) {
            this.stealVoice( qpb );
         }
      }

      for ( int i = 0; i < this.voices.size(); ++i ) {
         ( ( VoiceState ) this.voices.get( i ) ).isEnabled();
      }

      // Dropped items leave both queues and go back to the player through addPlayable.
      for ( int h = 0; h < this.droppedItems.size(); ++h ) {
         TimedPlayable qpb = ( TimedPlayable ) this.droppedItems.get( h );
         this.queuedItems.remove( qpb );
         this.readyItems.remove( qpb );
         this.player.addPlayable( qpb.playable );
      }

      // Started items are removed from queuedItems; items not yet due stay there for later ticks.
      for ( int h = 0; h < this.readyItems.size(); ++h ) {
         TimedPlayable qpb = ( TimedPlayable ) this.readyItems.get( h );
         this.queuedItems.remove( qpb );
      }

      this.readyItems.clear();
      this.droppedItems.clear();
   }

   /**
    * Converts one component at bar theCurrentMixedBeat into TimedPlayables that cover one
    * component length. For each playable it walks forward in steps of the playable's loop length.
    * Once the loop count is used up it jumps to the next play-bars boundary, and it honours a
    * getNextBar offset when the component is entered part way. Pattern and multi-sampled playables
    * go to queuePatternNotes. Example: beat 0, an 8-bar component, loopBars 1, playBars 4 and
    * loopCount 2 queue bars 0, 1, 4 and 5.
    */
   private void queuePlayables( PlayableComponent pc, float theCurrentMixedBeat ) {
      List al = pc.getPlayablesInSequence();
      TimedPlayable qpb = null;
      // The walk stops just short of the component's end, so a 4-bar component at beat 4 queues 4
      // to 7, and bar 8 belongs to the next pass.
      float slotEndBar = pc.getBars() + theCurrentMixedBeat - 0.03846154F;

      for ( int i = 0; i < al.size(); ++i ) {
         Playable playable = ( Playable ) al.get( i );
         float nextQueuedBar;
         // A negative start bar difference pushes every start later by its size; otherwise a
         // positive start bar is added to the beat, and a zero or negative one starts at the beat
         // itself.
         if ( pc.getStartBarDiff() < 0.0F ) {
            nextQueuedBar = playable.getStartBar() + theCurrentMixedBeat - pc.getStartBarDiff();
            String cps = "got playable with startbar diff = " + pc.getStartBarDiff();
         } else if ( playable.getStartBar() > 0.0F ) {
            nextQueuedBar = playable.getStartBar() + theCurrentMixedBeat;
            String cps = "recalculation initial nextQueuedBar, theCurrentMixedBeat=" + theCurrentMixedBeat + ", playable.getStartBar=" + playable.getStartBar();
         } else {
            nextQueuedBar = theCurrentMixedBeat;
         }

         float barsOffset = 0.0F;
         float barsOffsetInitial = 0.0F;
         float offsetDelta = 0.0F;
         float theLoopBars = pc.getBars();
         int iterationCounter = 0;
         int loopCounter = 0;
         int totalBarsOverflowCounter = 0;
         // barsOffset is how far into the component playback resumes; barsOffsetInitial keeps the
         // original value, and offsetDelta holds the loop lengths already consumed from it.
         if ( pc.getNextBar( Float.valueOf( theCurrentMixedBeat ) ) != null ) {
            barsOffset = ( Float ) pc.getNextBar( Float.valueOf( theCurrentMixedBeat ) );
            barsOffsetInitial = barsOffset;
         }

         while ( nextQueuedBar < slotEndBar ) {
            ++iterationCounter;
            // When loop and play lengths are equal, the loop count caps the total number of
            // iterations.
            if ( playable.getLoopBars() == playable.getPlayBars() && playable.getLoopCount() > 0 && iterationCounter > playable.getLoopCount() ) {
               break;
            }

            if ( loopCounter == 0 ) {
               ++totalBarsOverflowCounter;
            }

            // A loop count of 0 means unlimited repeats.
            if ( playable.getLoopCount() == 0 || loopCounter < playable.getLoopCount() ) {
               if ( playable.isMultiSampled() || playable.getPattern() != null ) {
                  this.queuePatternNotes( theCurrentMixedBeat, nextQueuedBar - offsetDelta, barsOffset, playable );
               } else {
                  qpb = null;
                  // The first choice is the start shifted back by the whole offset. If that lands
                  // before the beat and the offset is still under one loop, the start shifted back
                  // by offsetDelta is used, with barsOffset as the duration that startVoice skips.
                  // A start still before the beat is not queued.
                  float realQueuedBar = nextQueuedBar - barsOffsetInitial;
                  if ( realQueuedBar >= theCurrentMixedBeat ) {
                     qpb = new TimedPlayable( this, playable, realQueuedBar, 0.0F );
                  } else if ( barsOffset < playable.getLoopBars() ) {
                     realQueuedBar = nextQueuedBar - offsetDelta;
                     if ( realQueuedBar >= theCurrentMixedBeat ) {
                        qpb = new TimedPlayable( this, playable, realQueuedBar, barsOffset );
                     } else {
                     }
                  } else {
                  }

                  // Every iteration that reaches here marks the data as shown, whether or not an
                  // item was queued.
                  if ( playable.getPlayableData() != null ) {
                     AppSession.getInstance().markShown( playable.getPlayableData().getUniqueId() );
                  }

                  if ( qpb != null ) {
                     this.queuedItems.add( qpb );
                  }
               }
            } else {
               // loop count reached: restart at the next play-bars boundary
               float theLongestCurrentLoopBars = playable.getPlayBars();
               if ( theLongestCurrentLoopBars == 0.0F ) {
                  theLongestCurrentLoopBars = 1.0F;
               }

               if ( playable.getStartBar() >= 0.0F ) {
                  // The restart point is totalBarsOverflowCounter play-length blocks after the
                  // beat, plus a non-negative start bar. The offset shrinks by the same blocks: if
                  // some remains, offsetDelta records the blocks consumed, otherwise both reset to
                  // zero. continue skips the loop-length advance below.
                  nextQueuedBar = ( float ) totalBarsOverflowCounter * theLongestCurrentLoopBars + theCurrentMixedBeat + playable.getStartBar();
               } else {
                  nextQueuedBar = ( float ) totalBarsOverflowCounter * theLongestCurrentLoopBars + theCurrentMixedBeat;
               }

               barsOffset = barsOffsetInitial - ( float ) totalBarsOverflowCounter * theLongestCurrentLoopBars;
               if ( barsOffset > 0.0F ) {
                  loopCounter = 0;
                  offsetDelta = ( float ) totalBarsOverflowCounter * theLongestCurrentLoopBars;
               } else {
                  barsOffset = 0.0F;
                  loopCounter = 0;
                  offsetDelta = 0.0F;
               }

               continue;
            }

            ++loopCounter;
            // A loop length of 0 advances by one bar instead, so nextQueuedBar keeps moving toward
            // slotEndBar.
            theLoopBars = playable.getLoopBars();
            if ( theLoopBars == 0.0F ) {
               theLoopBars = 1.0F;
            }

            nextQueuedBar += theLoopBars;
            // Each full loop length passed moves from barsOffset into offsetDelta, so in this step
            // their sum stays at barsOffsetInitial.
            if ( barsOffset >= theLoopBars ) {
               barsOffset -= theLoopBars;
               offsetDelta += theLoopBars;
            }
         }
      }

   }

   /**
    * Resets the voice to defaults, binds it to the item and computes its sample start offset.
    * Setting disabled to true is what marks the voice busy for isEnabled() checks. For pattern
    * notes a shuffle delay may be added to qpb.time before the timing is resolved, so the shift
    * also changes the offset computed below.
    */
   private void startVoice( VoiceState v, TimedPlayable qpb, int SAMPLES_PER_STEP, MixEngine mengine ) {
      v.disabled = true;
      v.playable = null;
      v.startOffset = 0.0F;
      v.position = 0.0F;
      v.baseLength = 0.0F;
      v.loopLength = 0.0F;
      v.pan = 1.0F;
      v.reversed = false;
      v.volume = 1.0F;
      v.loopStart = 0;
      v.lastIndex = -1;
      v.pitchRange[0] = 0;
      v.pitchRange[1] = 0;
      v.velocityRange[0] = 0;
      v.velocityRange[1] = 0;
      v.playable = qpb.playable;
      v.baseLength = qpb.time;
      SampleUtils.applyTrimPositions( v );
      if ( v.playable.getClass() == PatternNote.class ) {
         PatternNote note = ( PatternNote ) v.playable;
         // Type 2 pattern notes whose sample note loops get volume 1 and a pan value of
         // getFadePerLoop()/100, so 50 becomes 0.5.
         if ( note.getPattern().getType() == 2 && note.sampleNote != null && note.sampleNote.isSampleLooped() ) {
            v.volume = 1.0F;
            v.pan = ( float ) note.sampleNote.getFadePerLoop() / 100.0F;
         }

         Pattern pattern = note.getPattern();
         Part part = null;
         // The part is reached through the pattern's sample-in-slot, slot and rack; any missing
         // link leaves it null, and shuffle is then decided by the pattern alone.
         if ( pattern.getSampleInSlot() != null && pattern.getSampleInSlot().getSlot() != null && pattern.getSampleInSlot().getSlot().getRack() != null ) {
            part = pattern.getSampleInSlot().getSlot().getRack().getPart();
         }

         if ( ( pattern != null && pattern.isShuffle() || part != null && part.isShuffle() ) && isShuffleBeat( pattern, part, qpb.time ) ) {
            float so = getShuffleOffset( pattern, part );
            qpb.time += so;
         }
      }

      // For an item up to one step ahead the offset is negative: the bar distance times steps per
      // bar times SAMPLES_PER_STEP, halved unless the data has 2 channels, with an odd value moved
      // down by one. Example: nextBeat 1.0, time 1.03125, 16 steps per bar and 1000 samples per
      // step give -500, or -250 for mono.
      if ( qpb.time > this.nextBeat && qpb.time - this.beatLength < this.nextBeat - 0.001D ) {
         int off = ( int ) ( ( double ) ( this.nextBeat - qpb.time ) * ( double ) this.samplesPerBeat * ( double ) SAMPLES_PER_STEP );
         if ( qpb.playable.getNumChannels() != 2 ) {
            off /= 2;
         }

         if ( off % 2 != 0 ) {
            --off;
         }

         v.baseLength = this.nextBeat;
         v.loopLength = qpb.time;
         v.startOffset = ( float ) off;
      } else if ( qpb.time + qpb.duration < this.nextBeat ) {
         float oldTime = qpb.time;

         int lines;
         for ( lines = 0; qpb.time + qpb.duration < this.nextBeat; qpb.time += this.beatLength ) {
            ++lines;
         }

         v.baseLength = qpb.time;
         v.startOffset += ( float ) ( lines * SAMPLES_PER_STEP );
         String cps = "qslot bar moved from " + oldTime + " to " + qpb.time + ", fractions = " + lines;
      }

      // A non-zero duration skips that many bars of audio, converted to samples by the mix engine;
      // mono data takes half the count.
      if ( qpb.duration != 0.0F ) {
         int lineOffset = mengine.getSamplesForBars( qpb.duration );
         v.startOffset += ( float ) ( qpb.playable.getNumChannels() == 1 ? lineOffset / 2 : lineOffset );
         String cps = "set line offset to " + v.startOffset + " for bars offset " + qpb.duration + ", Slot " + v.playable.getPlayableComponent().getName() + ", Sis " + v.playable.getName();
      }

   }

   /**
    * Tests whether time falls on an off-beat that shuffle delays, using the part's 8ths or 16ths
    * setting when the part has shuffle on. The fractional bar is folded into the first half and
    * compared exactly: 8ths accept 0.125 and 0.375, 16ths accept 0.0625, 0.1875, 0.3125 and
    * 0.4375. Example: 2.625 folds to 0.125 and is a shuffle beat for 8ths, while 2.5 is not.
    */
   public static boolean isShuffleBeat( Pattern pattern, Part part, float time ) {
      boolean uses8ths = part != null && part.isShuffle() ? part.isShuffle8ths() : pattern.isShuffle8ths();
      float test;
      if ( uses8ths ) {
         test = time - ( float ) ( int ) time;
         if ( test > 0.5F ) {
            test -= 0.5F;
         }

         if ( test != 0.125D && test != 0.375D ) {
            return false;
         }
      } else {
         test = time - ( float ) ( int ) time;
         if ( test > 0.5F ) {
            test -= 0.5F;
         }

         if ( test != 0.0625D && test != 0.1875D && test != 0.3125D && test != 0.4375D ) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the delay in bars for shuffled notes, taken from the part when its shuffle is on,
    * otherwise from the pattern. A percent outside 0 to 25 becomes 0, and 25 becomes 24. Example:
    * 8ths at 24 percent give 24/50 × 0.125 = 0.06 bar, and 16ths give 0.03.
    */
   public static float getShuffleOffset( Pattern pattern, Part part ) {
      boolean uses8ths = true;
      int percent = 0;
      if ( part != null && part.isShuffle() ) {
         uses8ths = part.isShuffle8ths();
         percent = part.getShufflePercent();
      } else {
         uses8ths = pattern.isShuffle8ths();
         percent = pattern.getShufflePercent();
      }

      float so = 0.0F;
      if ( percent < 0 || percent > 25 ) {
         percent = 0;
      }

      if ( percent == 25 ) {
         percent = 24;
      }

      if ( uses8ths ) {
         so = ( Float ) shuffle8thsOffsets.get( Integer.valueOf( percent ) );
      } else {
         so = ( Float ) shuffle16thsOffsets.get( Integer.valueOf( percent ) );
      }

      return so;
   }

   /**
    * Queues, at duration 0, each note of the playable's pattern whose absolute bar lies in
    * [theCurrentMixedBeat, vlimit). ac is where the pattern's bar 0 lands. vlimit is the pattern's
    * end, clipped to one component length past the beat for looped components and extended by the
    * size of a negative start bar. Example: beat 8, queued bar 8, offset 0.5 and a 2-bar pattern
    * give ac 7.5, so notes at pattern bars 0.5 to just under 2 are queued.
    */
   private void queuePatternNotes( float theCurrentMixedBeat, float theQueuedBar, float barsOffset, Playable playable ) {
      Pattern pattern = playable.getPattern();
      if ( pattern != null ) {
         // Type 2 patterns resolve their solo notes before the note list is read.
         if ( pattern.getType() == 2 ) {
            pattern.resolveSoloNotes();
         }

         float ac = theQueuedBar - barsOffset;
         float vlimit = pattern.getBars() + ac;
         if ( playable.getPlayableComponent().isLooped() && vlimit - theCurrentMixedBeat > playable.getPlayableComponent().getBars() ) {
            vlimit = playable.getPlayableComponent().getBars() + theCurrentMixedBeat;
         }

         if ( playable.getStartBar() < 0.0F ) {
            vlimit -= playable.getStartBar();
         }

         if ( vlimit >= theCurrentMixedBeat ) {
            Iterator it = pattern.getPatternNotes().iterator();

            while ( it.hasNext() ) {
               PatternNote v = ( PatternNote ) it.next();
               float ppbar = v.getStartBar() + ac;
               if ( ppbar < vlimit && ppbar >= theCurrentMixedBeat ) {
                  TimedPlayable qpb = new TimedPlayable( this, v, ppbar, 0.0F );
                  AppSession.getInstance().markShown( v.getPlayableData().getUniqueId() );
                  this.queuedItems.add( qpb );
               }
            }
         }
      }

   }

   /**
    * Frees (sets disabled to false) each sounding voice that has nothing left to play: no
    * component, no cached data, or a data length no more than 2 samples past the playback
    * position. Before the test the position becomes the start offset and the voice is seeked to 0.
    * For SampleInSlot data the end is lastIndex + 1 when lastIndex is set, counted from loopStart,
    * and any exception while measuring also frees the voice.
    */
   public final void checkVoicesEnded() {
      Iterator it = this.voices.iterator();

      while ( true ) {
         while ( true ) {
            VoiceState v;
            do {
               if ( !it.hasNext() ) {
                  return;
               }

               v = ( VoiceState ) it.next();
            } while ( v.isEnabled() );

            if ( v.playable.getPlayableComponent() == null ) {
               v.disabled = false;
            } else {
               v.startOffset = v.position;
               v.seek( 0.0F );
               if ( v.playable.getCachedPCMData() == null ) {
                  v.disabled = false;
               } else {
                  try {
                     int Count = v.playable.getCachedPCMData().length;
                     if ( v.playable.getClass() == SampleInSlot.class ) {
                        if ( v.lastIndex != -1 ) {
                           Count = v.lastIndex + 1;
                        }

                        Count -= v.loopStart;
                     }

                     if ( Count <= v.startOffset + 2.0F ) {
                        v.disabled = false;
                     }
                  } catch ( Exception e ) {
                     v.disabled = false;
                  }
               }
            }
         }
      }
   }

   /**
    * True only when no component bucket, no expanded item and no sounding voice is left.
    */
   public final synchronized boolean isIdle() {
      if ( this.queuedByBeat.size() > 0 ) {
         return false;
      } else if ( this.queuedItems.size() > 0 ) {
         return false;
      } else {
         Iterator it = this.voices.iterator();

         VoiceState v;
         do {
            if ( !it.hasNext() ) {
               return true;
            }

            v = ( VoiceState ) it.next();
         } while ( v.isEnabled() );

         return false;
      }
   }

   /**
    * Returns the live pool itself, so callers see voice state directly and any change they make
    * affects scheduling.
    */
   public final List getVoices() {
      return this.voices;
   }

   /**
    * Queues a component to start at givenBar and returns the bar actually used. -999.9 passes
    * through unchanged, and is also returned when givenBar has already been reached (unless
    * nextBeat is 0) or the component has no playables. With calcRecordSync a non-looped Slot may
    * be moved one slot length earlier and recorded in pendingMoves instead of a bucket. A non-zero
    * repeat goes to setPlayRange only when the component first enters the bucket.
    */
   public final float queueComponent( PlayableComponent playable, float givenBar, float repeat, boolean calcRecordSync ) {
      if ( givenBar != -999.9F ) {
         if ( this.nextBeat >= givenBar && this.nextBeat != 0.0F ) {
            givenBar = -999.9F;
         } else {
            if ( playable.getPlayables() == null || playable.getPlayables().size() == 0 ) {
               return -999.9F;
            }

            if ( calcRecordSync ) {
               float newBar;
               if ( playable.getClass() == Slot.class && !playable.isLooped() ) {
                  float earliestStartBar = getEarliestStartBar( playable );
                  Slot slot = ( Slot ) playable;
                  if ( earliestStartBar <= 0.0F ) {
                     newBar = givenBar;
                  } else {
                     // Example: a 4-bar slot whose earliest sample starts at bar 2, with givenBar
                     // 8 and nextBeat 5, gives earliestBar 6, which is still ahead, so the slot
                     // moves to bar 4. An earliest start of 0 or below, including -1 for an
                     // all-muted slot, keeps givenBar.
                     float earliestBar = earliestStartBar + ( givenBar - slot.getBars() );
                     if ( !( earliestBar <= this.nextBeat ) && !( earliestBar < 0.0F ) ) {
                        String cps = "Earlier Queuing for " + playable.getName() + ", old bar: " + givenBar + ", new bar: " + ( givenBar - slot.getBars() );
                        newBar = givenBar - slot.getBars();
                     } else {
                        newBar = givenBar;
                     }
                  }
               } else {
                  newBar = givenBar;
               }

               // a moved start bar is picked up on the next tick
               if ( givenBar != newBar ) {
                  this.pendingMoves.put( playable, Float.valueOf( newBar ) );
                  givenBar = newBar;
                  return givenBar;
               }
            }

            List al = ( List ) this.queuedByBeat.get( Float.valueOf( givenBar ) );
            if ( al == null ) {
               al = new ArrayList();
               this.queuedByBeat.put( Float.valueOf( givenBar ), al );
            }

            // A component already in the bucket is not added a second time.
            if ( !al.contains( playable ) ) {
               if ( repeat != 0.0F ) {
                  playable.setPlayRange( givenBar, repeat );
               }

               al.add( playable );
            } else {
               String cps = "Already added this PlayableComponent: " + playable.getName();
            }
         }
      }

      return givenBar;
   }

   /**
    * Drops the expanded items whose playable belongs to pc; voices are not touched.
    */
   private synchronized void removeQueued( PlayableComponent pc ) {
      if ( !this.queuedItems.isEmpty() ) {
         ListIterator li = this.queuedItems.listIterator();

         while ( li.hasNext() ) {
            TimedPlayable qpb = ( TimedPlayable ) li.next();
            if ( qpb.playable.getPlayableComponent() == pc ) {
               li.remove();
            }
         }
      }

   }

   /**
    * Removes pc from every bucket, then deletes the emptied buckets in a second pass, because
    * removing map keys while iterating the key set would invalidate the iterator.
    */
   public final synchronized void unqueueComponent( PlayableComponent pc ) {
      List l = new ArrayList();
      Iterator keys = this.queuedByBeat.keySet().iterator();

      while ( keys.hasNext() ) {
         Float k = ( Float ) keys.next();
         ListIterator li = ( ( List ) this.queuedByBeat.get( k ) ).listIterator();

         while ( li.hasNext() ) {
            if ( ( PlayableComponent ) li.next() == pc ) {
               li.remove();
            }
         }

         if ( ( ( List ) this.queuedByBeat.get( k ) ).isEmpty() ) {
            l.add( k );
         }
      }

      Iterator i = l.iterator();

      while ( i.hasNext() ) {
         float v = ( float ) ( ( Float ) i.next() );
         this.queuedByBeat.remove( Float.valueOf( v ) );
      }

   }

   /**
    * Works like unqueueComponent but on the single bucket at bar, which must equal the queued key
    * exactly.
    */
   public final synchronized void unqueueComponentAt( PlayableComponent pc, Float bar ) {
      List l = new ArrayList();
      if ( this.queuedByBeat.get( bar ) != null ) {
         ListIterator li = ( ( List ) this.queuedByBeat.get( bar ) ).listIterator();

         while ( li.hasNext() ) {
            if ( ( PlayableComponent ) li.next() == pc ) {
               li.remove();
            }
         }

         if ( ( ( List ) this.queuedByBeat.get( bar ) ).isEmpty() ) {
            l.add( bar );
         }
      }

      Iterator i = l.iterator();

      while ( i.hasNext() ) {
         float v = ( float ) ( ( Float ) i.next() );
         this.queuedByBeat.remove( Float.valueOf( v ) );
      }

   }

   /**
    * Replaces the three queues with new empty containers; voices and beat positions are left to
    * the caller.
    */
   private synchronized void reset() {
      this.queuedItems = new ArrayList();
      this.queuedByBeat = new HashMap();
      this.pendingMoves = new HashMap();
   }

   /**
    * Stops pc by dropping its expanded items and freeing each sounding voice for which
    * matchesComponent(pc) holds. Its entries in queuedByBeat stay, so a start already queued for a
    * later bar still fires.
    */
   public final synchronized void stopComponent( PlayableComponent pc ) {
      this.removeQueued( pc );
      Iterator it = this.voices.iterator();

      while ( true ) {
         while ( true ) {
            VoiceState v;
            do {
               if ( !it.hasNext() ) {
                  return;
               }

               v = ( VoiceState ) it.next();
            } while ( v.isEnabled() );

            if ( v.matchesComponent( pc ) ) {
               v.disabled = false;
            }
         }
      }
   }

   /**
    * Clears every queue, returns both beat positions to -99 so that the next running
    * getCurrentBeat reads the start offset again, and frees all voices.
    */
   public final synchronized void resetTimeline() {
      this.reset();
      this.nextBeat = -99.0F;
      this.previousBeat = -99.0F;
      Iterator it = this.voices.iterator();

      while ( it.hasNext() ) {
         VoiceState v = ( VoiceState ) it.next();
         v.isEnabled();
         v.disabled = false;
      }

   }

   /**
    * Picks the voice with the fewest remaining samples (cached data length minus startOffset, at
    * least 0), the earliest one on a tie, and records the new playable and time on it. A voice
    * reporting isEnabled() true counts as 0 remaining. Unlike startVoice, this sets disabled to
    * false and leaves the other voice fields as they were.
    */
   private void stealVoice( TimedPlayable qpb ) {
      int seconds = Integer.MAX_VALUE;
      VoiceState victim = ( VoiceState ) this.voices.get( 0 );

      for ( int i = 0; i < this.voices.size(); ++i ) {
         int m = 0;
         VoiceState v = ( VoiceState ) this.voices.get( i );
         if ( !v.isEnabled() ) {
            m = ( int ) ( ( long ) v.playable.getCachedPCMData().length - v.startOffset );
            if ( m < 0 ) {
               m = 0;
            }
         }

         if ( m < seconds ) {
            seconds = m;
            victim = v;
         }
      }

      victim.disabled = false;
      victim.playable = qpb.playable;
      victim.baseLength = qpb.time;
   }

   /**
    * True when a sounding voice matches pc and either plays pc itself or has a start bar plus loop
    * length past nextBeat, or when any expanded item still waiting belongs to pc; buckets not yet
    * expanded are not checked. Example: start 3.0 with loop 1 counts at nextBeat 3.5 but not at
    * 4.0, and a zero loop length counts as 0.03125.
    */
   public final synchronized boolean isPlaying( PlayableComponent pc ) {
      Iterator i = this.voices.iterator();

      while ( true ) {
         while ( i.hasNext() ) {
            VoiceState v = ( VoiceState ) i.next();
            if ( !v.isEnabled() && v.matchesComponent( pc ) ) {
               float loopBars;
               if ( v.playable == pc ) {
                  return true;
               }

               loopBars = v.playable.getLoopBars();
               if ( loopBars == 0.0F ) {
                  loopBars = 0.03125F;
               }

               if ( v.baseLength + loopBars > this.nextBeat ) {
                  return true;
               }
            }
         }

         List QItems = this.queuedItems;
         Iterator it = QItems.iterator();

         do {
            if ( !it.hasNext() ) {
               return false;
            }
         } while ( ( ( TimedPlayable ) it.next() ).component != pc );

         return true;
      }
   }

   public final double getNextBeat() {
      return this.nextBeat;
   }

   /**
    * Call before each tick; the old value moves to previousBeat so that tick can tell a new step
    * from a repeated one.
    */
   public final void setNextBeat( float f ) {
      this.previousBeat = this.nextBeat;
      this.nextBeat = f;
   }

   /**
    * Asks the clock for the time of the step before the current beat, measured from the timer's
    * beat position.
    */
   public final long getNextBeatTime() {
      double gbo = this.timer.getBeatPosition();
      double qb = this.getCurrentBeat();
      double d = qb - ( double ) this.beatLength;
      return TransportClock.getInstance().beatsToMillis( gbo, d );
   }

   public final void syncTimer() {
      this.timer.addExtraSteps( this.beatDivision );
   }

   /**
    * When stopped, returns nextBeat as it is. When running or paused, it first replaces the -99
    * marker with the start offset, which changes nextBeat itself, then returns the step after
    * nextBeat, or the start offset while previousBeat is still before it.
    */
   public final double getCurrentBeat() {
      double r = 0.0D;
      if ( !this.timer.isPlaying() && !this.timer.isPaused() ) {
         r = ( double ) this.nextBeat;
      } else {
         if ( this.nextBeat == -99.0F ) {
            this.nextBeat = ( float ) this.timer.getStartOffset();
         }

         r = this.previousBeat >= ( float ) this.timer.getStartOffset() ? ( double ) ( this.nextBeat + this.beatLength ) : ( double ) this.timer.getStartOffset();
      }

      return r;
   }

   /**
    * Rounds the timer's beat position up to the next grid step, with beatsPerBar × (stepsPerBeat /
    * beatDivision) steps per bar. Example with 16 steps: 3.10 becomes 3.125, a whole 3.0 becomes
    * 3.0625, and -0.3 becomes -0.25, because the negative branch counts up from -15/16.
    */
   public final double getQuantizedBeat() {
      double mybeat = this.timer.getBeatPosition();
      double qb;
      double mybeatRemainder;
      int cntr;
      double steps;
      if ( mybeat >= 0.0D ) {
         cntr = ( int ) mybeat;
         mybeatRemainder = mybeat - ( double ) cntr;
         qb = 1.0D;

         for ( int i = 1; i <= this.timer.beatsPerBar * ( this.timer.stepsPerBeat / this.beatDivision ); ++i ) {
            steps = ( double ) this.timer.beatsPerBar * ( double ) ( this.timer.stepsPerBeat / this.beatDivision );
            qb = ( double ) i / steps;
            if ( qb >= mybeatRemainder ) {
               break;
            }
         }

         return ( double ) cntr + qb;
      } else {
         cntr = ( int ) mybeat;
         mybeatRemainder = mybeat - ( double ) cntr;
         qb = -1.0D;

         for ( int i = 1; i <= this.timer.beatsPerBar * ( this.timer.stepsPerBeat / this.beatDivision ); ++i ) {
            steps = ( double ) this.timer.beatsPerBar * ( double ) ( this.timer.stepsPerBeat / this.beatDivision );
            qb = ( double ) i / steps - 1.0D;
            if ( qb >= mybeatRemainder ) {
               break;
            }
         }

         return ( double ) cntr + qb;
      }
   }

   public final int getBeatDivision() {
      return this.beatDivision;
   }

   /**
    * Finds the bar at which pc could next start. When stopped it returns 0, and a given atBar
    * returns atBar plus the component's length. For atBar -99, components of a bar or more start
    * at the next whole bar and never before the timer's lastStep. Shorter components start at the
    * next multiple of their length within the current bar, and zero-length ones get -999.9.
    */
   public final float getNextBarFor( PlayableComponent pc, float atBar ) {
      if ( !this.timer.isPlaying() && !this.timer.isPaused() ) {
         return 0.0F;
      } else {
         float r = 0.0F;
         double beat = this.getCurrentBeat();
         // A pendingDelay between the current beat and two beats later becomes lastStep, and the
         // previous lastStep is kept in stepCounter.
         if ( this.timer.pendingDelay != 0 && this.timer.pendingDelay > beat && this.timer.pendingDelay < 2.0D + beat && this.timer.pendingDelay != this.timer.lastStep ) {
            this.timer.stepCounter = this.timer.lastStep;
            this.timer.lastStep = this.timer.pendingDelay;
         }

         if ( atBar == -99.0F ) {
            if ( pc.getBars() >= 1.0F ) {
               // Adding 0.99 rounds up unless the fraction is under 0.01: 4.2 gives 5 and 4.005
               // gives 4. A negative start bar difference moves the result later by its size.
               int cbar = ( int ) ( beat + 0.99F );
               if ( pc.getStartBarDiff() < 0.0F ) {
                  cbar = ( int ) ( cbar - pc.getStartBarDiff() );
               }

               float pcbars = pc.getBars();
               if ( cbar < this.timer.lastStep ) {
                  String cps = "Returning Timer PartStartBar: " + this.timer.lastStep + "(Timer.partStartBar is " + this.timer.lastStep + ")";
                  r = ( float ) this.timer.lastStep;
               } else {
                  String cps = "Returning: " + cbar + "(Timer.partStartBar is " + this.timer.lastStep + ")";
                  r = ( float ) cbar;
               }
            } else if ( pc.getBars() > 0.0F ) {
               float pcbars = pc.getBars();
               // Example: a 0.25-bar component at beat 2.3 with difference 0 gives ck 0.55, so
               // 0.25 and 0.5 fit and the result is 2.5; at most 1/length multiples are added.
               int max = ( int ) ( 1.0F / pc.getBars() );
               float sum = 0.0F;
               float ck = (float) ( beat - ( int ) beat + ( double ) pcbars ) - pc.getStartBarDiff();

               for ( int i = 0; i < max; ++i ) {
                  if ( sum + pcbars > ck ) {
                     break;
                  }

                  sum += pcbars;
               }

               r = ( float ) ( int ) beat + sum;
            } else {
               r = -999.9F;
            }
         } else {
            r = atBar + pc.getBars();
         }

         return r;
      }
   }

   /**
    * Recomputes step length and steps per bar only when the division changes; bars already queued
    * are not adjusted.
    */
   public final void setBeatDivision( int beatDivision ) {
      if ( beatDivision != this.beatDivision ) {
         this.beatDivision = beatDivision;
         this.beatLength = 1.0F / ( float ) ( this.timer.beatsPerBar * ( this.timer.stepsPerBeat / beatDivision ) );
         this.samplesPerBeat = this.timer.beatsPerBar * ( this.timer.stepsPerBeat / beatDivision );
      }

   }

   /**
    * Scans a Slot's SampleInSlot entries for the earliest start: a sample's own start bar, or for
    * a multi-sampled pattern its start bar plus the first listed note's bar. The minimum starts at
    * 99, and the scan stops once it reaches 0. Because of the casts, any other component or entry
    * type throws ClassCastException.
    */
   public static float getEarliestStartBar( PlayableComponent pc ) {
      float minbar = 99.0F;
      boolean allMuted = true;
      Iterator i = ( ( Slot ) pc ).getPlayablesInSequence().iterator();

      while ( i.hasNext() ) {
         SampleInSlot sis = ( SampleInSlot ) i.next();
         if ( !sis.isMuted() && !sis.isTempMuted() ) {
            allMuted = false;
         }

         if ( minbar == 0.0F ) {
            break;
         }

         float b = sis.getStartBar();
         if ( sis.getSample() != null ) {
            if ( b < minbar ) {
               minbar = b;
            }
         } else if ( sis.isMultiSampled() && sis.getPattern() != null ) {
            List notes = sis.getPattern().getPatternNotes();
            if ( notes.size() > 0 ) {
               float bi = ( ( PatternNote ) notes.get( 0 ) ).getStartBar();
               bi += b;
               if ( bi < minbar ) {
                  minbar = bi;
               }
            }
         }
      }

      // -1 marks a slot whose samples are all muted
      return allMuted ? -1.0F : minbar;
   }

   static {
      // Fills both tables for percents 0 to 25 as percent/50 of an 8th (0.125 bar) or of a 16th
      // (0.0625 bar), so 25 percent would delay by half a subdivision; getShuffleOffset caps
      // lookups at 24.
      shuffle8thsOffsets = new HashMap();
      shuffle16thsOffsets = new HashMap();

      int i;
      for ( i = 0; i < 26; ++i ) {
         shuffle8thsOffsets.put( Integer.valueOf( i ), Float.valueOf( ( float ) ( ( float ) i / 50.0F * 0.125D ) ) );
      }

      for ( i = 0; i < 26; ++i ) {
         shuffle16thsOffsets.put( Integer.valueOf( i ), Float.valueOf( ( float ) ( ( float ) i / 50.0F * 0.0625D ) ) );
      }

   }
}
