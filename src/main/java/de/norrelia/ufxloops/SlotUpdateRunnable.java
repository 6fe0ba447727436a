/*
 * Runnable that stores the slot given at construction in SampleCache.INSTANCE through cacheSlot,
 * so later changes to the activity's sampleInSlot field do not change which slot it caches.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.core.SampleCache;

final class SlotUpdateRunnable implements Runnable {
        final SampleInSlotEditActivity activity;
        private final SampleInSlot slot;
        
        SlotUpdateRunnable(final SampleInSlotEditActivity activity, SampleInSlot slot) {
            this.activity = activity;
            this.slot = slot;
        }

        @Override
        public final void run() {
        	SampleCache.INSTANCE.cacheSlot(slot);
        }
    }
