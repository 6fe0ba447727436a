/*
 * Caches rendered PCM in a singleton, in two maps: per-slot renders keyed by slot id, and per-note
 * entries keyed by a note's uniqueId string, each listing the slot ids that use it. Parts move
 * through three roles. setNextPart pre-renders the upcoming part. setActivePart promotes it and
 * marks the former active part obsolete, and the next setNextPart call clears that obsolete part.
 * Eviction methods rebuild the statistics with recountCache, and publishStatus reports them once
 * per caching run through the statusPending flag. applyEffects changes a PCM buffer in place with
 * bit crushing, distortion and a two-band EQ, and the EQ keeps scratch buffers and filter state in
 * shared fields.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the rendered PCM data of the active and the next part.
 */
public final class SampleCache {
	
	/**
	 * Shared instance; storeNoteData updates the statistics through it rather than through this.
	 */
	public static final SampleCache INSTANCE = new SampleCache();
	
	/**
	 * The part currently playing; setActivePart replaces it only when it is null or when the
	 * requested part is the pre-cached nextPart.
	 */
	private Part activePart;
	/**
	 * Part pre-rendered by setNextPart; set back to null when it is promoted to active or when its
	 * caching is cancelled.
	 */
	private Part nextPart;
	/**
	 * Former active part, still cached, whose entries are cleared by the next setNextPart call
	 * that requests a part other than it and other than the active part.
	 */
	private Part obsoletePart;

	/**
	 * Byte and entry statistics; recountCache recomputes all of them, counting two bytes per
	 * cached short.
	 */
	int cachedBytes;
	int cachedSampleCount;
	int totalSampleEntries;
	int cachedPatternCount;
	int totalPatternEntries;

	/** Keyed by slot id; holds the rendered PCM per slot. */
	Map<Integer, SlotRender> sampleCache = new ConcurrentHashMap<Integer, SlotRender>(200);
	/** Keyed by PatternNote.uniqueId; holds PCM, loop bounds and the ids of the slots using it. */
	Map patternCache = new ConcurrentHashMap(200);
	/**
	 * Byte budget in bytes, replaced through setMaxCacheBytes.
	 */
	int maxCacheBytes = 40000000;
	ResultHandler listener;
	
	/**
	 * Raised at the start of every cachePart run, even a cancelled one, and lowered by
	 * publishStatus after it has posted the statistics.
	 */
	boolean statusPending;
    /**
     * Checked before each SampleInSlot in cachePart; once true, cachePart stops and returns false,
     * and setNextPart then clears the partly cached part.
     */
    public boolean cancelRequested = false;

    /**
     * Returns the currently active part.
     */
    public final Part getActivePart() { return activePart; }
    
    /**
     * Rebuilds every counter from scratch. Arrays are matched by reference, because List.contains
     * uses equals and arrays compare by identity, and the seen list is shared across both maps.
     * Example: two slot entries holding the same 44100-short array add 88200 bytes once, giving
     * cachedSampleCount 1 and totalSampleEntries 2.
     */
    final void recountCache() {
        cachedBytes = 0;
        cachedSampleCount = 0;
        totalSampleEntries = 0;
        cachedPatternCount = 0;
        totalPatternEntries = 0;

        // PCM arrays may be shared between cache entries.
        // Count each cached PCM array only once.
        List seen = new ArrayList();
        // ConcurrentHashMap key views stay iterable while entries change, but a key may vanish
        // before its get, which is why a null entry is skipped yet still counted as an entry.
        Set<Integer> sampleKeys = (Set<Integer>) sampleCache.keySet();
        for (Integer sampleId : sampleKeys) {
            SlotRender c = (SlotRender) sampleCache.get(sampleId);
            if (c != null && c.renderedPcm != null && !seen.contains(c.renderedPcm)) {
                cachedBytes += c.renderedPcm.length * 2;
                seen.add(c.renderedPcm);
                cachedSampleCount++;
            }
            totalSampleEntries++;
        }

        // The raw pattern map is read with String keys, matching the PatternNote.uniqueId values
        // it is keyed by.
        Set<String> patternKeys = (Set<String>) patternCache.keySet();
        for (String key : patternKeys) {
            CachedSlotSample c = (CachedSlotSample) patternCache.get(key);
            if (c != null && c.pcmData != null && !seen.contains(c.pcmData)) {
                cachedBytes += c.pcmData.length * 2;
                seen.add(c.pcmData);
                cachedPatternCount++;
            }
            totalPatternEntries++;
        }
    }
    /**
     * Walks rack, slot and SampleInSlot and clears each one through clearSlotData, which recounts
     * the statistics after each removal.
     */
    private void clearPartCache(Part part) {
        List<Rack> racks = part.getRacksAsList();
        for (Rack rack : racks) {
            List<Slot> slots = rack.getSlotsAsList();
            for (Slot slot : slots) {
                List<SampleInSlot> sisList = slot.getSamplesInSlot();
                for (SampleInSlot sampleInSlot : sisList) {
                    clearSlotData(sampleInSlot);
                }
            }
        }
        String msg = "Part " + part.getName() + " cleared in cache.";
    }
	
    /**
     * Renders every SampleInSlot of the part through cacheSlot. Returns false as soon as
     * cancellation is seen, leaving what was already rendered in place, and true after the full
     * walk.
     */
    private boolean cachePart(Part part) {
        long startTime = System.currentTimeMillis();
        statusPending = true;
        List<Rack> racks = part.getRacksAsList();
        for (Rack rack : racks) {
            List<Slot> slots = rack.getSlotsAsList();
            for (Slot slot : slots) {
                List<SampleInSlot> sisList = slot.getSamplesInSlot();
                for (SampleInSlot sampleInSlot : sisList) {
                    if (cancelRequested) {
                        return false;
                    }
                    cacheSlot(sampleInSlot);
                }
                // Pauses 10 ms after each slot that holds at least one SampleInSlot, and ignores
                // interruption. For example, 24 non-empty slots add at least 240 ms to the run.
                if (slot.getSamplesInSlot().size() > 0) {
                    try { Thread.sleep(10); } catch (Exception e) {}
                }
            }
        }
        
        long stopTime = System.currentTimeMillis();
        String msg = "caching Part[" + part.getPartNo() + "] took " + (stopTime - startTime) + "millis.";
        return true;
    }
    
	/**
	 * Does nothing for a null part. The same next part is re-cached and kept. A different request
	 * first clears the old next part, unless that part is playing, then clears the obsolete part
	 * and renders the new one.
	 */
	public final synchronized void setNextPart(Part aPart) {
        String msg = "current nexPart = " + nextPart + ", obsoletePart = " + obsoletePart;
        if (aPart != null) {
            // Re-caching the same part re-renders a single-sample slot only when cacheSlot finds
            // its entry missing, its settings key changed or its bpm tag off.
            if ((nextPart != null) && (nextPart == aPart)) {
                 //refresh nextPart collection!!!!
                cachePart(aPart);
                return;
            }
            // A previous next part that is also the active part keeps its entries, because it is
            // playing.
            if ((nextPart != null) && (nextPart != activePart) && (nextPart != aPart)) {
                // remove nextPart, because the new nextPart is requested!!!
                clearPartCache(nextPart);
            }
            nextPart = aPart;
            // Example: A is active and B is next; setActivePart(B) makes A obsolete, and a later
            // setNextPart(C) clears A and renders C.
            if (obsoletePart != null && obsoletePart != nextPart && obsoletePart != activePart) {
                // remove obsoletePart, because the new nextPart is requested!!!
                clearPartCache(obsoletePart);
                obsoletePart = null;
            }
            
            // Once caching has been cancelled, its partial entries are removed and nextPart is
            // dropped, so a half-rendered part never stays registered as next.
            if (!cachePart(aPart)) {
                clearPartCache(aPart);
                nextPart = null;
            }
        }
    }

	/**
	 * Ignores null and the part that is already active. The pre-cached next part is promoted
	 * without rendering, and the old active part becomes obsolete rather than being cleared. Any
	 * other part is rendered synchronously only when no part is active yet; otherwise the call
	 * changes nothing.
	 */
	public final synchronized void setActivePart(Part aPart) {
        if ((aPart != null) && ((activePart == null) || (activePart != aPart))) {
            if ((nextPart != null) && (nextPart == aPart)) {
                /*
                 * aPart is the nextPart, so shift the active Part
                 * and mark the nextPart for removal
                 */
                if ((activePart != null) && (activePart != nextPart)) {
                    // remove activePart
                    obsoletePart = activePart;
                }
                activePart = aPart;
                nextPart = null;
            } else {
                if (activePart == null) {
                    cachePart(aPart);
                    activePart = aPart;
                }
            }
        }
    }

	/**
	 * Swaps in fresh maps and forgets the parts without clearing them one by one; state kept on
	 * slots and notes, such as offset tags and sampleNote, is left as it is. The recount then
	 * yields all zeros.
	 */
	public final void reset() {
	    sampleCache = new ConcurrentHashMap<Integer, SlotRender>(200);
	    patternCache = new ConcurrentHashMap(200);
	    activePart = null;
	    nextPart = null;
	    obsoletePart = null;
	    cachedBytes = 0;
	    recountCache();
	}
	
	public final void setMaxCacheBytes(int m) {
	    maxCacheBytes = m;
	}
	
	/**
	 * Drops the renders of tempo-bound slots (bpm not 0) whose offset tag differs from the part's
	 * bpm, then re-caches the whole part. Example: the part bpm goes from 120 to 100, so a slot
	 * tagged 120 is cleared and rendered again.
	 */
	public final synchronized void refreshActivePart() {
        if (activePart != null) {
            List<Rack> racks = activePart.getRacksAsList();
            for (Rack rack : racks) {
                List<Slot> slots = rack.getSlotsAsList();
                for (Slot slot : slots) {
                    List<SampleInSlot> sisList = slot.getSamplesInSlot();
                    for (SampleInSlot sampleInSlot : sisList) {
                        if (sampleInSlot.getBpm() != 0) {
                            if (sampleInSlot.offset != activePart.getBpm()) {
                                clearSlotData(sampleInSlot);
                            }
                        }
                    }
                }
            }
            cachePart(activePart);
        }
    }
	
	/**
	 * Only a single-sample slot can have a render here; multi-sampled slots, pattern slots and
	 * slots without a sample always get null. A single-sample slot that is not cached also gets
	 * null.
	 */
	public final short[] getSampleData(SampleInSlot slotData) {
		if (slotData.isMultiSampled() || slotData.getPattern() != null || slotData.getSample() == null) return null; 
		

		if (sampleCache.get(slotData.getId()) != null) {
			return ((SlotRender) sampleCache.get(slotData.getId())).renderedPcm;
		}
		return null;
	}

	/** Returns the cached PCM for a pattern note, or an empty array if it is not cached. */
	public final short[] getPatternData(PatternNote note) {
	    // A missing uniqueId or entry gives a fresh zero-length array, so callers can rely on
	    // length without a null check.
	    if (note.uniqueId != null) {
	        CachedSlotSample css = (CachedSlotSample) patternCache.get(note.uniqueId);
	        if (css != null) return css.pcmData;
	    }
		return new short[0];
	}

	/** Ensures the given note is cached. */
	public final synchronized void cachePatternNote(SampleInSlot sis, PatternNote note) {
		// Synchronized on the cache so loading a note cannot interleave with cacheSlot or the part
		// switching methods.
		CachedSlotSample.getOrLoad(sis, note, this);
	}

	/**
	 * Evicts all slot cache entries rendered from the given sample.
	 */
	public final void evictSample(Sample sample) {
		// Collects the matching keys first and removes them afterwards. The match uses the
		// sampleId stored in each render, so every slot rendered from this sample is dropped,
		// whichever part it belongs to.
		int sampleId = sample.getId();
		List toRemove = new ArrayList();
		Set keys = sampleCache.keySet();
		Iterator iter1 = keys.iterator();

		while (iter1.hasNext()) {
			Integer key = (Integer) iter1.next();
			SlotRender c = (SlotRender) sampleCache.get(key);
				if (c.sampleId == sampleId) {
					toRemove.add(key);
				}
		}
		Iterator iter2 = toRemove.iterator();
		while (iter2.hasNext()) {
			Integer key = (Integer) iter2.next();
			sampleCache.remove(key);
		}
		recountCache();

	}

	/**
	 * Evict all pattern-cache entries originating from a MultiSample.
	 * Their keys start with "multiSampleId;".
	 */
	public final void evictMultiSample(MultiSample mSam) {
		// The semicolon bounds the match: for id 7 the prefix "7;" takes keys beginning with "7;"
		// but not those beginning with "17;" or "70;". Entries are removed whatever slots still
		// list them.
		String prefix = mSam.getId() + ";";
		List toRemove = new ArrayList();
		Set keys = patternCache.keySet();
		Iterator iter1 = keys.iterator();

		while (iter1.hasNext()) {
			String key = (String) iter1.next();
			if (key.startsWith(prefix)) toRemove.add(key);
		}
		Iterator iter2 = toRemove.iterator();
		while (iter2.hasNext()) {
			String key = (String) iter2.next();
			patternCache.remove(key);
		}
		recountCache();

	}

	/**
	 * Caches the pattern notes or the rendered sample of a slot.
	 */
	public final synchronized void cacheSlot(SampleInSlot slotData) {
		// Slots without a part render against 120 bpm.
		double bpmValue = 120;
		if (slotData.getSlot().getPart() != null) {
			bpmValue = slotData.getSlot().getPart().getBpm();
		}

		if ((slotData.getPattern() == null) && (slotData.getSample() == null)) {
			return;
		} else if (slotData.getPattern() != null) {
			// Walks a copy of the note list and loads each note's entry through getOrLoad.
			List noteIds = new ArrayList(slotData.getPattern().getPatternNotes());
			Iterator iter = noteIds.iterator();
			while (iter.hasNext()) {
				PatternNote pn = (PatternNote) iter.next();
				CachedSlotSample.getOrLoad(slotData, pn, this);
			}
		} else /* single sample mode */ {

            // On first caching of a type-2 sample with its own bpm, offset 0 is replaced by that
            // bpm, so the tag comparison below forces a render when the part runs at another
            // tempo.
            if ((slotData.getBpm() != 0) && (slotData.getSample().getType() == 2)) {
                if (slotData.offset == 0) {
                    slotData.offset = slotData.getBpm(); // tag sample as recorded in part-bpm!!!
                }
            }

			boolean reRender = false;
			// Renders when no entry exists, when the stored settings key differs from the key
			// built from the current settings, or when a type-1 or type-2 sample's offset tag
			// differs from the part bpm. Example: slot bpm 90 in a 120 bpm part tags 90, renders,
			// and is retagged to 120, so the next call with unchanged settings skips rendering.
			if (sampleCache.get(slotData.getId()) == null
				|| !((SlotRender) sampleCache.get(slotData.getId())).settingsKey.equals(SlotRender.buildKey(slotData))
                ||
                (((slotData.getSample().getType() == 2) ||
                  (slotData.getSample().getType() == 1))
                 && (slotData.offset != bpmValue))
                ) {
                reRender = true;
			}
			if (reRender) {
				// The render receives this cache; the tag is updated only when the render produced
				// PCM.
				SlotRender pcm = SlotRender.render(slotData, this);
				if (pcm.renderedPcm != null) {
		            if ((slotData.getBpm() != 0) && (slotData.getSample().getType() == 2)) {
		                slotData.offset = (slotData.getSlot().getPart() != null) ? slotData.getSlot().getPart().getBpm() : 120; // retag sample as recorded in part-bpm!!!
		            }
				}
			}
		}
	}

	/**
	 * A single-sample slot is simply re-cached. For a multi-sampled pattern, note ids are recorded
	 * before re-caching, and the ids still present afterwards are struck off, leaving those
	 * cacheSlot replaced. Example: ids a and b before, a and c after, leaves b. A pattern without
	 * a multisample is not touched.
	 */
	public final synchronized void releaseSlot(SampleInSlot slotData) {
		if (slotData != null) {
			if (slotData.getSample() != null) {
				cacheSlot(slotData);
			} else if (slotData.getPattern() != null && slotData.getMultiSample() != null) {
				// Collect the note keys held before re-caching
				List<String> newKeys = new ArrayList<String>();
				List noteIds = new ArrayList(slotData.getPattern().getPatternNotes());
				Iterator iter = noteIds.iterator();
				while (iter.hasNext()) {
					PatternNote pn = (PatternNote) iter.next();
					if (pn.uniqueId != null) newKeys.add(pn.uniqueId);
				}

				cacheSlot(slotData);

				// Keep only the keys the notes no longer use
				iter = noteIds.iterator();
				while (iter.hasNext()) {
					PatternNote pn = (PatternNote) iter.next();
					if (pn.uniqueId != null) newKeys.remove(pn.uniqueId);
				}

				// Detach this slot from the stale entries and remove entries no slot uses any more
				Iterator keyIter = newKeys.iterator();
				// Each stale entry loses this slot's id and is removed only when no slot lists it
				// any more, so entries shared with other slots survive.
				while (keyIter.hasNext()) {
					String key = (String) keyIter.next();
					CachedSlotSample css = (CachedSlotSample) patternCache.get(key);
					if (css != null) {
						css.slotIds.remove(slotData.getId());
						if (css.slotIds.size() == 0) {
							patternCache.remove(key);
						}
					}
				}

				return;
			}
		}
	}

	/**
	 * Without a pattern, the slot's render is removed and the statistics recounted. With a
	 * multi-sampled pattern, this slot is detached from every entry of that multisample, not only
	 * from its own notes' entries, and entries left with no slot are removed. Patterns without a
	 * multisample leave the cache unchanged.
	 */
	public final void clearSlotData(SampleInSlot slotData) {
        String msg = "clearing PCM Data for sis: " + slotData.getName();

        if (slotData.getPattern() == null) {
            sampleCache.remove(slotData.getId());
            recountCache();
		} else {
		    // Check for shared entries before clearing this slot
		    msg = "Clearing Pattern, noteMap size before: " + patternCache.size();
		    if (slotData.getMultiSample() != null) {
		        List keysToCheck = new ArrayList();
		        String prefix = slotData.getMultiSample().getId() + ";";
		        Set keys = patternCache.keySet();
		        Iterator iter1 = keys.iterator();
		        while (iter1.hasNext()) {
		            String key = (String) iter1.next();
		            if (key.startsWith(prefix)) keysToCheck.add(key);
		        }
		        Iterator iter2 = keysToCheck.iterator();
		        while (iter2.hasNext()) {
		            String key = (String) iter2.next();
		            CachedSlotSample css = (CachedSlotSample) patternCache.get(key);
		            if (css != null) {
		                // Cleanup this slot from the entry's slot-ID list
		                css.slotIds.remove(slotData.getId());
		                if (css.slotIds.size() == 0) {
		                    // No other slot uses this entry — safe to remove.
		                    patternCache.remove(key);
		                }
		            }
		        }

		        List noteIds = new ArrayList(slotData.getPattern().getPatternNotes());
		        Iterator iter = noteIds.iterator();
		        while (iter.hasNext()) {

		             PatternNote pn = (PatternNote) iter.next();
		             // With sampleNote null, storeNoteData returns at once, so PCM that arrives
		             // later for these notes is not stored.
		             pn.sampleNote = null;
		        }
		        msg = "Clearing Pattern, noteMap size after: " + patternCache.size();
		        recountCache();
		    }

		}
	}

	/**
	 * Returns without storing when the note has no sampleNote, no uniqueId or no cache entry. The
	 * loop bounds are read from, and written back to, the note's queueIndex, repeatCount and
	 * bufferIndex.
	 */
	public final void storeNoteData(PatternNote note, short[] pcm) {
		// Applies the loop crossfade where needed, resamples the PCM to the playback rate
		// and stores it with its loop bounds in the note's cache entry.
		if (note.sampleNote == null) return;
		if (note.uniqueId == null) return;
		CachedSlotSample cacheItem = (CachedSlotSample) patternCache.get(note.uniqueId);
		if (cacheItem == null) return;
        int loopStart;
	    int loopEnd;
	    int loopLength;
	    short[] resampled;
		if (note.getPattern().getType() == 2 && note.sampleNote.isSampleLooped()) {
		    resampled = SampleUtils.applyLoopCrossfade(note, note.sampleNote, pcm);
		    // Take the loop bounds from the note
		    loopStart  = note.queueIndex;
		    loopEnd    = note.repeatCount;
		    loopLength = note.bufferIndex;
		} else {
			// Non-loop: loop bounds are always 0
		    loopStart = loopEnd = loopLength = 0;
			resampled = pcm;
		}
		
		// The length before resampling decides below whether the loop bounds must be scaled.
		int currentLenPcm = resampled.length;

		// Resample to the playback rate
		resampled = SampleUtils.resampleWithPitch(
		    note.sampleNote.getSample(),
		    resampled,
		    AppSession.getInstance().playbackRate,
		    0F, 120
		);

		// Scales the bounds only when resampling changed the length and a loop starts after index
		// 0. A shrink to under 1/1.9 of the old length halves them, otherwise they are doubled.
		// Example: 88200 to 44100 shorts turns loopStart 1000, loopEnd 5001 and loopLength 4000
		// into 500, 2499 and 2000.
		if ((currentLenPcm != resampled.length) && loopStart != 0) {
		    if (currentLenPcm > resampled.length * 1.9) {
		        // shorten
		        loopStart = loopStart / 2;
		        loopEnd = loopEnd / 2 - 1;
		        loopLength = loopLength / 2;
                // For two-channel samples, loopStart and loopLength are rounded down to even and
                // loopEnd to odd. Example: loopEnd 4003 halves to 2000, which becomes 1999.
                if (note.sampleNote.getSample().getNumChannels() == 2) {
                    if (loopStart % 2 != 0) {
                        loopStart--;
                    }
                    if (loopEnd % 2 == 0) {
                        loopEnd--;
                    }
                    if (loopLength % 2 != 0) {
                        loopLength--;
                    }
                }
		    } else {
                // enlarge
		        loopStart = loopStart * 2;
		        // Doubling keeps loopEnd on the last short: 2499 becomes 4999.
		        loopEnd = loopEnd * 2 + 1;
		        loopLength = loopLength * 2;
		    }
		}
		
		// The same bounds go into the entry and back onto the note, so both agree for the next
		// call.
		cacheItem.loopStart = loopStart;
		cacheItem.loopEnd = loopEnd;
		cacheItem.loopLength = loopLength;
		
		note.queueIndex  = cacheItem.loopStart;
		note.repeatCount = cacheItem.loopEnd;
		note.bufferIndex = cacheItem.loopLength;
		cacheItem.pcmData = resampled;
		INSTANCE.recountCache();
	}
	
    /**
     * Runs in place in the order bit crusher, distortion, EQ. The crusher truncates to a multiple
     * of 2^(16-bits) and blends it by mix. Example: 8 bits gives dividend 256, sample 1000 becomes
     * 768, and at mix 0.5 the result is 884.
     */
    public final void applyEffects(SampleInSlot slotData, boolean softwareMode, short[] pcmBuffer) {
        short dividend;
        if (slotData.isBitCrusherEnabled() && slotData.getBitCrusherMix() > 0 && slotData.getBitCrusherBits() < 16) {
            int bits = slotData.getBitCrusherBits();
            dividend = (short) (int) Math.pow(2, (16 - bits));
            float mixFactor = slotData.getBitCrusherMix();
            float origFactor = 1F - mixFactor;
            String msg = "crushing " + bits + " bits, dividend=" + (int) dividend + ", mixFactor=" + mixFactor;
            for (int i = 0; i < pcmBuffer.length; i++) {
                short oldVal = pcmBuffer[i];
                short newVal = (short) ((short) (oldVal / dividend) * dividend);
                pcmBuffer[i] = (short) (newVal * mixFactor + oldVal * origFactor);
            } 
        }
        applyDistortion(slotData, pcmBuffer);
        applyEqualizer(slotData, softwareMode, pcmBuffer);
        return;
    }

    // Scratch buffers and filter state reused across slots to avoid per-note allocation.
    private short[] eqBuffer        = new short[1024];
    /**
     * Receives the filter output for one block; blocks are never longer than eqBuffer.
     */
    private short[] eqOutputBuffer  = new short[1024];
    /**
     * Filter memory passed to SampleUtils; it is never reset, so it carries over between blocks,
     * calls and slots, and both bands share it.
     */
    private short[] eqStateLow      = new short[2];
    private short[] eqStateHigh     = new short[2];
    private short[] scratchBuffer   = new short[1024];

    /**
     * Applies the high and low band EQ, block by block in the size of the scratch buffer.
     * @param slotData
     * @param softwareMode
     * @param pcmBuffer
     */
    private void applyEqualizer(SampleInSlot slotData, boolean softwareMode, short[] pcmBuffer) {
        // The high cutoff is 16000 minus the fourth root of the setting times 16000, e.g. 0.0625
        // gives 8000 Hz, capped just below half the playback rate. The coefficient is
        // exp(-2*pi*fc/rate), about 0.32 for 8000 Hz at 44100.
        if (slotData.isEqEnabled()) {
            float mixHigh;
            float mixLow;
            if ((slotData.getEqHighBandFreq() > 0) && (slotData.getEqHighBandVolume() != 0)) {
                float freqHigh = 16000;
                freqHigh -= (float) (Math.sqrt(Math.sqrt(slotData.getEqHighBandFreq())) * 16000);
                if (freqHigh > AppSession.getInstance().playbackRate / 2) {
                    freqHigh = AppSession.getInstance().playbackRate / 2 -1;
                }
                float aHigh = (float) Math.exp(freqHigh / AppSession.getInstance().playbackRate * -6.283185307179586);

                int length = pcmBuffer.length;
                for (int idx = 0; idx < length; idx += eqBuffer.length) {
                    int blockSize = Math.min(eqBuffer.length, length - idx);
                    System.arraycopy(pcmBuffer, idx, eqBuffer, 0, blockSize);
                    // The tail block is zero-padded so the filter always sees a full buffer; only
                    // blockSize samples are written back.
                    if (blockSize < eqBuffer.length) {
                        for (int k = blockSize; k < eqBuffer.length; k++) {
                            eqBuffer[k] = 0;
                        }
                    }

                    // A negative volume blends the one-pole output with the dry signal. Example:
                    // -0.25 gives 25% filtered and 75% dry, which stays in range for volumes from
                    // -1 to 0.
                    if (slotData.getEqHighBandVolume() < 0) {
                        SampleUtils.applyStereoOnePole(softwareMode, aHigh, eqBuffer, eqOutputBuffer, eqStateHigh);
                        mixHigh = -slotData.getEqHighBandVolume();
                        mixLow = 1 - mixHigh;
                        for (int i = 0; i < blockSize; i++) {
                            pcmBuffer[idx + i] = (short) (eqOutputBuffer[i] * mixHigh + pcmBuffer[idx + i] * mixLow);
                        }
                    } else {
                        SampleUtils.applyStereoFilterOrder2(softwareMode, aHigh, eqBuffer, eqOutputBuffer, eqStateLow, eqStateHigh);
                        mixHigh = slotData.getEqHighBandVolume();
                        for (int i = 0; i < blockSize; i++) {
                            // A positive volume adds the scaled second-order output to the dry
                            // signal, so the sum is clamped to the 16-bit range, because a plain
                            // cast would wrap.
                            int newVal = (int) (eqOutputBuffer[i] * mixHigh + pcmBuffer[idx + i]);
                            if (newVal > 32767) {
                                newVal = 32767;
                            } else if (newVal < -32768) {
                                newVal = -32768;
                            }
                            pcmBuffer[idx + i] = (short) newVal;
                        }
                    }
                }
            }
            
            if ((slotData.getEqLowBandFreq() > 0) && (slotData.getEqLowBandVolume() != 0)) {

                float freqLow = 16000;

                // The low cutoff is 16000 times the fourth power of the setting, e.g. 0.5 gives
                // 1000 Hz, under the same cap as the high band.
                freqLow *= Math.pow(slotData.getEqLowBandFreq(), 4);
                if (freqLow > AppSession.getInstance().playbackRate / 2) {
                    freqLow = AppSession.getInstance().playbackRate / 2 -1;
                }
                float aLow = (float) Math.exp(freqLow / AppSession.getInstance().playbackRate * -6.283185307179586);
                // Loop through the data in blocks of the scratch buffer size
                int length = pcmBuffer.length;
                for (int idx = 0; idx < length; idx += eqBuffer.length) {
                    int blockSize = Math.min(eqBuffer.length, length - idx);
                    System.arraycopy(pcmBuffer, idx, eqBuffer, 0, blockSize);
                    if (blockSize < eqBuffer.length) {
                        for (int k = blockSize; k < eqBuffer.length; k++) {
                            eqBuffer[k] = 0;
                        }
                    }
                    
                    // Positive low volume adds the one-pole output as a boost with clamping;
                    // negative volume blends the second-order output with the dry signal.
                    if (slotData.getEqLowBandVolume() > 0) {
                        SampleUtils.applyStereoOnePole(softwareMode, aLow, eqBuffer, eqOutputBuffer, eqStateHigh);
                        mixHigh = slotData.getEqLowBandVolume();
                        for (int i = 0; i < blockSize; i++) {
                            int newVal = (int) (eqOutputBuffer[i] * mixHigh + pcmBuffer[idx + i]);
                            if (newVal > 32767) {
                                newVal = 32767;
                            } else if (newVal < -32768) {
                                newVal = -32768;
                            }
                            pcmBuffer[idx + i] = (short) newVal;
                        }
                    } else {
                        SampleUtils.applyStereoFilterOrder2(softwareMode, aLow, eqBuffer, eqOutputBuffer, eqStateLow, eqStateHigh);
                        mixLow = -slotData.getEqLowBandVolume();
                        mixHigh = 1 - mixLow;
                        for (int i = 0; i < blockSize; i++) {
                            pcmBuffer[idx + i] = (short) (eqOutputBuffer[i] * mixLow + pcmBuffer[idx + i] *mixHigh);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Finds the peak (at least 1000) and sets the clip level to full scale divided by (32767/peak
     * + gain*5). Samples above it are pulled toward it by mix, and the buffer is then raised
     * halfway back to the old peak. Example: peak 8000 and gain 0.2 give factor 5.096 and clip
     * 6429; at mix 1 the gain is 1.122.
     */
    private static void applyDistortion(SampleInSlot sis, short[] pcmBuffer) {
        if (sis.isDistorterEnabled()) {
            float mix = sis.getDistorterMix();
            if (mix != 0 && sis.getDistorterGain() != 0) {
                short maxAmplitude = 1000;
                float maxResultAmplitude;
                float distortionFactor;
                float amplifyFactor;
                for (int i = 0; i < pcmBuffer.length; i++) {
                    short value = (short) Math.abs(pcmBuffer[i]);
                    if (value > maxAmplitude) {
                        maxAmplitude = value;
                    }
                }
                
                // Get the factor how much the signal must be multiplied to distort
                float initialDistortionFactor = (float) (Short.MAX_VALUE / (float) maxAmplitude);
                String msg = "sis= " + sis.getName() + ", initialDistortionFactor=" + initialDistortionFactor;
                // now increase the factor by the distorter gain param
                distortionFactor = (float) (initialDistortionFactor + sis.getDistorterGain() * 5F);
                msg = "distortionFactor=" + distortionFactor + ", mix=" + mix;
                float origFactor = 1 - mix;

                // now brutally distort
                // i.e. if the original signal was multiplied, the higher peaks will be clipped
                // i.e. the percussion gets less percussive and the sound will come closer to a rectangle
                short maxDistortionValue = (short) (Short.MAX_VALUE / distortionFactor);
                short minDistortionValue = (short) (Short.MIN_VALUE / distortionFactor);
                for (int i = 0; i < pcmBuffer.length; i++) {
                    if (pcmBuffer[i] > maxDistortionValue) {
                        int newValue = (int) (pcmBuffer[i] * origFactor + maxDistortionValue * mix);
                        if (newValue > Short.MAX_VALUE || newValue < Short.MIN_VALUE) {
                            msg = "newValue MIX overflow: " + newValue;
                        }
                        pcmBuffer[i] = (short) newValue;
                    } else if (pcmBuffer[i] < minDistortionValue) {
                        int newValue = (int) (pcmBuffer[i] * origFactor + minDistortionValue * mix);
                        if (newValue > Short.MAX_VALUE || newValue < Short.MIN_VALUE) {
                            msg = "newValue MIX overflow: " + newValue;
                        }
                        pcmBuffer[i] = (short) newValue;
                    }
                }
                
                // now amplify the remaining signal to the max. amplitude
                maxResultAmplitude = (float) (maxAmplitude * origFactor + maxDistortionValue * mix);
                // (peak/newPeak - 1)*0.5 + 1 restores half of the level lost to clipping.
                amplifyFactor = (float) ((maxAmplitude / maxResultAmplitude - 1F) * 0.5F + 1F);
                msg = "finally amplifying, MaxResultAmplitude=" + maxResultAmplitude + ", amplifyFactor=" + amplifyFactor;

                for (int i = 0; i < pcmBuffer.length; i++) {
                    int newValue = (int) (pcmBuffer[i] * amplifyFactor);
                    if (newValue > Short.MAX_VALUE || newValue < Short.MIN_VALUE) {
                        msg = "newValue overflow: " + newValue;
                    }
                    pcmBuffer[i] = (short) newValue;
                }
            }
        }
    }

	public final void setListener(ResultHandler aListener) {
		listener = aListener;
	}

	// Sends the cache statistics to the listener once after a part was cached.
	static void publishStatus(SampleCache cache) {
		if (cache.listener != null && cache.statusPending) {
			LoopSettings status = new LoopSettings();
			status.barCount = cache.cachedBytes;
			status.endBar = cache.cachedPatternCount;
			status.beatCount = cache.cachedSampleCount;
			status.repeatCount = cache.totalPatternEntries;
			status.startBeat = cache.totalSampleEntries;
			status.offset = 1;
			status.channelCount = 1;
			cache.listener.postResult(status);
			cache.statusPending = false;
		}
	}
}
