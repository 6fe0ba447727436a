/*
 * Registers every named relation between business-object classes when the class loads. Each name
 * maps to a RelationInfo holding the source class, the target class and the two name segments
 * split from the name. getRelation looks a relation up by name, and getRelationNames returns the
 * list of names.
 */
package de.norrelia.ufxloops.persistence;

import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.Fx;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.bo.Song;
import de.norrelia.ufxloops.bo.VariantInSong;

import java.util.HashMap;
import java.util.Map;

public final class RelationRegistry {
	
	/**
	 * Filled once by the static block when the class loads.
	 */
	static Map relationsByName;
	
	/**
	 * Holds the same 21 names, in the same order, that the static block registers, so a new
	 * relation has to be added both here and there.
	 */
	private static final String[] relationNames = {
		
		"R_project_part",
		"R_part_rack",
		"R_rack_slot",
		"R_slot_sampleInSlot",
		"R_sampleInSlot_sample",
		"R_sampleInSlot_multiSample",
		"R_sampleInSlot_pattern",
		"R_sampleNote_sample",
		"R_multiSample_sampleNote",
		"R_multiSample_pattern",
		"R_pattern_patternNote",
		"R_project_song",
		"R_song_variantInSong",
		"R_variant_variantInSong",
		"R_part_partVariant",
		"R_project_sample",
		"R_sample_recording",
		"R_sample_category",
		"R_fx_fxSetting",
		"R_sampleInSlot_AutomationCurve",
		"R_part_fxSetting"
	};
	
	static {
		
		relationsByName = new HashMap();
		
		// Splitting on underscores gives three parts. Example: R_project_part yields R, project
		// and part, so a[1] is the source segment and a[2] the target segment.
		String[] a = "R_project_part".split("_");
		
		relationsByName.put(
				"R_project_part",
				new RelationInfo(Project.class, Part.class, a[1], a[2]));
		
		a = "R_part_rack".split("_");
		
		relationsByName.put(
				"R_part_rack", 
				new RelationInfo(Part.class, Rack.class, a[1], a[2]));		
		
		a = "R_rack_slot".split("_");
		
		relationsByName.put(
				"R_rack_slot", 
				new RelationInfo(Rack.class, Slot.class, a[1], a[2]));
		
		a = "R_slot_sampleInSlot".split("_");
		// Each registration reads its segments from the string just split, so the map key and the
		// split string must match.
		relationsByName.put("R_slot_sampleInSlot", new RelationInfo(Slot.class, SampleInSlot.class, a[1], a[2]));
		
		a = "R_sampleInSlot_sample".split("_");
		relationsByName.put("R_sampleInSlot_sample", new RelationInfo(SampleInSlot.class, Sample.class, a[1], a[2]));

		a = "R_sampleInSlot_multiSample".split("_");
		relationsByName.put("R_sampleInSlot_multiSample", new RelationInfo(SampleInSlot.class, MultiSample.class, a[1], a[2]));
		
		a = "R_sampleInSlot_pattern".split("_");
		relationsByName.put("R_sampleInSlot_pattern", new RelationInfo(SampleInSlot.class, Pattern.class, a[1], a[2]));
		
		a = "R_sampleNote_sample".split("_");
		relationsByName.put("R_sampleNote_sample", new RelationInfo(SampleNote.class, Sample.class, a[1], a[2]));
		
		a = "R_multiSample_sampleNote".split("_");
		relationsByName.put("R_multiSample_sampleNote", new RelationInfo(MultiSample.class, SampleNote.class, a[1], a[2]));
		
		a = "R_multiSample_pattern".split("_");
		relationsByName.put("R_multiSample_pattern", new RelationInfo(MultiSample.class, Pattern.class, a[1], a[2]));
		
		a = "R_pattern_patternNote".split("_");
		relationsByName.put("R_pattern_patternNote", new RelationInfo(Pattern.class, PatternNote.class, a[1], a[2]));
		
		a = "R_project_song".split("_");
		
		relationsByName.put(
				"R_project_song", 
				new RelationInfo(Project.class, Song.class, a[1], a[2]));
		
		a = "R_song_variantInSong".split("_");
		
		relationsByName.put(
				"R_song_variantInSong", 
				new RelationInfo(Song.class, VariantInSong.class, a[1], a[2]));
		
		// Here a[1] is variant even though the source class is PartVariant, so segments do not
		// always match class names.
		a = "R_variant_variantInSong".split("_");
		
		// This is the second relation ending at VariantInSong; the first comes from Song.
		relationsByName.put(
				"R_variant_variantInSong", 
				new RelationInfo(PartVariant.class, VariantInSong.class, a[1], a[2]));		

		a = "R_part_partVariant".split("_");
		
		relationsByName.put(
				"R_part_partVariant", 
				new RelationInfo(Part.class, PartVariant.class, a[1], a[2]));
		
		a = "R_project_sample".split("_");
		
		relationsByName.put(
				"R_project_sample", 
				new RelationInfo(Project.class, Sample.class, a[1], a[2]));
		
		a = "R_sample_recording".split("_");
		relationsByName.put("R_sample_recording", new RelationInfo(Sample.class, Recording.class, a[1], a[2]));
		
		a = "R_sample_category".split("_");
		relationsByName.put("R_sample_category", new RelationInfo(Sample.class, Category.class, a[1], a[2]));
		
		a = "R_fx_fxSetting".split("_");
		relationsByName.put("R_fx_fxSetting", new RelationInfo(Fx.class, FxSetting.class, a[1], a[2]));
		
		// Splitting gives a[2] as AutomationCurve with a capital letter, unlike the lowercase
		// segments of the other relations.
		a = "R_sampleInSlot_AutomationCurve".split("_");
		relationsByName.put("R_sampleInSlot_AutomationCurve", new RelationInfo(SampleInSlot.class, AutomationCurve.class, a[1], a[2]));
		
		a = "R_part_fxSetting".split("_");
		relationsByName.put("R_part_fxSetting", new RelationInfo(Part.class, FxSetting.class, a[1], a[2]));
	}
	
	/**
	 * Returns null for a name that is not registered.
	 */
	public final static RelationInfo getRelation(String name) {
		
		return (RelationInfo) relationsByName.get(name); 
	}
	
	/**
	 * Returns the registry's own array, not a copy, so a change made by one caller is seen by
	 * every later caller.
	 */
	public final static String[] getRelationNames() {
		
		return relationNames;
	}
}
