/*
 * Tracks the stream variants together with a current and a previous segment snapshot. It decides
 * when playback has moved to another variant and from which media sequence number a switch
 * applies. Each advance call shifts the current snapshot to previous, and the switch-index methods
 * compare the two, treating a snapshot with startIndex 0 as absent. A segment belongs to a variant
 * when the variant path contains its playlistId; when several variants match, the last one wins.
 */
package com.welvelia.android.hls.playlist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class VariantTracker {
	
	private static Logger LOG = LoggerFactory.getLogger(VariantTracker.class);
	
	private Collection<StreamVariant> variants;
	private SegmentInfo previousSegment = null;
	private SegmentInfo currentSegment = null;
	/**
	 * Set only by selectByPath; it stays -1 until a known path is selected.
	 */
	private int selectedIndex = -1;
	
	
	public VariantTracker() {
		variants = new ArrayList<StreamVariant>();
	}


	public boolean hasPreviousSegment() {
		return (previousSegment != null && previousSegment.startIndex != 0);
	}
	
	public void advance(SegmentInfo newSegment){
		previousSegment = currentSegment;
		currentSegment = newSegment;
	}
	
	/**
	 * Dereferences currentSegment unchecked, so call it only after advance. Only mediaSequence and
	 * targetDuration are copied; the indices and playlistId stay as they were.
	 */
	public void updateSegmentInfo(SegmentInfo segmentInfo) {
		if(segmentInfo != null) {
			currentSegment.mediaSequence = segmentInfo.mediaSequence;
			currentSegment.targetDuration = segmentInfo.targetDuration;
		}
	}
	
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void selectByPath(String path) {
		int index = indexOfPath(path);
		if(index != -1) {
			selectedIndex = index;
		}
	}
	
	/**
	 * Compares against the previous snapshot, not the current one. Returns false whenever the new
	 * segment matches no variant, and true when it matches and the previous snapshot is missing,
	 * unmatched or in another variant.
	 */
	public boolean shouldSwitch(SegmentInfo newSegment) {
		
		boolean result = false;

		int variantIndex = indexOfVariantContaining(newSegment);
		
		if(variantIndex != -1) {
			if(previousSegment == null) {
				result = true;
			} else {
				int previousVariantIndex = indexOfVariantContaining(previousSegment);
				if(previousVariantIndex == -1) {
					result = true;
				} else if(variantIndex != previousVariantIndex) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public int indexOfPath(String path) {
		
		int index = 0;
		int foundIndex = -1;
		
		for(StreamVariant variant : variants) {
			if(variant.path.equals(path)) {
				foundIndex = index;
			}
			index++;
		}
		
		return foundIndex;
	}

	private int indexOfVariantContaining(SegmentInfo segment) {
		
		int index = 0;
		int foundIndex = -1;
		
		for(StreamVariant variant : variants) {
			if(variant.path.contains(segment.playlistId)) {
				foundIndex = index;
			}
			index++;
		}
		
		return foundIndex;
	}

	
	public int getCurrentBandwidth() {
		int result = 0;
		
		if(currentSegment != null) {
			result = bandwidthFor(currentSegment);
		}
		
		return result;
	}
	
	private int bandwidthFor(SegmentInfo segment) {
		int result = 0;
		for(StreamVariant variant : variants) {
			if(variant.path.contains(segment.playlistId)) {
				result = variant.bandwidth;
			}
		}
		
		return result;
	}

	
	public void setVariants(Collection<StreamVariant> variants) {
		// Keeps the caller's collection itself, so later changes to it show here. Passing null
		// makes getBandwidths return null.
		this.variants = variants;
	}
	
	
	private StreamVariant variantAt(int index) {
		Iterator<StreamVariant> it = variants.iterator();
		int i = 0;
		StreamVariant result = null;
		while(it.hasNext()) {
			StreamVariant variant = it.next();
			if(i == index) {
				result = variant;
				break;
			}
			i++;
		}
		
		return result;
	}
	
	public int[] getBandwidths() {
		int[] result;
		
		if(this.variants == null) {
			result = null;
		} else {
			ArrayList<Integer> values = new ArrayList<Integer>();
			
			for(StreamVariant variant : variants) {
				values.add(variant.bandwidth);
			}
			
			result = new int[values.size()];
			for(int i = 0; i < result.length; i++) {
				result[i] = values.get(i);
			}
		}
		return result;

	}
	
	
	/**
	 * Picks the variant with the highest bandwidth strictly below the variant at variantIndex,
	 * e.g. bandwidths 300000, 800000 and 1500000 with index 2 give 800000. Returns null for -1 or
	 * when nothing is lower. The index must lie within the collection, since variantAt returns
	 * null past its end.
	 */
	public StreamVariant selectVariantBelow(int variantIndex) {
		StreamVariant selected = null;
		
		if(variantIndex != -1) {
			StreamVariant measuredVariant = variantAt(variantIndex);
			
			for(StreamVariant variant : variants) {
				if(variant.bandwidth < measuredVariant.bandwidth && (selected == null || variant.bandwidth > selected.bandwidth)) {
					selected = variant;
				}
			}
		}
		
		return selected;
	}
	
	
	

	
	public String getCurrentDescription() {
		return currentSegment == null ? "" : currentSegment.describe();
	}
	
	/**
	 * Describes a missing previousSegment as empty.
	 */
	public String describePrevious(String msg) {

		String result;
		
		if(currentSegment == null) {
			result = "";
		} else {
			String current = currentSegment.describe();
			
			result = String.format("%s : PRE(%s) CUR(%s)", msg, previousSegment == null ? "" : previousSegment.describe(), current);
		}
		
		return result;
	}
	
	public String describeChange(String msg, SegmentInfo nextSegment) {
		
		String result;
		if(currentSegment == null) {
			result = "";
		} else {
			String next = nextSegment.describe();
			
			result = String.format("%s : CUR(%s) NEW(%s)", msg, currentSegment.describe(), next);
		}
		return result;
	}


	/**
	 * Returns -1 unless both snapshots exist. The nominal result is the previous mediaSequence
	 * plus the offset. futureSwitch replaces it with the first sequence after the previous window,
	 * e.g. sequence 10 with indices 10..13 gives 15. A result equal to the current mediaSequence
	 * becomes -1.
	 */
	public int computeSwitchIndex(boolean futureSwitch) {
		
		int result = -1;

		if(!hasCurrentSegment()) {
			// no current segment: no switch index
		} else if(!hasPreviousSegment()) {
			// no previous segment: no switch index
		} else {
			
			result = previousMediaSequence() + computeSegmentOffset(hasPlaylistChanged());
			
			if(futureSwitch) {
				result = previousMediaSequence() + previousSegmentCount() + 1;
			}
			
			if(result == currentMediaSequence()) result = -1;
		}

		return result;
	}
	
	
	private boolean hasPlaylistChanged() {
		return  hasPreviousSegment() && 
				currentSegment.playlistId.compareTo(previousSegment.playlistId) != 0;
	}

	
	private boolean hasCurrentSegment() {
		return (currentSegment != null && currentSegment.startIndex != 0);
	}
	
	private int previousSegmentCount() {
		int result = 0;
		if(previousSegment != null && previousSegment.startIndex != 0) {
			result = previousSegment.endIndex - previousSegment.startIndex + 1;
		}
		return result;
	}
	
	private int previousMediaSequence() {
		int result = -1;
		if(hasPreviousSegment()) {
			result = previousSegment.mediaSequence;
		} 
		return result;
	}
	
	private int currentMediaSequence() {
		int result = -1;
		if(hasCurrentSegment()) {
			result = currentSegment.mediaSequence;
		}
		return result;
	}
	

	private int computeSegmentOffset(boolean newPlaylist) {
		int result = 1;

		if(hasPreviousSegment()) {
			boolean decalage = previousSegment.mediaSequence != previousSegment.startIndex;
			int previousPlaylistSize = previousSegmentCount();
			
			boolean overlapping = isOverlapping();
			
			if(!newPlaylist) {
				/*****************************************************************
				 * Nominal case
				 *****************************************************************/
				if(decalage) {
				
					// On overlap, the offset is how far the current window starts past the
					// previous one, e.g. previous 10..13 and current start 12 give 2, so the
					// switch index is 12.
					if(overlapping) {
						result = currentSegment.startIndex - previousSegment.startIndex;
					} else {
						// Without overlap, the offset skips the whole previous window plus one,
						// e.g. 4 segments give 5.
						result = previousPlaylistSize + 1; 
					}
					
				} else {
					if(overlapping) {
						result = currentSegment.startIndex - previousSegment.startIndex;
					} else {
						result = previousPlaylistSize + 1; 
					}
				}
			} else {
				
				/*****************************************************************
				 * Switch of playlist case
				 *****************************************************************/

				long durationDelta = (currentSegment.mediaSequenceTs - previousSegment.mediaSequenceTs) / 1000;
				// The mediaSequenceTs difference is divided by 1000 (truncating), then the
				// previous targetDuration is subtracted; e.g. timestamps 8000 apart with target 10
				// give -2.
				durationDelta -= previousSegment.targetDuration;
				
				long missingSegments = 3 + durationDelta;

				// A delta of -2 gives 3 + -2 = 1, which is non-negative, so the offset is 1; a
				// delta of -8 gives -5 and an offset of 0.
				if(missingSegments >= 0) {
					result = 1;
				} else {
					result = 0;
				}
			}
		}
		return result;
	}

	private boolean isOverlapping() {
		boolean result = false;
		if(previousSegment != null) {
			int previousSize = previousSegmentCount();
			// The current start must lie in [previous start, previous start + size). A previous
			// window of size 0 never overlaps.
			if(previousSegment.startIndex <= currentSegment.startIndex && currentSegment.startIndex - previousSegment.startIndex < previousSize){
				result = true;
			}
		}
		
		return result;
	}

}
