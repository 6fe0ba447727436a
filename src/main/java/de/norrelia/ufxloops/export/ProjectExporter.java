/*
 * Exports projects, template patterns, samples and multi samples from the database as
 * semicolon-separated flat text files, zips them together with their audio, and imports such
 * archives back. Export walks each object graph through its load and resolve calls and writes one
 * file per entity type with writeColumnHeader and writeRow. Child rows start with a REF column
 * holding the unique id of the related object. Import reads those files back in
 * parent-before-child order with DataFileReader and readRecord, rebuilds links by matching REF and
 * unique-id columns against objects read earlier, and queues everything in a UnitOfWork that is
 * saved at the end. The remaining static helpers copy, move, delete and checksum files, build
 * storage paths and write attribution text for rendered tracks.
 */
package de.norrelia.ufxloops.export;

import adamb.vorbis.CommentField;
import adamb.vorbis.VorbisCommentHeader;
import adamb.vorbis.VorbisIO;

import android.content.Context;
import android.os.Environment;

import de.norrelia.ufxloops.CommunityService;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.BOBase;
import de.norrelia.ufxloops.bo.Category;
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
import de.norrelia.ufxloops.bo.SlotActionAssoc;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.AudioFileInfo;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.persistence.BeanReflector;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Only static members are declared; the two DateFormat fields below are shared by every call that
 * writes dates or zip names.
 */
public final class ProjectExporter {

	/**
	 * Renders Date-valued properties in writeRow as two-digit day and month, four-digit year and a
	 * 24-hour time with seconds, separated by dots, a space and colons.
	 */
	public static DateFormat					displayDateFormat 	= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * Builds the suffix of non-upload project zip names in exportProject: fourteen digits from
	 * year down to second with no separators, so the zips of one project sort in the order they
	 * were created.
	 */
	public static DateFormat					timestampFormat 	= new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	

	/**
	 * Writes every pattern stored with template=1 to patterns.txt and their notes to
	 * patternnotes.txt in a fresh export/patterns folder, zips that folder to patterns.zip beside
	 * it and removes the folder. Any exception yields false, and the folder can then remain.
	 * Pattern rows carry no REF column, while each note row starts with its pattern's unique id,
	 * which importPatterns matches when it reads the archive back.
	 */
	public static boolean exportPatterns(DatabaseHelper dbHelper) {
		File baseDir = new File(SampleUtils.getExportDir() + "/uFXloops/export/patterns");
		// A folder left by an earlier run is removed first so no stale file ends up in the new
		// zip.
		if(baseDir.exists()) {
			deleteRecursively(baseDir);
		}
		// mkdir creates only the last level; when the uFXloops/export parents are absent it fails,
		// the FileWriter below throws and the method returns false.
		baseDir.mkdir();
		try {
			PrintWriter writer;
			File exportFile = new File(baseDir, "patterns.txt");
			FileWriter fileWriter = new FileWriter(exportFile);
			writer = new PrintWriter(fileWriter);
			List<String> columns = BeanReflector.getPropertyNames(Pattern.class);
			writeColumnHeader(writer, columns, false);
			List<Pattern> patterns = dbHelper.query(Pattern.class, "template=1");
			for(Pattern pattern: patterns) {
				// Both relations are loaded in this first pass; the second loop below reuses
				// getPatternNotes without reloading, so this loop must run first.
				pattern.loadDefaultMultiSample(dbHelper);
				pattern.loadPatternNotes(dbHelper);
				writeRow(writer, columns, null, pattern, Pattern.class);
			}
			writer.close();
			fileWriter.close();
			exportFile = new File(baseDir, "patternnotes.txt");
			fileWriter = new FileWriter(exportFile);
			writer = new PrintWriter(fileWriter);
			columns = BeanReflector.getPropertyNames(PatternNote.class);
			// The true flag adds the REF column, which writeRows fills with each pattern's unique
			// id.
			writeColumnHeader(writer, columns, true);
			for(Pattern pattern: patterns) {
				writeRows(writer, columns, pattern.getUniqueId(), pattern.getPatternNotes(), PatternNote.class);
			}
			writer.close();
			fileWriter.close();
			List<File> filesToZip = new ArrayList<File>();
			filesToZip.add(baseDir);
			// The archive is written next to the staging folder as uFXloops/export/patterns.zip,
			// so deleting the folder afterwards keeps it.
			ZipUtil.zipFiles(new File(baseDir.getParentFile(), "patterns.zip"), filesToZip, false);
			deleteRecursively(baseDir);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Exports the given project into a directory below uFXloops/export/projects
	 * (uFXloops/upload/projects for uploads) and zips that directory.
	 * Existing files in the export directory are deleted first.
	 */
	public static boolean exportProject(Context context, Project project, int exportMode, long lastExport, DatabaseHelper dbHelper,
			boolean uploadExport) {

		// Upload exports are staged in a folder named after the project's unique id, others in one
		// named after the project name. Null means external storage is not writable or a folder
		// could not be created, and the method then returns false without touching anything.
		File baseDir = projectExportDir(project, uploadExport);
		// An upload always runs as mode 3: no multi sample ogg is copied, the category and
		// recording loops below stop at once, and the end of the method records the upload instead
		// of lastExportAt.
		if(uploadExport) {
			exportMode = 3;
		}
		// Collects the Sample objects written to samplesamples.txt and samplenotessamples.txt. The
		// category and recording passes near the end iterate it, so a sample instance referenced
		// from several slots is handled once there. Samples listed only in projectsamples.txt are
		// not added.
		Set<Sample> alreadyOnDisk = new HashSet<Sample>();
		if(baseDir != null) {
			// first, delete any already exported files for this project
			File[] files = baseDir.listFiles();
			// Only entries directly inside the folder are removed; File.delete does not remove a
			// non-empty subfolder.
			for(File file: files) {
				file.delete();
			}
			try {
				// The project's own sound file is stored as <uniqueId>.ogg, the name importProject
				// looks for, and an existing copy is overwritten.
				if(project.getSoundFile() != null && project.getSoundFile().trim().length() > 0) {
					File file = new File(project.getSoundFile());
					if(file.exists() && file.canRead()) {
						File outFile = new File(baseDir, project.getUniqueId() + ".ogg");
						copyFile(file, outFile, true);
					}
				}
				PrintWriter writer;
				FileWriter fileWriter = null;
				List<String> columns;

				File exportFile;
				// A normal export names the project file after the project, matching the <extract
				// folder>.txt name importProject reads when isPack is false. An upload uses
				// project.txt, the name read for packs.
				if(!uploadExport) {
					exportFile = new File(baseDir, project.getName() + ".txt");
				} else {
					exportFile = new File(baseDir, "project.txt");
				}
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				writer.println("#");
				writer.println("# Project: " + project.getName());
				writer.println("#");
				columns = BeanReflector.getPropertyNames(Project.class);
				writeColumnHeader(writer, columns, false);
				writeRow(writer, columns, null, project, Project.class);
				writer.close();
				fileWriter.close();
				// The sections below depend on each other's loading. Parts are read here, part
				// variants and racks are loaded in their own sections and reused by the slot and
				// slot action sections, and the slots and samples in slot resolved later are
				// reused by every following section. Reordering the sections would have later
				// loops read relations that were never loaded.
				project.readParts(dbHelper);
				exportFile = new File(baseDir, "parts.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Part.class);
				writeColumnHeader(writer, columns, false);
				// Parts carry no REF column; on import every part is attached to the single
				// project read first.
				writeRows(writer, columns, null, project.getPartsAsList(), Part.class);
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "partVariants.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(PartVariant.class);
				// From here on the REF column holds the unique id of the related object, e.g. each
				// part variant row begins with its part's unique id, which importProject compares
				// with the parts it read earlier.
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					part.loadPartVariants(dbHelper);
					writeRows(writer, columns, part.getUniqueId(), part.getPartVariantsAsList(), PartVariant.class);
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "racks.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Rack.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					part.loadRacks(dbHelper);
					writeRows(writer, columns, part.getUniqueId(), part.getRacksAsList(), Rack.class);
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "partfx.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(FxSetting.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					part.loadFxSettings(dbHelper);
					writeRows(writer, columns, part.getUniqueId(), part.getFxSettings(), FxSetting.class);
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "slots.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Slot.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						rack.readSlots(dbHelper);
						// Slot rows reference their rack, not their part.
						writeRows(writer, columns, rack.getUniqueId(), rack.getSlotsAsList(), Slot.class);
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "slotactions.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(SlotActionAssoc.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(PartVariant partVariant : part.getPartVariantsAsList()) {
						partVariant.loadSlotActions(dbHelper);
						// REF holds the part variant id here, but importProject ignores it and
						// resolves the association from the partVariantUniqueId and slotUniqueId
						// columns instead.
						writeRows(writer, columns, partVariant.getUniqueId(), partVariant.getSlotActions(), SlotActionAssoc.class);
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "samplesinslot.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(SampleInSlot.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							// Each sample in slot is resolved once here; the sample, multi sample,
							// automation curve and pattern sections below read these resolved
							// values without reloading them.
							slot.resolveSamples(dbHelper);
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								sis.resolveSample(dbHelper);
								sis.resolveMultiSample(dbHelper);
								sis.resolvePattern(dbHelper);
								sis.resolveAutomationCurves(dbHelper);
							}
							// now write the sample in slot
							writeRows(writer, columns, slot.getUniqueId(), slot.getSamplesInSlot(), SampleInSlot.class);
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "samplesamples.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Sample.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								// A sample used by several slots is written once per use, each row
								// referencing a different sample in slot; the importer links every
								// row but creates the sample only once.
								if(sis.getSample() != null) {
									writeRow(writer, columns, sis.getUniqueId(), sis.getSample(), Sample.class);
									alreadyOnDisk.add(sis.getSample());
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "multisamples.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(MultiSample.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								if(sis.getMultiSample() != null) {
									MultiSample multiSample = sis.getMultiSample();
									// Rows are keyed by the sample in slot, so a multi sample
									// shared by two slots appears twice; importProject recognises
									// the second row by its unique id and only links it.
									writeRow(writer, columns, sis.getUniqueId(), sis.getMultiSample(), MultiSample.class);
									// ogg file
									if(exportMode == 0 && multiSample.getSoundFile() != null
											&& multiSample.getSoundFile().trim().length() > 0) {
										// Audio is only copied in mode 0. The target is named
										// after the multi sample's unique id and never
										// overwritten, so a multi sample used by two slots is
										// copied on its first use and skipped on the second.
										File file = new File(multiSample.getSoundFile());
										if(file.exists() && file.canRead()) {
											File outFile = new File(baseDir, multiSample.getUniqueId() + ".ogg");
											if(!outFile.exists()) {
												copyFile(file, outFile, false);
											}
										}
									}

								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "automationCurves.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(AutomationCurve.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								for(AutomationCurve automationCurve : sis.getAutomationCurves()) {
									// Type 1 curves are kept only while the sample in slot has
									// volume automation on, and type 2 curves only while balance
									// automation is on; curves of any other type are not exported.
									if((automationCurve.getType() == 1 && sis.isVolumeAutomated())
											|| (automationCurve.getType() == 2 && sis.isBalanceAutomated())) {
										writeRow(writer, columns, sis.getUniqueId(), automationCurve, AutomationCurve.class);
									}
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "patterns.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Pattern.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								if(sis.getPattern() != null) {
									// Each pattern's default multi sample is loaded before its row
									// is written.
									sis.getPattern().loadDefaultMultiSample(dbHelper);
									writeRow(writer, columns, sis.getUniqueId(), sis.getPattern(), Pattern.class);
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "patternnotes.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(PatternNote.class);
				writeColumnHeader(writer, columns, true);
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								if(sis.getPattern() != null) {
									// Notes are loaded per sample in slot and written with REF set
									// to the pattern's unique id, which the pattern note import
									// matches against the patterns read from patterns.txt.
									sis.getPattern().loadPatternNotes(dbHelper);
									writeRows(writer, columns, sis.getPattern().getUniqueId(), sis.getPattern().getPatternNotes(), PatternNote.class);
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "samplenotes.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(SampleNote.class);
				writeColumnHeader(writer, columns, true);
				// Keyed by database id so the notes of a multi sample shared by several slots are
				// written once: with slots A and B both holding the multi sample with id 7, A
				// writes its notes and B finds 7 in the map and writes nothing.
				Map<Object, MultiSample> multiSamples = new HashMap<Object, MultiSample>();
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								MultiSample multiSample = sis.getMultiSample();
								if(multiSample != null) {
									if(multiSamples.get(multiSample.getId()) == null) {
										multiSamples.put(multiSample.getId(), multiSample);
										multiSample.loadSampleNotes(dbHelper);
										writeRows(writer, columns, multiSample.getUniqueId(), multiSample.getSampleNotes(), SampleNote.class);
									}
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();

				exportFile = new File(baseDir, "samplenotessamples.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Sample.class);
				writeColumnHeader(writer, columns, true);
				// A fresh map repeats the same de-duplication for the samples behind the notes.
				// Each sample row is referenced by its note's unique id, and writeRow writes
				// nothing for a note without a sample.
				multiSamples = new HashMap<Object, MultiSample>();
				for(Part part : project.getPartsAsList()) {
					for(Rack rack : part.getRacksAsList()) {
						for(Slot slot : rack.getSlotsAsList()) {
							for(SampleInSlot sis: slot.getSamplesInSlot()) {
								MultiSample multiSample = sis.getMultiSample();
								if(multiSample != null) {
									if(multiSamples.get(multiSample.getId()) == null) {
										multiSamples.put(multiSample.getId(), multiSample);
										multiSample.loadSampleNotes(dbHelper);
										for(SampleNote note : multiSample.getSampleNotes()) {
											note.resolveSample(dbHelper);
											writeRow(writer, columns, note.getUniqueId(), note.getSample(), Sample.class);
											if(note.getSample() != null) {
												alreadyOnDisk.add(note.getSample());
											}
										}
									}
								}
							}
						}
					}
				}
				writer.close();
				fileWriter.close();
				// Project-level samples are written without REF and are not added to
				// alreadyOnDisk, so their audio files are not copied into the export.
				project.readSamples(dbHelper);
				exportFile = new File(baseDir, "projectsamples.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Sample.class);
				writeColumnHeader(writer, columns, false);
				writeRows(writer, columns, null, project.getSamplesAsList(), Sample.class);
				writer.close();
				fileWriter.close();
				exportFile = new File(baseDir, "samplecategories.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Category.class);
				writeColumnHeader(writer, columns, true);
				// Copies audio and writes categories for the collected samples. Mode 3 stops at
				// once, leaving only the header. Modes 1 and 2 skip samples last changed before
				// lastExport, and mode 2 also skips any sample whose origin is not 1. With
				// lastExport 1000, a sample changed at 900 is skipped in mode 1; one changed at
				// 1200 with origin 2 is kept in mode 1 but skipped in mode 2; mode 0 keeps both.
				for(Sample sample : alreadyOnDisk) {
					if(exportMode == 3) {
						break;
					}
					if((exportMode == 1 || exportMode == 2)
							&& sample.getLastChangedAt() < lastExport) {
						continue;
					}
					if(exportMode == 2 && sample.getOrigin() != 1) {
						continue;
					}
					// copy the sample's audio file into the export directory
					boolean parentIsExported = false;
					// Samples whose filename is "mmj" are not copied but still get their
					// categories written.
					if("mmj".equals(sample.getFilename())) {
						parentIsExported = true;
					} else {
						// The source path is extended by internal and samples only while each
						// level exists; when a level is missing, copyFile gets a path it cannot
						// copy from and returns false.
						File recordedFile = SampleUtils.getAppDataDir();
						AppSession.getInstance();
						recordedFile = new File(recordedFile, "uFXloops");
						File outFile = new File(baseDir, sample.getFilename());
						if(recordedFile.exists()) {
							recordedFile = new File(recordedFile, "internal");
						}
						if(recordedFile.exists()) {
							recordedFile = new File(recordedFile, "samples");
						}
						if(recordedFile.exists()) {
							recordedFile = new File(recordedFile, sample.getFilename());
						}
						// The target must stay inside baseDir, so a filename containing ..
						// segments is not copied. copyFile never overwrites here, so of two
						// samples with the same filename only the first is copied, and categories
						// are written only for samples whose copy succeeded.
						parentIsExported = isInsideDirectory(baseDir, outFile) && copyFile(recordedFile, outFile, false);
					}
					if(parentIsExported) {
						sample.loadCategories(dbHelper);
						writeRows(writer, columns, sample.getUniqueId(), sample.getCategories(), Category.class);
					}
				}
				writer.close();
				fileWriter.close();

				exportFile = new File(baseDir, "recordings.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Recording.class);
				writeColumnHeader(writer, columns, true);
				// Uses the same mode and date filters as the category pass but writes each
				// sample's recording whether or not its audio was copied. REF is the sample's
				// unique id, and a sample without a recording writes nothing.
				for(Sample sample : alreadyOnDisk) {
					if(exportMode == 3) {
						break;
					}
					if((exportMode == 1 || exportMode == 2)
							&& sample.getLastChangedAt() < lastExport) {
						continue;
					}
					if(exportMode == 2 && sample.getOrigin() != 1) {
						continue;
					}
					sample.loadRecording(dbHelper);
					writeRow(writer, columns, sample.getUniqueId(), sample.getRecording(), Recording.class);
				}
				writer.close();
				fileWriter.close();

				List<File> filesToZip = new ArrayList<File>();
				filesToZip.add(baseDir);
				File zipFile = null;
				if(!uploadExport) {
					// Normal exports become <name>_<timestamp>.zip in the projects folder that
					// holds the staging folder, e.g. Demo_ followed by fourteen timestamp digits,
					// so earlier exports of the same project get different names.
					zipFile = new File(baseDir.getParent(), project.getName() + "_" + timestampFormat.format(new Date()) + ".zip");
					ZipUtil.zipFiles(zipFile, filesToZip, true);
					// The MediaScanner is only created when a context is given; any exception from
					// it is ignored and the export still succeeds.
					if(context != null) {
						try {
							new MediaScanner(context, zipFile.getPath());
						}
						catch(Exception ex) {
							// didn't work
						}
					}
				} else {
					// Upload archives are named <uniqueId>.zip and are not passed to MediaScanner.
					zipFile = new File(baseDir.getParent(), project.getUniqueId() + ".zip");
					ZipUtil.zipFiles(zipFile, filesToZip, true);
				}
				// Only the zip remains; the staging folder with its text and audio files is
				// removed.
				deleteRecursively(baseDir);
				UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
				// Any mode other than 3 stores the current time as lastExportAt; an upload sets
				// upload status 1 and uploadedAt instead. A non-upload call made with mode 3 saves
				// nothing.
				if(exportMode != 3) {
					project.setLastExportAt(new Date().getTime());
					project.write(unitOfWork);
					unitOfWork.save();
				} else if(uploadExport) {
					project.setUploadStatus(1);
					project.setUploadedAt(new Date().getTime());
					project.write(unitOfWork);
					unitOfWork.save();
				}
				return true;
			} catch (IOException ex) {
			}
		}
		// Reached when no export folder was available or an IOException stopped the export; other
		// exception types are not caught here and reach the caller.
		return false;
	}

	/**
	 * Exports the given sample into uFXloops/upload/samples as a zip file named after its unique id.
	 * If there is already an export, it gets overwritten.
	 * @param sample
	 * @return true upon success
	 */
	public static boolean exportSample(Sample sample) {
		// Samples are staged under uFXloops/upload/samples in the app data directory, since the
		// type is not projects.
		File baseDir = projectExportDir("samples", null, true);
		File zipFile = new File(baseDir, sample.getUniqueId() + ".zip");
		// The previous zip is deleted before anything is written, so a failed export leaves no zip
		// for this sample.
		if(zipFile.isFile() && zipFile.canWrite()) {
			zipFile.delete();
		}
		if(baseDir != null) {
			// Each sample gets its own staging folder, emptied and recreated when it already
			// exists.
			File sampleDir = new File(baseDir, sample.getUniqueId());
			if(!sampleDir.exists()) {
				sampleDir.mkdir();
			} else {
				// first, delete any already exported files for this sample
				deleteRecursively(sampleDir);
				sampleDir.mkdir();
			}
			try {
				PrintWriter writer;
				FileWriter fileWriter = null;
				List<String> columns;
				File exportFile;
				exportFile = new File(sampleDir, "sample.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				writer.println("#");
				writer.println("# Sample: " + sample.getName());
				writer.println("#");
				columns = BeanReflector.getPropertyNames(Sample.class);
				writeColumnHeader(writer, columns, false);
				writeRow(writer, columns, null, sample, Sample.class);
				writer.close();
				fileWriter.close();
				// recording
				Recording recording = sample.getRecording();
				// The recording and categories are used as already loaded on the sample; a null
				// recording or category list throws below, and the catch turns that into false.
				exportFile = new File(sampleDir, "recording.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				writer.println("#");
				writer.println("# Recording: " + recording.getSourceFileName());
				writer.println("#");
				columns = BeanReflector.getPropertyNames(Recording.class);
				writeColumnHeader(writer, columns, false);
				writeRow(writer, columns, null, recording, Recording.class);
				writer.close();
				fileWriter.close();
				// categories
				List<Category> categories = sample.getCategories();
				exportFile = new File(sampleDir, "categories.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				writer.println("#");
				writer.println("# Categories");
				writer.println("#");
				// Only type and name are written; importSample uses the presence of the type
				// column to decide whether an unknown category may be created.
				columns = new ArrayList<String>();
				columns.add("type");
				columns.add("name");
				writeColumnHeader(writer, columns, false);
				for(Category category: categories) {
					writeRow(writer, columns, null, category, Category.class);
				}
				writer.close();
				fileWriter.close();
				// The sample's PCM data is handed to SampleFiles.writeRawFile together with the
				// staging folder, so the audio travels inside the zip.
				SampleFiles.writeRawFile(sample, sampleDir, sample.getPCMData());
				// zip
				List<File> filesToZip = new ArrayList<File>();
				filesToZip.add(sampleDir);
				// Zipping into a .tmp file and renaming it afterwards means a file with the final
				// .zip name only appears once the archive is complete; the rename result is not
				// checked.
				zipFile = new File(sampleDir.getParent(), sample.getUniqueId()+".tmp");
				ZipUtil.zipFiles(zipFile, filesToZip, true);
				zipFile.renameTo(new File(sampleDir.getParent(), sample.getUniqueId()+".zip"));
				deleteRecursively(sampleDir);
				return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	public static boolean exportMultiSample(MultiSample multiSample, DatabaseHelper dbHelper) {
		// Staged under uFXloops/upload/multisamples. The notes and their samples must already be
		// loaded on the multi sample, as nothing is read from the database here.
		File baseDir = projectExportDir("multisamples", null, true);
		File zipFile = new File(baseDir, multiSample.getUniqueId() + ".zip");
		if(zipFile.isFile() && zipFile.canWrite()) {
			zipFile.delete();
		}
		if(baseDir != null) {
			File multiSampleDir = new File(baseDir, multiSample.getUniqueId());
			if(!multiSampleDir.exists()) {
				multiSampleDir.mkdir();
			} else {
				// first, delete any already exported files for this sample
				deleteRecursively(multiSampleDir);
				multiSampleDir.mkdir();
			}
			try {
				PrintWriter writer;
				FileWriter fileWriter = null;
				List<String> columns;
				// ogg file
				if(multiSample.getSoundFile() != null && multiSample.getSoundFile().trim().length() > 0) {
					// The sound file is copied as <uniqueId>.ogg, overwriting an existing copy in
					// the staging folder.
					File file = new File(multiSample.getSoundFile());
					if(file.exists() && file.canRead()) {
						File outFile = new File(multiSampleDir, multiSample.getUniqueId() + ".ogg");
						copyFile(file, outFile, true);
					}
				}
				File exportFile = new File(multiSampleDir, "multisample.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				writer.println("#");
				writer.println("# MultiSample: " + multiSample.getName());
				writer.println("#");
				columns = BeanReflector.getPropertyNames(MultiSample.class);
				writeColumnHeader(writer, columns, false);
				writeRow(writer, columns, null, multiSample, MultiSample.class);
				writer.close();
				fileWriter.close();
				exportFile = new File(multiSampleDir, "samplenotes.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(SampleNote.class);
				writeColumnHeader(writer, columns, true);
				// Note rows reference the multi sample's unique id, and the sample rows below
				// reference their note's unique id, which is what importMultiSampleZip resolves.
				writeRows(writer, columns, multiSample.getUniqueId(), multiSample.getSampleNotes(), SampleNote.class);
				writer.close();
				fileWriter.close();
				exportFile = new File(multiSampleDir, "samples.txt");
				fileWriter = new FileWriter(exportFile);
				writer = new PrintWriter(fileWriter);
				columns = BeanReflector.getPropertyNames(Sample.class);
				writeColumnHeader(writer, columns, true);
				for(SampleNote note : multiSample.getSampleNotes()) {
					if(note.getSample() != null) {
						writeRow(writer, columns, note.getUniqueId(), note.getSample(), Sample.class);
					}
				}
				writer.close();
				fileWriter.close();
				// zip
				List<File> filesToZip = new ArrayList<File>();
				filesToZip.add(multiSampleDir);
				zipFile = new File(multiSampleDir.getParent(), multiSample.getUniqueId()+".tmp");
				ZipUtil.zipFiles(zipFile, filesToZip, true);
				zipFile.renameTo(new File(multiSampleDir.getParent(), multiSample.getUniqueId()+".zip"));
				deleteRecursively(multiSampleDir);
			} catch (Exception ex) {
				return false;
			}
			// The upload is marked only after the zip was built; any exception above returns false
			// before the status changes.
			UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
			multiSample.setUploadStatus(1);
			multiSample.setUploadedAt(new Date().getTime());
			unitOfWork.markChanged(multiSample);
			unitOfWork.save();
			return true;
		}
		return false;
	}


	/**
	 * Also creates the export folders as a side effect, since projectExportDir makes each missing
	 * level; true means the folder for the project's name exists now.
	 */
	public static boolean isProjectExportable(Project project) {
		File exportDir = projectExportDir(project, false);
		return exportDir != null;
	}

	/** Imports all patterns from a zip file. */
	public static void importPatterns(String zipFile, DatabaseHelper dbHelper) {
		// Extracts next to the zip; dirname is the folder name relative to the zip's parent, and
		// null means extraction failed, in which case nothing happens.
		String dirname = ZipUtil.extractArchive(zipFile, false);
		if(dirname != null) {
			File dir = new File(new File(zipFile).getParentFile(), dirname);
			UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
			List<Pattern> patternList = new ArrayList<Pattern>();
			// All multi samples are loaded once so each pattern's default can be found in memory.
			List<MultiSample> multiSamples = dbHelper.query(MultiSample.class, null);
			DataFileReader reader = null;
			try {
				reader = new DataFileReader(dir.getPath() + "/patterns.txt");
				while(reader.nextRecord()) {
					Pattern pattern = new Pattern();
					patternList.add(pattern);
					Map<String, Object> map = readRecord(reader);
					DatabaseHelper.fillFromMap(pattern, Pattern.class, map);
					String logentry = "processing pattern " + pattern.getName();
					String uniqueId = (String)map.get("defaultMultiUniqueId");
					pattern.setTemplate(true);
					String defaultMultiUniqueId;
					// Type 1 patterns always get the multi sample with this fixed unique id as
					// default; others use the id from the defaultMultiUniqueId column. A pattern
					// whose default is not found stays in patternList but is not persisted.
					if(pattern.getType() == 1) {
						defaultMultiUniqueId = "ec30da12-7757-454b-9f00-d59786ef5cae";
					} else {
						defaultMultiUniqueId = uniqueId;
					}
					for(MultiSample _multiSample: multiSamples) {
						if(_multiSample.getUniqueId().equals(defaultMultiUniqueId)) {
							pattern.setDefaultMultiSample(_multiSample);
							pattern.persist(unitOfWork);
							break;
						}
					}
				}
			} catch(Exception ex) {
				// didn't work
			} finally {
				try {
					reader.close();
				} catch (Exception ex) {}
			}
			// now, write the pattern notes
			try {
				reader = new DataFileReader(dir.getPath() + "/patternnotes.txt");
				while(reader.nextRecord()) {
					PatternNote patternNote = new PatternNote();
					Map<String, Object> map = readRecord(reader);
					DatabaseHelper.fillFromMap(patternNote, PatternNote.class, map);
					// Notes are matched by the REF column against every pattern read above; a note
					// whose pattern is missing is dropped.
					String referencedPatternId = (String)map.get("REF");
					for(Pattern pattern : patternList) {
						if(pattern.getUniqueId().equals(referencedPatternId)) {
							patternNote.setPattern(pattern);
							patternNote.persist(unitOfWork);
							break;
						}
					}
				}
			} catch(Exception ex) {
				// didn't work
			} finally {
				try {
					reader.close();
				} catch (Exception ex) {}
			}
			// Records queued before a failing row are still saved, and the extracted folder is
			// removed even when saving fails.
			try {
				unitOfWork.save();
			} catch(Exception ex) {
				// don't do anything, the import failed
			}
			deleteRecursively(dir);
		}
	}

	/** Imports a loop pack project from the zip archive named after the given file name. */
	public static LoopPackInfo importProjectZip(String zipdir, String filename, DatabaseHelper dbHelper) {
		// Looks for <filename>.zip in zipdir and imports it as a pack: no forced name, no early
		// end for existing projects, enabled, with file copying and saving on, and origin 4 on
		// imported objects.
		File zipFile = new File(zipdir, filename + ".zip");

		return importProject(true, false, null, zipFile.getPath(), true, false, true, dbHelper);
	}

	/**
	 * Imports a project from a zip file and returns index codes and lists of the handled samples.
	 *
	 * @param isPack true if the project is a LoopPack, false if it is an uploaded project
	 * @param overwriteExisting true to end the import when a project with the same id already exists
	 * @param forcedName give the project a specific name instead of the default name
	 * @param zipFile the file to be imported
	 * @param enableProject true if the project should be enabled; also updates already existing samples
	 * @param convertToRecordedSample true to skip copying sample files and saving the import
	 * @param loseOldResourceIds true to mark the imported objects with origin 4
	 * @param dbHelper the DatabaseHelper to use
	 * @return the result of the import
	 */
	public static LoopPackInfo importProject(boolean isPack, boolean overwriteExisting, String forcedName, String zipFile, boolean enableProject,
			boolean convertToRecordedSample, boolean loseOldResourceIds, DatabaseHelper dbHelper) {
		// index stays 0 unless a step sets it, and every later setIndex overwrites the earlier
		// value, so the result holds the last code set, not the most severe. For example, a sample
		// with an invalid hash sets 4, and a later note sample that finds no stored copy in a pack
		// sets 3, leaving 3.
		LoopPackInfo loopPackInfo = new LoopPackInfo();
		// Extraction failure ends the import at once with index 5.
		String extractDir = ZipUtil.extractArchive(zipFile, true);
		if (extractDir == null) {
			loopPackInfo.setIndex(5);
			return loopPackInfo;
		}
		// The archive is extracted into a folder beside the zip, whose name extractArchive
		// returns.
		File dir = new File(new File(zipFile).getParentFile(), extractDir);
		loopPackInfo.setDescription(zipFile);
		if (!isPack && forcedName != null) {
			loopPackInfo.setTitle(forcedName);
		}
		loopPackInfo.setEnabled(enableProject);
		String fileNameProject;
		Project project = new Project();
		List<Part> parts = new ArrayList<Part>();
		List<Rack> racks = new ArrayList<Rack>();
		List<Slot> slots = new ArrayList<Slot>();
		List<SampleInSlot> samplesInSlot = new ArrayList<SampleInSlot>();
		List<PartVariant> partVariants = new ArrayList<PartVariant>();
		List<SlotActionAssoc> slotActions = new ArrayList<SlotActionAssoc>();
		List<MultiSample> multiSamples = new ArrayList<MultiSample>();
		List<Pattern> patterns = new ArrayList<Pattern>();
		List<PatternNote> patternNotes = new ArrayList<PatternNote>();
		List<SampleNote> sampleNotes = new ArrayList<SampleNote>();
		List<Sample> samples = new ArrayList<Sample>();
		if(dir.exists()) {
			DataFileReader reader = null;
			// All objects and links below are queued in this unit of work, which is saved near the
			// end only when index is still 0 and convertToRecordedSample is false.
			UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
			// Files are read parents first: project, parts, part fx, racks, slots, samples in
			// slot, part variants, slot actions, multi samples, curves, patterns, pattern notes,
			// sample notes, then the three sample files, categories and recordings. This order is
			// needed because each child row is resolved against the in-memory list its parent file
			// filled.
			try {
				// Non-pack imports read <extract folder>.txt, the name exportProject gives the
				// project file in a normal export; packs read project.txt, as written by an upload
				// export.
				if(!isPack) {
					fileNameProject = extractDir;
				} else {
					fileNameProject = "project";
				}
				// try to read the project file from the zipped directory
				try {
					reader = new DataFileReader(dir.getPath() + "/" + fileNameProject + ".txt");
					while(reader.nextRecord()) {
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(project, Project.class, map);
						// Packs always start with master volume 0.7, whatever the file holds.
						if(isPack) {
							project.setMasterVolume(0.7f);
						}
						if(!isPack) {
							// rename project when force rename is given
							if(forcedName != null) {
								project.setName(forcedName);
							}
							String projectId = project.getUniqueId();
							if(projectId != null) {
								Project alreadyExistingProject = dbHelper.queryFirst(Project.class, projectId);
								// When the project id is already in the database,
								// overwriteExisting ends the import with index 0 and the extracted
								// folder removed; otherwise the imported project loses its unique
								// id and keeps the existing one as refId.
								if(alreadyExistingProject != null) {
									if(overwriteExisting) {
										// the project exists already, the import ends here
										try {
											reader.close();
											deleteRecursively(dir);
										} catch (Exception ex) {}
										loopPackInfo.setIndex(0);
										return loopPackInfo;
									}
									project.setUniqueId(null);
									project.setRefId(alreadyExistingProject.getUniqueId());
								}
								// The archive's ogg is copied to CommunityService.soundFileDir
								// without overwriting; soundFile is set whenever a file of that
								// name exists there afterwards, even an older copy.
								File ogg = new File(dir.getPath(), project.getUniqueId()+ ".ogg");
								if(ogg.exists()) {
									File outFile = new File(CommunityService.soundFileDir, project.getUniqueId() + ".ogg");
									copyFile(ogg, outFile, false);
									if(outFile.exists()) {
										project.setSoundFile(CommunityService.soundFileDir + "/" + project.getUniqueId() + ".ogg");
									}
								}
							}
						} else {
							loopPackInfo.setTitle(project.getName());
							String oldProjectId = project.getUniqueId();
							// use an already present sound file of the project
							project.setSoundFile("");
							// Packs never copy their own ogg: soundFile stays empty unless
							// soundFileDir already has a file named after the project's unique id.
							File ogg = new File(CommunityService.soundFileDir, project.getUniqueId() + ".ogg");
							if(ogg.exists()) {
								project.setSoundFile(CommunityService.soundFileDir + "/" + project.getUniqueId() + ".ogg");
							}
							// A pack whose project id is already stored sets index 3 but continues
							// importing.
							if(oldProjectId != null) {
								Project alreadyExistingProject = dbHelper.queryFirst(Project.class, oldProjectId);
								if(alreadyExistingProject != null) {
									loopPackInfo.setIndex(3);
								}
							}
						}
						if(loseOldResourceIds) {
							project.setOrigin(4);
						}
						project.write(unitOfWork);
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					// After setting index 2, the path of the failing file is added to variants;
					// the file sections below report failures the same way.
					if(!isPack) {
						loopPackInfo.getVariants().add(dir.getPath() + "/" + extractDir + ".txt");
					} else {
						loopPackInfo.getVariants().add(dir.getPath() + "/project.txt");
					}
				} finally {
					try {
						// reader is null when opening the file failed, and the empty catch absorbs
						// that case as well; every section closes its reader this way.
						reader.close();
					} catch (Exception ex) {}
				}
				// parts
				try {
					// Parts carry no REF; every part belongs to the project read above.
					reader = new DataFileReader(dir.getPath() + "/parts.txt");
					while(reader.nextRecord()) {
						Part part = new Part();
						parts.add(part);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(part, Part.class, map);
						part.setProject(project);
						part.save(unitOfWork);
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/parts.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// Part fx, like automation curves further down, is optional: a missing file is
				// skipped without setting an index, whereas a missing racks.txt or slots.txt sets
				// 2.
				if(new File(dir.getPath() + "/partfx.txt").exists()) {
					try {
						reader = new DataFileReader(dir.getPath() + "/partfx.txt");
						while(reader.nextRecord()) {
							FxSetting fxSetting = new FxSetting();
							Map<String, Object> map = readRecord(reader);
							DatabaseHelper.fillFromMap(fxSetting, FxSetting.class, map);
							boolean persisted = false;
							String referencedPartId = (String)map.get("REF");
							// Every part whose unique id equals REF receives the setting; if none
							// matches, index becomes 3.
							for(Part part : parts) {
								if(referencedPartId.equals(part.getUniqueId())) {
									fxSetting.setPart(part);
									fxSetting.save(unitOfWork);
									persisted = true;
								}
							}
							if(!persisted) {
								loopPackInfo.setIndex(3);
							}
						}
					} catch(Exception ex) {
						// didn't work
						loopPackInfo.setIndex(2);
						loopPackInfo.getVariants().add(dir.getPath() + "/partfx.txt");
					} finally {
						try {
							reader.close();
						} catch (Exception ex) {}
					}
				}
				// racks
				try {
					reader = new DataFileReader(dir.getPath() + "/racks.txt");
					while(reader.nextRecord()) {
						Rack rack = new Rack();
						// Racks are listed even when no part matches, so slots can still resolve
						// against them.
						racks.add(rack);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(rack, Rack.class, map);
						boolean persisted = false;
						String referencedPartId = (String)map.get("REF");
						for(Part part : parts) {
							if(referencedPartId.equals(part.getUniqueId())) {
								rack.setPart(part);
								rack.write(unitOfWork);
								persisted = true;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/racks.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// slots
				try {
					reader = new DataFileReader(dir.getPath() + "/slots.txt");
					while(reader.nextRecord()) {
						Slot slot = new Slot();
						slots.add(slot);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(slot, Slot.class, map);
						boolean persisted = false;
						String referencedRackId = (String)map.get("REF");
						for(Rack rack : racks) {
							if(referencedRackId.equals(rack.getUniqueId())) {
								slot.setRack(rack);
								slot.save(unitOfWork);
								persisted = true;
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/slots.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// samplesinslot
				try {
					// resolve relationships between the objects by using their unique keys
					reader = new DataFileReader(dir.getPath() + "/samplesinslot.txt");
					while(reader.nextRecord()) {
						SampleInSlot sampleInSlot = new SampleInSlot();
						samplesInSlot.add(sampleInSlot);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(sampleInSlot, SampleInSlot.class, map);
						boolean persisted = false;
						String referencedSlotId = (String)map.get("REF");
						// A slot attaches to the first rack with the REF unique id; unmatched
						// slots stay in the list and set index 3.
						for(Slot slot : slots) {
							if(referencedSlotId.equals(slot.getUniqueId())) {
								sampleInSlot.setSlot(slot);
								// Samples in slot are registered through registerReferences rather
								// than saved; their multi sample, sample and pattern links are set
								// by the later sections.
								sampleInSlot.registerReferences(unitOfWork);
								persisted = true;
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/samplesinslot.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// part variants, slot actions are only read when these could be read
				boolean partVariantsRead;
				// A failure here leaves index unchanged and only disables the slot action section,
				// unlike the other files.
				try {
					reader = new DataFileReader(dir.getPath() + "/partVariants.txt");
					while(reader.nextRecord()) {
						PartVariant partVariant = new PartVariant();
						partVariants.add(partVariant);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(partVariant, PartVariant.class, map);
						boolean persisted = false;
						String referencedPartId = (String)map.get("REF");
						for(Part part : parts) {
							if(referencedPartId.equals(part.getUniqueId())) {
								partVariant.setPart(part);
								partVariant.save(unitOfWork);
								persisted = true;
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
					partVariantsRead = true;
				} catch(Exception ex) {
					// didn't work
					partVariantsRead = false;
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// slotactions
				if(partVariantsRead) {
					try {
						reader = new DataFileReader(dir.getPath() + "/slotactions.txt");
						while(reader.nextRecord()) {
							SlotActionAssoc slotActionAssoc = new SlotActionAssoc();
							Map<String, Object> map = readRecord(reader);
							DatabaseHelper.fillFromMap(slotActionAssoc, SlotActionAssoc.class, map);
							// now, between these objects, the relations must be restored
							slotActionAssoc.setPartVariantId(null);
							// The database ids in the file belong to the exporting device, so both
							// are cleared and the links are rebuilt from the partVariantUniqueId
							// and slotUniqueId columns; REF is not used.
							slotActionAssoc.setSlotId(null);
							// first, resolve between partVariant and slotAction
							String referencedPartVariantId = (String)map.get("partVariantUniqueId");
							String referencedSlotId = (String)map.get("slotUniqueId");
							for(PartVariant partVariant : partVariants) {
								if(partVariant.getUniqueId().equals(referencedPartVariantId)) {
									slotActionAssoc.setPartVariant(partVariant);
								}
							}
							for(Slot slot : slots) {
								if(slot.getUniqueId().equals(referencedSlotId)) {
									slotActionAssoc.setSlot(slot);
								}
							}
							// Complete associations are only collected here; they are saved after
							// the first saveLenient, once part variants and slots have their new
							// database ids.
							if(slotActionAssoc.getPartVariant() != null && slotActionAssoc.getSlot() != null) {
								slotActions.add(slotActionAssoc);
							}
						}
					} catch(Exception ex) {
						// didn't work
						loopPackInfo.setIndex(2);
						loopPackInfo.getVariants().add(dir.getPath() + "/slotactions.txt");
					} finally {
						try {
							reader.close();
						} catch (Exception ex) {}
					}
				}
				try {
					reader = new DataFileReader(dir.getPath() + "/multisamples.txt");
					while(reader.nextRecord()) {
						MultiSample multiSample = new MultiSample();
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(multiSample, MultiSample.class, map);
						// origin 4 is set on the freshly read object only; when an earlier row or
						// the database supplies the multi sample below, that object replaces it
						// and keeps the origin it already has.
						if(loseOldResourceIds) {
							multiSample.setOrigin(4);
						}
						// first, try to resolve references on already resolved multiSamples
						boolean alreadyReloaded = false;
						// De-duplicates by unique id, first against multi samples from earlier
						// rows, then against the database. In a non-pack import where two slots
						// share multi sample M, the first row saves M and links it to its slot,
						// and the second row finds M in the list and only adds an
						// R_sampleInSlot_multiSample link.
						for(MultiSample existingMultiSample : multiSamples) {
							if(existingMultiSample.getUniqueId().equals(multiSample.getUniqueId())) {
								multiSample = existingMultiSample;
								alreadyReloaded = true;
								break;
							}
						}
						if(!alreadyReloaded) {
							MultiSample alreadyPersistedMultiSample = dbHelper.queryFirst(MultiSample.class, multiSample.getUniqueId());
							if(alreadyPersistedMultiSample != null) {
								alreadyReloaded = true;
								multiSamples.add(alreadyPersistedMultiSample);
								multiSample = alreadyPersistedMultiSample;
							}
						}
						// Packs never keep a multi sample that is new to the database; such a row
						// is not saved, gets no relation link and sets index 3.
						if(!alreadyReloaded && !isPack) {
							multiSamples.add(multiSample);
						}
						boolean persisted = false;
						String referencedMultiSampleId = (String)map.get("REF");
						for(SampleInSlot sis : samplesInSlot) {
							if(referencedMultiSampleId.equals(sis.getUniqueId())) {
								sis.setMultiSample(multiSample);
								multiSample.setSampleInSlot(sis);
								// save it, if it hasn't been read before, otherwise, only link it
								if(!alreadyReloaded && !isPack) {
									// The ogg from the archive is copied to soundFileDir unless a
									// file of that name is already there, and soundFile points to
									// it either way.
									File sourceFile = new File(dir.getPath(), multiSample.getUniqueId()+ ".ogg");
									if(sourceFile.exists()) {
										File outFile = new File(CommunityService.soundFileDir, multiSample.getUniqueId() + ".ogg");
										if(!outFile.exists()) {
											copyFile(sourceFile, outFile, false);
										}
										multiSample.setSoundFile(CommunityService.soundFileDir + "/" + multiSample.getUniqueId() + ".ogg");
									}
									multiSample.save(unitOfWork);
									persisted = true;
								} else if(alreadyReloaded) {
									unitOfWork.addLink(new RelationLink(sis, multiSample, "R_sampleInSlot_multiSample"));
									persisted = true;
								}
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/multisamples.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// automationcurves
				if(new File(dir.getPath() + "/automationCurves.txt").exists()) {
					try {
						reader = new DataFileReader(dir.getPath() + "/automationCurves.txt");
						while(reader.nextRecord()) {
							AutomationCurve automationCurve = new AutomationCurve();
							Map<String, Object> map = readRecord(reader);
							DatabaseHelper.fillFromMap(automationCurve, AutomationCurve.class, map);
							boolean persisted = false;
							String referencedSampleInSlotId = (String)map.get("REF");
							for(SampleInSlot sis : samplesInSlot) {
								// A curve is attached to the first sample in slot whose unique id
								// equals REF; unmatched curves set index 3.
								if(referencedSampleInSlotId.equals(sis.getUniqueId())) {
									automationCurve.setSampleInSlot(sis);
									automationCurve.save(unitOfWork);
									persisted = true;
									break;
								}
							}
							if(!persisted) {
								loopPackInfo.setIndex(3);
							}
						}
					} catch(Exception ex) {
						// didn't work
						loopPackInfo.setIndex(2);
						loopPackInfo.getVariants().add(dir.getPath() + "/automationCurves.txt");
					} finally {
						try {
							reader.close();
						} catch (Exception ex) {}
					}
				}
				// patterns
				try {
					reader = new DataFileReader(dir.getPath() + "/patterns.txt");
					while(reader.nextRecord()) {
						Pattern pattern = new Pattern();
						patterns.add(pattern);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(pattern, Pattern.class, map);
						boolean persisted = false;
						// Imported patterns belong to a slot and are stored as non-templates,
						// unlike in importPatterns.
						pattern.setTemplate(false);
						// REF is the unique id of the sample in slot that held the pattern on
						// export; the pattern attaches to the first match.
						String referencedSlotInSampleId = (String)map.get("REF");
						for(SampleInSlot slotInSample : samplesInSlot) {
							if(referencedSlotInSampleId.equals(slotInSample.getUniqueId())) {
								pattern.setSampleInSlot(slotInSample);
								String referencedMultiSampleId = (String)map.get("defaultMultiUniqueId");
								boolean multiSampleFound = false;
								// The default multi sample is searched only among the multi
								// samples kept above, so for packs only those already in the
								// database qualify; the pattern is persisted whether or not one is
								// found.
								for(MultiSample multiSample : multiSamples) {
									if(multiSample.getUniqueId().equals(referencedMultiSampleId)) {
										pattern.setDefaultMultiSample(multiSample);
										multiSampleFound = true;
										break;
									}
								}
								if(multiSampleFound) {
									pattern.persist(unitOfWork);
								} else {
									Slot slot = slotInSample.getSlot();
									if(slot != null) {
										String logentry = "Slot: " + slot.getName();
										if(slot.getRack() != null && slot.getRack().getPart() != null) {
											String partEntry = "Part: " + slot.getRack().getPart().getName();
										}
									}
									pattern.persist(unitOfWork);
								}
								persisted = true;
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/patterns.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// patternnotes
				try {
					// REF holds the pattern's unique id as written by exportProject.
					reader = new DataFileReader(dir.getPath() + "/patternnotes.txt");
					while(reader.nextRecord()) {
						PatternNote patternNote = new PatternNote();
						patternNotes.add(patternNote);
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(patternNote, PatternNote.class, map);
						boolean persisted = false;
						String referencedPatternId = (String)map.get("REF");
						for(Pattern pattern : patterns) {
							if(pattern.getUniqueId().equals(referencedPatternId)) {
								patternNote.setPattern(pattern);
								patternNote.persist(unitOfWork);
								persisted = true;
								break;
							}
						}
						if(!persisted) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/patternnotes.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// samplenotes
				try {
					reader = new DataFileReader(dir.getPath() + "/samplenotes.txt");
					while(reader.nextRecord()) {
						SampleNote sampleNote = new SampleNote();
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(sampleNote, SampleNote.class, map);
						boolean found = false;
						String referencedMultiSampleId = (String)map.get("REF");
						for(MultiSample multiSample : multiSamples) {
							if(multiSample.getUniqueId().equals(referencedMultiSampleId)) {
								// Notes are saved only for multi samples that are new in this
								// import and have no database id yet; notes of a stored multi
								// sample are skipped without an index change. Only saved notes
								// enter sampleNotes, which the samplenotessamples section matches
								// against.
								if(multiSample.getId() == null) {
									sampleNotes.add(sampleNote);
									sampleNote.setMultiSample(multiSample);
									sampleNote.save(unitOfWork);
								}
								found = true;
								break;
							}
						}
						if(!found) {
							loopPackInfo.setIndex(3);
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/samplenotes.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// sample
				try {
					reader = new DataFileReader(dir.getPath() + "/samplesamples.txt");
					while(reader.nextRecord()) {
						Map<String, Object> map = readRecord(reader);
						// REF is the unique id of the sample in slot that used this sample on
						// export.
						String referencedSamplePlaceholderId = (String)map.get("REF");
						Sample sample = new Sample();
						DatabaseHelper.fillFromMap(sample, Sample.class, map);
						if(loseOldResourceIds) {
							sample.setOrigin(4);
						}
						// tags are stored in the description column
						if(map.get("tags") != null) {
							sample.setDescription((String)map.get("tags"));
						}
						if(sample.getDescription() == null) {
							sample.setDescription("");
						}
						Sample alreadyPersistedSample = dbHelper.queryFirst(Sample.class, sample.getUniqueId());
						// A stored sample is linked to every matching sample in slot before
						// anything else, so the slots keep their sample even when the update below
						// is skipped.
						if(alreadyPersistedSample != null) {
							String logentry = "old Sample found for " + sample.getName();
							for(SampleInSlot sampleInSlot : samplesInSlot) {
								if(referencedSamplePlaceholderId.equals(sampleInSlot.getUniqueId())) {
									unitOfWork.addLink(new RelationLink(sampleInSlot, alreadyPersistedSample, "R_sampleInSlot_sample"));
								}
							}
							// update the existing sample only if the imported one is newer or the update is forced
							if((alreadyPersistedSample.getLastChangedAt() >= sample.getLastChangedAt() && !enableProject) || isPack) {
								continue;
							}
							// The update replaces the stored row: its database id and origin are
							// taken over, so origin 4 set above does not survive here.
							sample.setId(alreadyPersistedSample.getId());
							sample.setOrigin(alreadyPersistedSample.getOrigin());
							if(SampleUtils.isSampleHashValid(sample)) {
								sample.persist(unitOfWork);
								boolean sampleExists = false;
								for(Sample existingSample : loopPackInfo.getLoops()) {
									if(existingSample.getUniqueId().equals(sample.getUniqueId())) {
										sampleExists = true;
									}
								}
								// Samples already in loops and those named "mmj" are not copied
								// again.
								boolean fileInLoopsFound = sampleExists;
								if("mmj".equals(sample.getFilename())) {
									fileInLoopsFound = true;
								}
								if(!fileInLoopsFound) {
									// copySampleFile with convertToRecordedSample true copies
									// nothing and reports success. A failed copy records the
									// sample in sampleNames, sets index 2 and skips the list
									// updates.
									if(!copySampleFile(sample, dir, convertToRecordedSample)) {
										loopPackInfo.getSampleNames().add(sample);
										loopPackInfo.setIndex(2);
										continue;
									}
									// The stored copy being at least as new as the imported one
									// only happens with enableProject; such samples also go into
									// tracks, and the end of the method removes tracks from loops
									// when the info is enabled.
									if(alreadyPersistedSample.getLastChangedAt() >= sample.getLastChangedAt()) {
										loopPackInfo.getTracks().add(sample);
										loopPackInfo.getLoops().add(sample);
									} else {
										loopPackInfo.getLoops().add(sample);
									}
								}
							} else {
								loopPackInfo.getLayers().add(sample);
								loopPackInfo.setIndex(4);
							}
						} else {
							// Packs never create samples: an unknown sample sets index 3. Non-pack
							// imports persist a sample with a valid hash the first time its unique
							// id appears and only link it on later rows, e.g. a sample used by two
							// slots is saved once and linked to both.
							if(!isPack) {
								boolean sampleFoundInProject = false;
								for(Sample projectSample : samples) {
									if(projectSample.getUniqueId().equals(sample.getUniqueId())) {
										// save it to the relations
										for(SampleInSlot sampleInSlot : samplesInSlot) {
											if(referencedSamplePlaceholderId.equals(sampleInSlot.getUniqueId())) {
												unitOfWork.addLink(new RelationLink(sampleInSlot, projectSample, "R_sampleInSlot_sample"));
											}
										}
										sampleFoundInProject = true;
									}
								}
								if(!sampleFoundInProject) {
									if(SampleUtils.isSampleHashValid(sample)) {
										sample.persist(unitOfWork);
										samples.add(sample);
										for(SampleInSlot sampleInSlot : samplesInSlot) {
											if(referencedSamplePlaceholderId.equals(sampleInSlot.getUniqueId())) {
												unitOfWork.addLink(new RelationLink(sampleInSlot, sample, "R_sampleInSlot_sample"));
											}
										}
										String logentry = "Copying new Sample: " + sample.getName();
										if(!copySampleFile(sample, dir, convertToRecordedSample)) {
											loopPackInfo.getSampleNames().add(sample);
											loopPackInfo.setIndex(2);
										} else {
											loopPackInfo.getLoops().add(sample);
										}
									} else {
										loopPackInfo.getLayers().add(sample);
										loopPackInfo.setIndex(4);
									}
								}
							} else {
								loopPackInfo.setIndex(3);
							}
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/samplesamples.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// projectsamples
				try {
					// projectsamples.txt rows carry no REF; each sample is linked to the imported
					// project.
					reader = new DataFileReader(dir.getPath() + "/projectsamples.txt");
					while(reader.nextRecord()) {
						Map<String, Object> map = readRecord(reader);
						Sample sample = new Sample();
						DatabaseHelper.fillFromMap(sample, Sample.class, map);
						if(loseOldResourceIds) {
							sample.setOrigin(4);
						}
						// Linked to the project first. Unlike in samplesamples, a pack does not
						// skip the update here, and origin is taken from the stored sample only
						// when loseOldResourceIds is false.
						Sample alreadyPersistedSample = dbHelper.queryFirst(Sample.class, sample.getUniqueId());
						if(alreadyPersistedSample != null) {
							unitOfWork.addLink(new RelationLink(project, alreadyPersistedSample, "R_project_sample"));
							if(alreadyPersistedSample.getLastChangedAt() >= sample.getLastChangedAt() && !enableProject) {
								continue;
							}
							sample.setId(alreadyPersistedSample.getId());
							if(!loseOldResourceIds) {
								sample.setOrigin(alreadyPersistedSample.getOrigin());
							}
							if(SampleUtils.isSampleHashValid(sample)) {
								sample.persist(unitOfWork);
								boolean fileInLoopsFound = false;
								for(Sample loopSample : loopPackInfo.getLoops()) {
									if(loopSample.getUniqueId().equals(sample.getUniqueId())) {
										fileInLoopsFound = true;
									}
								}
								if(!fileInLoopsFound) {
									if(!copySampleFile(sample, dir, convertToRecordedSample)) {
										loopPackInfo.getSampleNames().add(sample);
										loopPackInfo.setIndex(2);
										continue;
									}
									if(alreadyPersistedSample.getLastChangedAt() >= sample.getLastChangedAt()) {
										loopPackInfo.getTracks().add(sample);
										loopPackInfo.getLoops().add(sample);
									} else {
										loopPackInfo.getLoops().add(sample);
									}
								}
							} else {
								loopPackInfo.getLayers().add(sample);
								loopPackInfo.setIndex(4);
							}
						} else {
							if(!isPack) {
								boolean sampleFoundInProject = false;
								for(Sample projectSample : samples) {
									if(projectSample.getUniqueId().equals(sample.getUniqueId())) {
										sampleFoundInProject = true;
										unitOfWork.addLink(new RelationLink(project, projectSample, "R_project_sample"));
									}
								}
								if(!sampleFoundInProject) {
									if(SampleUtils.isSampleHashValid(sample)) {
										sample.persist(unitOfWork);
										samples.add(sample);
										unitOfWork.addLink(new RelationLink(project, sample, "R_project_sample"));
										// A failed copy of a sample new to the database sets index
										// 1 here, while the update branch above and samplesamples
										// set 2.
										if(!copySampleFile(sample, dir, convertToRecordedSample)) {
											loopPackInfo.getSampleNames().add(sample);
											loopPackInfo.setIndex(1);
										} else {
											loopPackInfo.getLoops().add(sample);
										}
									} else {
										loopPackInfo.getLayers().add(sample);
										loopPackInfo.setIndex(4);
									}
								}
							} else {
								loopPackInfo.setIndex(3);
							}
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/projectsamples.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// samplenotessamples
				try {
					reader = new DataFileReader(dir.getPath() + "/samplenotessamples.txt");
					while(reader.nextRecord()) {
						Map<String, Object> map = readRecord(reader);
						Sample sample = new Sample();
						DatabaseHelper.fillFromMap(sample, Sample.class, map);
						if(loseOldResourceIds) {
							sample.setOrigin(4);
						}
						// REF is the unique id of the sample note that used this sample; only
						// notes saved above can match, so notes of already stored multi samples
						// are not relinked.
						String referencedMultiSampleId = (String)map.get("REF");
						Sample alreadyPersistedSample = dbHelper.queryFirst(Sample.class, sample.getUniqueId());
						// Falls back to samples created earlier in this import, so a sample used
						// by both a slot and a note is persisted once.
						if(alreadyPersistedSample == null) {
							for(Sample importedSample : samples) {
								if(importedSample.getUniqueId().equals(sample.getUniqueId())) {
									alreadyPersistedSample = importedSample;
									break;
								}
							}
						}
						for(SampleNote sampleNote : sampleNotes) {
							if(sampleNote.getUniqueId().equals(referencedMultiSampleId)) {
								if(alreadyPersistedSample != null) {
									// only link it, don't overwrite
									if(SampleUtils.isSampleHashValid(alreadyPersistedSample)) {
										unitOfWork.addLink(new RelationLink(sampleNote, alreadyPersistedSample, "R_sampleNote_sample"));
									} else {
										loopPackInfo.getLayers().add(alreadyPersistedSample);
										loopPackInfo.setIndex(4);
									}
								} else if(!isPack) {
									if(SampleUtils.isSampleHashValid(sample)) {
										unitOfWork.addLink(new RelationLink(sampleNote, sample, "R_sampleNote_sample"));
										sample.persist(unitOfWork);
										samples.add(sample);
										// A failed copy here is recorded in sampleNames without
										// changing index.
										if(!copySampleFile(sample, dir, convertToRecordedSample)) {
											loopPackInfo.getSampleNames().add(sample);
										} else {
											loopPackInfo.getLoops().add(sample);
										}
									} else {
										loopPackInfo.getLayers().add(sample);
										loopPackInfo.setIndex(4);
									}
								} else {
									loopPackInfo.setIndex(3);
								}
								break;
							}
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.setIndex(2);
					loopPackInfo.getVariants().add(dir.getPath() + "/samplenotessamples.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// get categories
				if(!isPack) {
					// Categories are applied only in non-pack imports and only to samples the
					// sample sections added to loops.
					List<Category> existingCategories = new ArrayList<Category>();
					try {
						reader = new DataFileReader(dir.getPath() + "/samplecategories.txt");
						Map<String, Sample> samplePlaceHolders = new HashMap<String, Sample>();
						while (reader.nextRecord()) {
							Map<String, Object> map = readRecord(reader);
							Category category = new Category();
							DatabaseHelper.fillFromMap(category, Category.class, map);
							if(category.getName() == null || category.getName().trim().length() == 0) {
								continue;
							}
							String referencedSampleId = (String)map.get("REF");
							boolean found = false;
							Sample sample = null;
							for(Sample sampleQuery : loopPackInfo.loops) {
								if(sampleQuery.getUniqueId().equals(referencedSampleId)) {
									found = true;
									sample = sampleQuery;
								}
							}
							if(found) {
								// The first row for a stored sample removes all its existing
								// category links, so imported categories replace the old ones
								// rather than extend them; samplePlaceHolders remembers which
								// samples were cleared.
								if(samplePlaceHolders.get(referencedSampleId) == null) {
									Sample persistedSample = dbHelper.queryFirst(Sample.class, referencedSampleId);
									if(persistedSample != null) {
										samplePlaceHolders.put(persistedSample.getUniqueId(), persistedSample);
										persistedSample.loadCategories(dbHelper);
										for(Category existingCategory : persistedSample.getCategories()) {
											unitOfWork.removeLink(new RelationLink(persistedSample, existingCategory, "R_sample_category"));
										}
									}
								}
								// query category in database, obtain first category that matches
								List<Category> existing = dbHelper.query(Category.class, "name = '" + DatabaseHelper.escapeQuotes(category.getName()) + "'");
								Category foundCategory = null;
								// A category is linked only when exactly one stored category has
								// that name; unknown or ambiguous names are dropped, as this
								// import never creates categories.
								if(existing.size() == 1) {
									foundCategory = existing.get(0);
								}
								if(foundCategory != null) {
									unitOfWork.addLink(new RelationLink(sample, foundCategory, "R_sample_category"));
								}
							}
						}
					} catch(Exception ex) {
						// didn't work
					} finally {
						try {
							reader.close();
						} catch (Exception ex) {}
					}
				}
				// recordings
				if(!isPack) {
					List<Recording> existingRecordings = new ArrayList<Recording>();
					try {
						reader = new DataFileReader(dir.getPath() + "/recordings.txt");
						Map<String, Sample> samplePlaceHolders = new HashMap<String, Sample>();
						while(reader.nextRecord()) {
							Map<String, Object> map = readRecord(reader);
							Recording recording = new Recording();
							DatabaseHelper.fillFromMap(recording, Recording.class, map);
							String referencedSampleId = (String)map.get("REF");
							boolean found = false;
							// Recordings are de-duplicated by unique id within the file, so
							// samples sharing a source recording are linked to one object.
							for(Recording exisitingRecording : existingRecordings) {
								if(exisitingRecording.getUniqueId().equals(recording.getUniqueId())) {
									recording = exisitingRecording;
									found = true;
									break;
								}
							}
							// Only samples that reached loops in this import can receive a
							// recording.
							Sample sample = null;
							for(Sample sampleQuery : loopPackInfo.loops) {
								if(sampleQuery.getUniqueId().equals(referencedSampleId)) {
									sample = sampleQuery;
								}
							}
							if(sample != null) {
								// Links are made only when the database has no sample with the
								// referenced id; an existing recording's database id is adopted so
								// the write updates that row.
								Sample alreadyPersistedSample = dbHelper.queryFirst(Sample.class, referencedSampleId);
								if(alreadyPersistedSample == null) {
									Recording alreadyPersistedRecording = dbHelper.queryFirst(Recording.class, recording.getUniqueId());
									if(alreadyPersistedRecording != null) {
										recording.setId(alreadyPersistedRecording.getId());
									}
									if(loseOldResourceIds) {
										recording.setOrigin(4);
									}
									if(!found) {
										if("mmj".equals(sample.getFilename())) {
											// For "mmj" samples a source path containing
											// /Android/data is rebased onto this device's external
											// storage, e.g. /mnt/x/Android/data/a/b.wav becomes
											// <external storage>/Android/data/a/b.wav.
											if(recording.getSourceFileName().indexOf("/Android/data") != -1) {
												String filename = recording.getSourceFileName();
												filename = filename.substring(filename.indexOf("/Android/data"), filename.length());
												recording.setSourceFileName(Environment.getExternalStorageDirectory() + filename);
											}
										}
										unitOfWork.markChanged(recording);
										existingRecordings.add(recording);
									}
									unitOfWork.addLink(new RelationLink(sample, recording, "R_sample_recording"));
								}
							}
						}
					} catch(Exception ex) {
						// didn't work
					} finally {
						try {
							reader.close();
						} catch (Exception ex) {}
					}
				}
				// Saving is skipped when any step set an index or when convertToRecordedSample is
				// set, so queued objects and links are not saved; the samples in loops join the
				// session's samples only after this save.
				if(loopPackInfo.getIndex() == 0 && !convertToRecordedSample) {
					unitOfWork.saveLenient();
					if(loopPackInfo.loops != null) {
						AppSession.getInstance().getSamples().addAll(loopPackInfo.loops);
					}
				}
				// Slot actions need the database ids that the first save assigned to part variants
				// and slots; an action whose ids are still null stays unsaved, and a second save
				// writes the rest.
				if(slotActions.size() > 0) {
					for(SlotActionAssoc slotAction : slotActions) {
						slotAction.setPartVariantId(slotAction.getPartVariant().getId());
						slotAction.setSlotId(slotAction.getSlot().getId());
						if(slotAction.getPartVariantId() != null && slotAction.getSlotId() != null) {
							slotAction.save(unitOfWork);
						}
					}
					if(loopPackInfo.getIndex() == 0 && !convertToRecordedSample) {
						unitOfWork.saveLenient();
					}
				}
				// delete the extracted files
				deleteRecursively(dir);
				// remove mmj samples from the loops
				ListIterator<Sample> listIterator = loopPackInfo.loops.listIterator();
				while(listIterator.hasNext()) {
					Sample sample = listIterator.next();
					if("mmj".equals(sample.getFilename())) {
						listIterator.remove();
					}
				}
				// An enabled import also drops from loops every sample listed in tracks, leaving
				// only samples that were new or newer than their stored copy.
				if(loopPackInfo.isEnabled()) {
					listIterator = loopPackInfo.loops.listIterator();
					while(listIterator.hasNext()) {
						Sample loopSample = listIterator.next();
						for(Sample trackSample : loopPackInfo.tracks) {
							if(trackSample.getUniqueId().equals(loopSample.getUniqueId())) {
								listIterator.remove();
							}
						}
					}
				}
			} catch(Exception ex) {
				// Any exception outside the per-file handlers sets index 5.
				loopPackInfo.setIndex(5);
			}
		} else {
			// The extracted folder was not found.
			loopPackInfo.setIndex(2);
		}
		return loopPackInfo;
	}

	/** Imports a multi sample from a zip file named after its unique id. */
	public static LoopPackInfo importMultiSampleZip(String zipDir, String uniqueId, DatabaseHelper dbHelper) {
		// Imports <uniqueId>.zip from zipDir as written by exportMultiSample. Only the multi
		// sample and its notes are created; samples are never created, only linked when already
		// stored.
		File zipfile = new File(zipDir, uniqueId + ".zip");
		String extractDir = ZipUtil.extractArchive(zipfile.getPath(), true);
		LoopPackInfo loopPackInfo = new LoopPackInfo();
		if (extractDir == null) {
			loopPackInfo.index = 5;
			return loopPackInfo;
		}
		File dir = new File(new File(zipfile.getPath()).getParentFile(), extractDir);
		loopPackInfo.description = zipfile.getPath();
		loopPackInfo.enabled = false;
		List<MultiSample> multiSamples = new ArrayList<MultiSample>();
		List<SampleNote> sampleNotes = new ArrayList<SampleNote>();
		List<Sample> samples = new ArrayList<Sample>();
		if(dir.exists()) {
			DataFileReader reader = null;
			UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
			try {
				// try to read the multiSample file from the zipped directory
				try {
					reader = new DataFileReader(dir.getPath() + "/multisample.txt");
					while(reader.nextRecord()) {
						MultiSample multiSample = new MultiSample();
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(multiSample, MultiSample.class, map);
						// Every imported multi sample gets origin 4, and its sound file is set
						// only when soundFileDir already holds <uniqueId>.ogg; the ogg inside the
						// archive is not copied.
						multiSample.setOrigin(4);
						// use an already present sound file
						multiSample.setSoundFile("");
						File ogg = new File(CommunityService.soundFileDir, uniqueId+ ".ogg");
						if(ogg.exists()) {
							multiSample.setSoundFile(CommunityService.soundFileDir + "/" + uniqueId + ".ogg");
						}
						boolean alreadyExists = false;
						for(MultiSample existingSample : multiSamples) {
							if(existingSample.getUniqueId().equals(multiSample.getUniqueId())) {
								alreadyExists = true;
								break;
							}
						}
						if(!alreadyExists) {
							MultiSample alreadyPersistedSample = dbHelper.queryFirst(MultiSample.class, multiSample.getUniqueId());
							// A multi sample that is already stored ends the import at once with
							// index 0, nothing queued is saved, and the extracted folder stays in
							// place.
							if(alreadyPersistedSample != null) {
								multiSamples.add(alreadyPersistedSample);
								// the multi sample exists already, nothing more is imported
								return loopPackInfo;
							} else {
								multiSamples.add(multiSample);
								unitOfWork.markChanged(multiSample);
							}
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.index = 2;
					loopPackInfo.variants.add(dir.getPath() + "/multisample.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// samplenotes
				try {
					reader = new DataFileReader(dir.getPath() + "/samplenotes.txt");
					while(reader.nextRecord()) {
						SampleNote sampleNote = new SampleNote();
						Map<String, Object> map = readRecord(reader);
						DatabaseHelper.fillFromMap(sampleNote, SampleNote.class, map);
						boolean found = false;
						String referencedMultiSampleId = (String)map.get("REF");
						for(MultiSample multiSample : multiSamples) {
							if(multiSample.getUniqueId().equals(referencedMultiSampleId)) {
								// Notes are saved only for a multi sample without a database id,
								// which here is the new one queued above.
								if(multiSample.getId() == null) {
									sampleNotes.add(sampleNote);
									sampleNote.setMultiSample(multiSample);
									sampleNote.save(unitOfWork);
								}
								found = true;
								break;
							}
						}
						if(!found) {
							loopPackInfo.index = 3;
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.index = 2;
					loopPackInfo.variants.add(dir.getPath() + "/samplenotes.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// sample
				try {
					reader = new DataFileReader(dir.getPath() + "/samples.txt");
					while(reader.nextRecord()) {
						Map<String, Object> map = readRecord(reader);
						Sample sample = new Sample();
						DatabaseHelper.fillFromMap(sample, Sample.class, map);
						sample.setOrigin(4);
						String referencedMultiSampleId = (String)map.get("REF");
						Sample alreadyPersistedSample = dbHelper.queryFirst(Sample.class, sample.getUniqueId());
						for(SampleNote sampleNote : sampleNotes) {
							if(sampleNote.getUniqueId().equals(referencedMultiSampleId)) {
								// A stored sample is linked to the note when its hash is valid; a
								// sample not in the database sets index 3 and is not created.
								if(alreadyPersistedSample != null) {
									// only link the existing sample
									if(SampleUtils.isSampleHashValid(alreadyPersistedSample)) {
										unitOfWork.addLink(new RelationLink(sampleNote, alreadyPersistedSample, "R_sampleNote_sample"));
									} else {
										loopPackInfo.layers.add(alreadyPersistedSample);
										loopPackInfo.index = 4;
									}
								} else {
									loopPackInfo.index = 3;
								}
								break;
							}
						}
					}
				} catch(Exception ex) {
					// didn't work
					loopPackInfo.index = 2;
					loopPackInfo.variants.add(dir.getPath() + "/samples.txt");
				} finally {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				// Queued objects are saved only when no step set an index.
				if(loopPackInfo.index == 0) {
					unitOfWork.saveLenient();
				}
				deleteRecursively(dir);
			} catch(Exception ex) {
				loopPackInfo.index = 5;
			}
		} else {
			loopPackInfo.index = 2;
		}
		return loopPackInfo;
	}

	/**
	 * Imports with origin 4.
	 */
	public static void importSampleFromZip(String zipDir, String uniqueId, DatabaseHelper dbHelper) {
		importSample(zipDir, uniqueId, dbHelper, 4);
	}

	/**
	 * Imports a sample zip written by exportSample and returns without change when the id is
	 * already stored. Any failure before the category step returns before saveLenient is called,
	 * so the sample is never saved; category and recording failures are ignored and the sample is
	 * still saved.
	 */
	public static void importSample(String zipDir, String uniqueId, DatabaseHelper dbHelper, int origin) {
		Sample existingSample = dbHelper.queryFirst(Sample.class, uniqueId);
		if(existingSample != null) {
			return;
		}
		File zipfile = new File(zipDir, uniqueId + ".zip");
		boolean paths = true;
		// For this one unique id the archive is extracted with the second argument set to false.
		if("c4b5497a-b86b-4c3b-822c-e9554bc8eb78".equals(uniqueId)) {
			paths = false;
		}
		String extractDir = ZipUtil.extractArchive(zipfile.getPath(), paths);
		if(extractDir == null) {
			return;
		}
		// The folder is taken as zipDir/<uniqueId>, regardless of the name extractArchive
		// returned.
		File dir = new File(zipDir, uniqueId);
		DataFileReader reader = null;
		UnitOfWork unitOfWork = new UnitOfWork(dbHelper);
		Sample sample = null;
		try {
			reader = new DataFileReader(dir.getPath() + "/sample.txt");
			// only the first record is read
			if(reader.nextRecord()) {
				Map<String, Object> map = readRecord(reader);
				sample = new Sample();
				DatabaseHelper.fillFromMap(sample, Sample.class, map);
				// tags are stored in the description column
				if(map.get("tags") != null) {
					sample.setDescription((String)map.get("tags"));
				}
				sample.setOrigin(origin);
				if(sample.getDescription() == null) {
					sample.setDescription("");
				}
				// Checks again with the id from the file, which can differ from the id the zip was
				// named after.
				if(dbHelper.queryFirst(Sample.class, sample.getUniqueId()) != null) {
					return;
				}
				if(SampleUtils.isSampleHashValid(sample)) {
					sample.persist(unitOfWork);
					String logentry = "Copying new Sample: " + sample.getName();
					// With overwrite false, copySampleFile copies the audio into internal/samples;
					// a failure drops the whole import.
					if(!copySampleFile(sample, dir, false)) {
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}
		} catch(Exception ex) {
			// didn't work
			return;
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {}
		}
		try {
			reader = new DataFileReader(dir.getPath() + "/categories.txt");
			List<String> categoriesAdded = new ArrayList<String>();
			while (reader.nextRecord()) {
				Map<String, Object> map = readRecord(reader);
				boolean typeExists = false;
				// The type column is present in files written by exportSample; only then may a
				// category that is not uniquely stored be created.
				if(map.get("type") != null) {
					typeExists = true;
				}
				Category category = new Category();
				DatabaseHelper.fillFromMap(category, Category.class, map);
				if(category.getName() == null || category.getName().trim().length() == 0) {
					continue;
				}
				// query category in database, obtain first category that matches
				List<Category> existing = dbHelper.query(Category.class, "name = '" + DatabaseHelper.escapeQuotes(category.getName()) + "'");
				Category foundCategory = null;
				// Exactly one stored match is reused; with none or several matches, a new category
				// is persisted when the type column exists, and otherwise the row is dropped.
				if(existing.size() == 1) {
					foundCategory = existing.get(0);
				} else if(typeExists) {
					category.persist(unitOfWork);
					foundCategory = category;
				}
				if(foundCategory != null) {
					// categoriesAdded prevents a second link when two rows resolve to the same
					// category name.
					if(!categoriesAdded.contains(foundCategory.getName())) {
						unitOfWork.addLink(new RelationLink(sample, foundCategory, "R_sample_category"));
						categoriesAdded.add(foundCategory.getName());
					}
				}
			}
		} catch(Exception ex) {
			// didn't work
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {}
		}
		// recording
		try {
			reader = new DataFileReader(dir.getPath() + "/recording.txt");
			// only the first record is read
			if(reader.nextRecord()) {
				Map<String, Object> map = readRecord(reader);
				Recording recording = new Recording();
				DatabaseHelper.fillFromMap(recording, Recording.class, map);
				// The recording takes the same origin as the sample and is always stored with both
				// protection flags cleared; an existing recording with the same unique id has its
				// row updated.
				recording.setOrigin(origin);
				recording.setCopyrightProtected(false);
				recording.setSamplesProtected(false);
				Recording alreadyPersistedRecording = dbHelper.queryFirst(Recording.class, recording.getUniqueId());
				if(alreadyPersistedRecording != null) {
					recording.setId(alreadyPersistedRecording.getId());
				}
				recording.write(unitOfWork);
				unitOfWork.addLink(new RelationLink(sample, recording, "R_sample_recording"));
			}
		} catch(Exception ex) {
			// didn't work
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {}
		}
		// sample is non-null here, since every path that leaves it null returned above.
		unitOfWork.saveLenient();
		AppSession.getInstance().addSample(sample);
	}

	/** Returns the directory where the project exports should be stored. */
	private static File projectExportDir(Project project, boolean uploadExport) {
		// Upload exports use the unique id as folder name, others the project name.
		return projectExportDir("projects",uploadExport?project.getUniqueId():project.getName(), uploadExport);
	}

	/** Returns the export directory for the given type and id, creating missing directories. */
	private static File projectExportDir(String type, String id, boolean isUploadExport) {
		File externalStorage = null;
		boolean writable = false;
		boolean readable = false;
		// Only a writable mount (MEDIA_MOUNTED) yields a folder; read-only or missing storage
		// returns null.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			writable = true;
			readable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			readable = true;
		}
		if(writable && readable) {
			try {
				// Everything is based on the app data directory except non-upload project exports,
				// which use the export directory; e.g. exportSample gets <app
				// data>/uFXloops/upload/samples and a normal project export gets <export
				// dir>/uFXloops/export/projects/<name>.
				externalStorage = SampleUtils.getAppDataDir();
				if("projects".equals(type) && !isUploadExport) {
					externalStorage = SampleUtils.getExportDir();
				}
				// check that the directories exist, if not create them one after the other
				AppSession.getInstance();
				externalStorage = new File(externalStorage, "uFXloops");
				boolean success = false;
				// The loop body runs once: a failed mkdir breaks out with success false, otherwise
				// success is set true at the end. Levels that already exist are left as they are.
				while(!success) {
					if(!externalStorage.exists()) {
						success = externalStorage.mkdir();
						if(!success) break;
					}
					if(isUploadExport) {
						externalStorage = new File(externalStorage, "upload");
					} else {
						externalStorage = new File(externalStorage, "export");
					}
					if(!externalStorage.exists()) {
						success = externalStorage.mkdir();
						if(!success) break;
					}
					externalStorage = new File(externalStorage, type);
					if(!externalStorage.exists()) {
						success = externalStorage.mkdir();
						if(!success) break;
					}
					if(id != null) {
						externalStorage = new File(externalStorage, id);
						if(!externalStorage.exists()) {
							success = externalStorage.mkdir();
							if(!success) break;
						}
					}
					success = true;
				}
				if(success) {
					return externalStorage;
				} else {
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
		} else {
			return null;
		}
	}

	/** Write Header of the flat files to the print writer. */
	private static void writeColumnHeader(PrintWriter writer, List<String> columns, boolean setReferenceId) {
		// With setReferenceId true the header starts with REF, e.g. columns name and bpm give
		// REF;name;bpm. Rows of the same file must then be written with a non-null foreign key so
		// the columns line up.
		if(setReferenceId) {
			writer.print("REF");
			writer.print(';');
		}
		for(int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			if(i == (columns.size() - 1)) {
				writer.println(column);
			} else {
				writer.print(column);
				writer.print(';');
			}
		}
	}

	/** Write rows of a flat file table to the print writer. */
	private static void writeRows(PrintWriter writer, List<String> columns, String foreignKeyColumnValue,
			List<?> records, Class<?> type) {
		// A null list writes nothing; each element must be a BOBase.
		if(records != null) {
			for(Object o : records) {
				writeRow(writer, columns, foreignKeyColumnValue, (BOBase)o, type);
			}
		}
	}

	/** Writes a row of a flat file table to the print writer. */
	private static void writeRow(PrintWriter writer, List<String> columns, String foreignKeyColumnValue,
			BOBase bo, Class<?> type) {
		// A null object writes no line at all, which callers rely on when a sample or recording is
		// missing.
		if(bo != null) {
			if(foreignKeyColumnValue != null) {
				writer.print(foreignKeyColumnValue);
				writer.print(';');
			}
			for(int i = 0; i < columns.size(); i++) {
				String column = columns.get(i);
				// Each column is read through its getter; null values, InvocationTargetException
				// or IllegalAccessException from the getter, and types outside the list below are
				// all written as @NULL.
				Method getMethod = BeanReflector.findGetter(type, column);
				String value = null;
				try {
					Object valueObject = getMethod.invoke(bo);
					if(valueObject != null) {
						if(valueObject.getClass() == String.class) {
							value = (String)valueObject;
						} else if(valueObject.getClass() == Date.class) {
							value = displayDateFormat.format((Date)valueObject);
						} else if(valueObject.getClass() == Properties.class) {
							value = "";
							Properties properties = (Properties)valueObject;
							boolean first = true;
							for(Object key : properties.keySet()) {
								if(!first) {
									value += ",";
								} else {
									first = false;
								}
								value += key + ":" + properties.getProperty((String)key);
							}
						} else if(valueObject.getClass() == Boolean.class || valueObject.getClass() == boolean.class) {
							value = ((Boolean)valueObject).toString();
						} else if(valueObject.getClass() == Integer.class || valueObject.getClass() == int.class) {
							value = "" + valueObject;
						} else if(valueObject.getClass() == Byte.class || valueObject.getClass() == byte.class) {
							value = "" + valueObject;
						} else if(valueObject.getClass() == Short.class || valueObject.getClass() == short.class) {
							value = "" + valueObject;
						} else if(valueObject.getClass() == Long.class || valueObject.getClass() == long.class) {
							value = "" + valueObject;
						} else if(valueObject.getClass() == Float.class || valueObject.getClass() == float.class) {
							value = "" + valueObject;
						} else if(valueObject.getClass() == Double.class || valueObject.getClass() == double.class) {
							value = "" + valueObject;
						}
					}
				} catch (InvocationTargetException ex) {
				} catch (IllegalAccessException ex) {
				}
				// placeholder for empty values
				if(value == null) {
					value = "@NULL";
				}
				// Semicolons inside values are turned into commas so a value never splits into two
				// columns, e.g. Kick;Snare is written as Kick,Snare.
				value = value.replace(';', ',');
				if(i == (columns.size() - 1)) {
					writer.println(value);
				} else {
					writer.print(value);
					writer.print(';');
				}
			}
		}
	}

	/** Copies one file from source to target. An existing target is only overwritten if overwrite is set. */
	public static boolean copyFile(File source, File target, boolean overwrite) {
		// Returns false without writing when the source is missing or when the target exists and
		// overwrite is false; a failure during copying returns false and can leave a partial
		// target.
		if(!source.exists()) {
			return false;
		}
		if(target.exists()) {
			if(!overwrite) {
				return false;
			}
		}
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	/** Copies one file from source to target and scans the target. If there is a file in the target directory, it will be overwritten */
	public static boolean copyFileAndScan(Context context, File source, File target) {
		// The condition reduces to source.exists(), so an existing target is always replaced; the
		// scan is attempted only after a finished copy, and its failure does not change the
		// result.
		if((source.exists() && !target.exists()) || source.exists()) {
			try {
				InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(target);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch(Exception ex) {
				return false;
			}
			try {
				new MediaScanner(context, target.getPath());
			} catch(Exception ex) {
				// didn't work
			}
			return true;
		} else {
			return false;
		}
	}

	/** Writes comment fields into the given ogg file and creates an attribution list next to it. */
	public static void exportAttribution(Context context, DatabaseHelper dbHelper, String filename, String title, Set<String> sampleIds) {
		File file = new File(filename);
		if(file.exists()) {
			try {
				// add comment fields to the ogg file
				if(true) {
					// Writes fixed TITLE, ARTIST, ORGANIZATION, DESCRIPTION and CONTACT comment
					// fields, with ARTIST taken from the session's display name. An IOException
					// here skips the scan, but the attribution list is still written.
					VorbisCommentHeader header = new VorbisCommentHeader();
					header.vendor = "examplemedia";
					header.fields.add(new CommentField("TITLE", title));
					header.fields.add(new CommentField("ARTIST", AppSession.getInstance().getDisplayName()));
					header.fields.add(new CommentField("ORGANIZATION", "https://www.studio.example"));
					header.fields.add(new CommentField("DESCRIPTION", "Produced with the uFXloops Music Studio App for Android"));
					header.fields.add(new CommentField("CONTACT", "uFXloops is available on Google Play"));
					VorbisIO.writeComments(file, header);
					try {
						new MediaScanner(context, filename);
					} catch(Exception ex) {
						// didn't work
					}
				}
			} catch(IOException ex) {
				// didn't work
			}
			File attributionFile = new File(filename + ".attribution.txt");
			List<Sample> protectedSamples = new ArrayList<Sample>();
			List<Sample> cc_by_nc_Samples = new ArrayList<Sample>();
			List<Sample> cc_bySamples = new ArrayList<Sample>();
			List<Sample> cc0_Samples = new ArrayList<Sample>();
			Recording recording;
			Sample sample;
			// Deduplicates by sample name joined with the recording's source file name, e.g. two
			// samples named Kick cut from a.wav share the key Kicka.wav and are listed once. Only
			// samples whose recording has an author are listed, sorted by license type 1, 2, 3 or
			// 0; other types are left out.
			Map<String, Integer> sourceFiles = new HashMap<String, Integer>();
			for(String sampleId: sampleIds) {
				sample = dbHelper.queryFirst(Sample.class, sampleId);
				if(sample != null) {
					sample.loadRecording(dbHelper);
					recording = sample.getRecording();
					String soundfile = "unknown";
					if(recording != null) {
						soundfile = recording.getSourceFileName();
					}
					soundfile = sample.getName() + soundfile;
					if(sourceFiles.get(soundfile) == null && recording != null && recording.getAuthor() != null) {
						sourceFiles.put(soundfile, 0);
						// there was a recording for this sample
						if(recording.getLicenseType() == 1) {
							cc0_Samples.add(sample);
						} else if(recording.getLicenseType() == 2) {
							cc_bySamples.add(sample);
						} else if(recording.getLicenseType() == 3) {
							cc_by_nc_Samples.add(sample);
						} else if(recording.getLicenseType() == 0) {
							protectedSamples.add(sample);
						}
					}
				}
			}
			try {
				FileWriter fileWriter = new FileWriter(attributionFile);
				PrintWriter printWriter = new PrintWriter(fileWriter);
				printWriter.println("Attribution List for the Recorded Track " + filename);
				printWriter.println();
				printWriter.println("Recorded with the Android App uFXloops Music Studio Version 2.16");
				printWriter.println();
				// Sections appear in the order protected, non-commercial, attributable and zero,
				// each only when it has entries; an empty set of sample ids yields just the
				// heading and the closing notes.
				if(protectedSamples.size() > 0) {
					printWriter.println("#");
					printWriter.println("# Copyright Protected Samples");
					printWriter.println("#");
					writeAttributionLines(printWriter, protectedSamples);
				}
				if(cc_by_nc_Samples.size() > 0) {
					printWriter.println("#");
					printWriter.println("# Creative Commons Attributable Non-Commercial Samples");
					printWriter.println("#");
					writeAttributionLines(printWriter, cc_by_nc_Samples);
				}
				if(cc_bySamples.size() > 0) {
					printWriter.println("#");
					printWriter.println("# Creative Commons Attributable Samples");
					printWriter.println("#");
					writeAttributionLines(printWriter, cc_bySamples);
				}
				if(cc0_Samples.size() > 0) {
					printWriter.println("#");
					printWriter.println("# Creative Commons Zero Samples");
					printWriter.println("#");
					writeAttributionLines(printWriter, cc0_Samples);
				}
				printWriter.println();
				printWriter.println();
				printWriter.println("Please note that if copyright protected samples are listed, this track must not be published.");
				printWriter.println("If Attributable samples are listed, you must mention the original authors whereever you publish the track.");
				printWriter.println("If Attributable Non-Commercial samples are listed, you are not allowed to use the track in any commercial way.");
				printWriter.close();
				try {
					fileWriter.close();
				} catch(Exception ex) {
					// didn't work
				}
				try {
					new MediaScanner(context, filename + ".attribution.txt");
				} catch(Exception ex) {
					// didn't work
				}
			} catch(IOException ex) {
				// didn't work
			}
		} else {
		}
	}

	/**
	 * Relies on recordings already loaded by exportAttribution; samples with a null or empty
	 * author are skipped. A line reads <name>, original Author: <author>, followed by the
	 * organization when it is not null and by Artist: <artist> when the artist is not blank.
	 */
	private static void writeAttributionLines(PrintWriter printWriter, List<Sample> samples) {
		for(Sample sample: samples) {
			Recording recording = sample.getRecording();
			if(recording != null && recording.getAuthor() != null && !"".equals(recording.getAuthor())) {
				StringBuffer logline = new StringBuffer(200);
				logline.append(sample.getName()).append(", original Author: ").append(recording.getAuthor());
				logline.append(recording.getOrganization() != null ? ", " + recording.getOrganization() : "");
				if(recording.getArtist() != null && recording.getArtist().trim().length() > 0) {
					logline.append(", Artist: ").append(recording.getArtist());
				}
				printWriter.println(logline.toString());
			}
		}
	}

	/** Moves the contents of a folder to a new location, skipping subfolders whose path contains excludeFoldername. */
	public static void copyDirectoryTree(File source, File target, String excludeFoldername) {
		// create the target directory if needed
		if (!target.exists())
			target.mkdir();

		// Get a list of files and directories in the sourceDir
		String[] files = source.list();
		// Subfolders are moved recursively unless their full path contains excludeFoldername;
		// because the whole path is tested, a source whose own path contains it keeps all its
		// subfolders. Plain files are moved through moveFile.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = new File(source, files[i]);

				// move the contents of subdirectories recursively
				if (file.isDirectory() && !file.getPath().contains(excludeFoldername)) {
					copyDirectoryTree(file, new File(target, files[i]), excludeFoldername);
				} else if (!file.isDirectory()) {
					// a plain file, just move it
					moveFile(file, new File(target, files[i]));
				}
			}
		}
		// The source is deleted only when nothing is left in it, so excluded subfolders or failed
		// moves keep it in place.
		if(source.list() != null && source.list().length == 0) {
			// delete the source directory if it is empty now
			try {
				source.delete();
			} catch(Exception ex) {
			}
		}
	}

	/** Moves a file by copying it to the target and deleting the source. */
	private static boolean moveFile(File source, File target) {
		// The source is deleted only after a successful copy; a failed copy leaves it untouched
		// and returns false.
		if(copyFile(source, target, true)) {
			try {
				source.delete();
			} catch(Exception ex) {
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes the .raw file for the given recording.
	 * @param recording the Recording whose raw file is deleted
	 */
	public static void deleteRecordingRaw(Recording recording) {
		// Targets <app data>/uFXloops/internal/recordings/<uniqueId>.raw; when any level is
		// missing or the file is not writable, nothing happens.
		File externalStorageDir = SampleUtils.getAppDataDir();
		if(externalStorageDir.exists()) {
			File recordedFile;
			AppSession.getInstance();
			recordedFile = new File(externalStorageDir, "uFXloops");
			if(recordedFile.exists()) {
				recordedFile = new File(recordedFile, "internal");
				if(recordedFile.exists()) {
					recordedFile = new File(recordedFile, "recordings");
					if(recordedFile.exists()) {
						File rawFile = new File(recordedFile, recording.getUniqueId() + ".raw");
						if(rawFile.exists() && rawFile.canWrite()) {
							rawFile.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Copies a file from the source path to the recordings dir uFXloops/internal/recordings
	 * @param recordingSource the path to the source file
	 * @param audioFileInfo the AudioFileInfo to use. If null, the type is taken from the file name's extension
	 * @return a Recording with the same source file name whose raw file has the same size, or a new transient Recording;
	 *         null upon failure
	 */
	public static Recording importRecordingFile(String recordingSource, AudioFileInfo audioFileInfo,
			DatabaseHelper dbHelper) {
		File original = new File(recordingSource);
		Recording recording = null;
		if(original.exists() && original.canRead()) {
			// Only the file name is kept, e.g. /sdcard/Music/loop.wav becomes loop.wav, which is
			// later stored as the source file name.
			if(recordingSource != null && recordingSource.lastIndexOf("/") != -1) {
				recordingSource = recordingSource.substring(recordingSource.lastIndexOf("/") + 1, recordingSource.length());
			}
			File recordingsFolder;
			File externalStorageDir = SampleUtils.getAppDataDir();
			if(externalStorageDir.exists()) {
				//import
				AppSession.getInstance();
				recordingsFolder = new File(externalStorageDir, "uFXloops");
				if(!recordingsFolder.exists()) {
					recordingsFolder.mkdir();
				}
				recordingsFolder = new File(recordingsFolder, "internal");
				if(!recordingsFolder.exists()) {
					recordingsFolder.mkdir();
				}
				recordingsFolder = new File(recordingsFolder, "recordings");
				if(!recordingsFolder.exists()) {
					recordingsFolder.mkdir();
				}
				// Single quotes are removed because the name is placed in a quoted query and
				// stored, e.g. It's.mp3 becomes Its.mp3.
				String filenameClean = recordingSource.replace("'", "");
				List<Recording> existingRecordings = dbHelper.query(Recording.class, "sourceFileName='" + filenameClean + "'");
				boolean recordingExists = false;
				// A stored recording with the same source name is reused only when its raw file
				// has exactly the original's length; otherwise a new one is made even if matches
				// exist.
				if(existingRecordings.size() > 0) {
					for(Recording r : existingRecordings) {
						recording = r;
						// check if raw file was completely copied
						File completeRaw = new File(recordingsFolder, recording.getUniqueId() + ".raw");
						if(completeRaw.exists() && completeRaw.length() == original.length()) {
							recordingExists = true;
							break;
						}
					}
				}
				if(!recordingExists) {
					recording = new Recording();
					recording.setSourceFileName(filenameClean);
					// Without audioFileInfo the type follows the extension in all lower or all
					// upper case, with mp4 and mpa counting as mp3; other extensions, including
					// mixed case such as Mp3, leave the type unset.
					if(audioFileInfo == null) {
						if(filenameClean.endsWith("mp3") || filenameClean.endsWith("mpa") || filenameClean.endsWith("mp4")
								|| filenameClean.endsWith("MP3") || filenameClean.endsWith("MPA") || filenameClean.endsWith("MP4")) {
							recording.setType("mp3");
						} else if(filenameClean.endsWith("ogg") || filenameClean.endsWith("OGG")) {
							recording.setType("ogg");
						} else if(filenameClean.endsWith("wav") || filenameClean.endsWith("wave") || filenameClean.endsWith("WAV")
								|| filenameClean.endsWith("WAVE")) {
							recording.setType("wav");
						} else if(filenameClean.endsWith("aif") || filenameClean.endsWith("aiff") || filenameClean.endsWith("AIF")
								|| filenameClean.endsWith("AIFF")) {
							recording.setType("aif");
						}
					} else {
						recording.setType(audioFileInfo.format);
					}
					// The new recording gets a random unique id that also names its raw file; it
					// is returned unsaved, and a failed copy returns null.
					recording.setUniqueId(UUID.randomUUID() + "");
					File targetFile = new File(recordingsFolder, recording.getUniqueId() + ".raw");
					try {
						InputStream in = new FileInputStream(original);
						OutputStream out = new FileOutputStream(targetFile);
						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
					} catch(Exception ex) {
						// didn't work
						recording = null;
					}
				}
			}
		}
		return recording;
	}

	/**
	 * Copies a sample file from the extracted archive to uFXloops/internal/samples
	 * @return false upon error
	 */
	private static boolean copySampleFile(Sample sampleTemplate, File source, boolean overwrite) {
		boolean ok = true;
		// "mmj" samples are not copied and report success.
		if(!"mmj".equals(sampleTemplate.getFilename())) {
			File recordedFile = SampleUtils.getAppDataDir();
			AppSession.getInstance();
			recordedFile = new File(recordedFile, "uFXloops");
			File sample = new File(source, sampleTemplate.getFilename());
			boolean mp3 = false;
			if(!sample.exists() && sampleTemplate.getUniqueId() != null) {
				// fall back to the raw file named after the unique id
				sample = new File(sample.getParent(), sampleTemplate.getUniqueId() + ".raw");
				// Finding the .raw fallback switches on the .raw2 conversion after copying.
				if(sample.exists()) {
					mp3 = true;
				}
			}
			// Rejects filenames that lead outside the extracted folder, e.g. ../x, before anything
			// is created.
			if(!isInsideDirectory(source, sample)) {
				return false;
			}
			if(recordedFile.exists()) {
				recordedFile = new File(recordedFile, "internal");
				if(!recordedFile.exists()) {
					recordedFile.mkdir();
				}
			}
			if(recordedFile.exists()) {
				recordedFile = new File(recordedFile, "samples");
				if(!recordedFile.exists()) {
					recordedFile.mkdir();
				}
			}
			if(recordedFile.exists()) {
				File samplesDir = recordedFile;
				// The target keeps the name of whichever source was found and must stay inside the
				// samples folder too.
				if(mp3) {
					recordedFile = new File(samplesDir, sampleTemplate.getUniqueId() + ".raw");
				} else {
					recordedFile = new File(samplesDir, sampleTemplate.getFilename());
				}
				if(!isInsideDirectory(samplesDir, recordedFile)) {
					return false;
				}
			}
			if(sample.exists()) {
				// When overwrite is true nothing is copied and the result stays true; when it is
				// false an existing target is replaced.
				if(!overwrite) {
					try {
						// copy from the zipped folder
						InputStream in = new FileInputStream(sample);
						OutputStream out = new FileOutputStream(recordedFile);
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
						// create the .raw2 copy and remove the copied .raw file
						if(mp3) {
							// The copied .raw is deleted only when SampleFiles.createRaw2Copy
							// reports success.
							if(SampleFiles.createRaw2Copy(recordedFile, sampleTemplate)) {
								recordedFile.delete();
							}
						}
					} catch(Exception ex) {
						ok = false;
					}
				}
			} else {
				ok = false;
			}
		}
		return ok;
	}

	/** Returns true if the given file lies below the given directory. */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The separator is appended so a sibling with the same prefix does not pass, e.g.
			// /a/samples2/x is not inside /a/samples. Canonical paths resolve .. and symbolic
			// links first, and the folder itself does not count as inside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch(IOException ex) {
			return false;
		}
	}

	/**
	 * Maps every header of the current record, REF included, to its raw string value;
	 * DatabaseHelper.fillFromMap does the type conversion afterwards.
	 */
	private static Map<String, Object> readRecord(DataFileReader reader) {
		Map<String, Object> map = new HashMap<String, Object>();
		for(String header : reader.headers) {
			String value = reader.getValue(header);
			map.put(header, value);
		}
		return map;
	}

	/**
	 * A plain file passed in is not deleted; only folders are removed, children first.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				if(child.isDirectory()) {
					deleteRecursively(child);
				} else {
					child.delete();
				}
			}
			fileOrDirectory.delete();
		}
	}

	/** Return the base file name without path and extension.	 */
	public static String baseNameWithoutExtension(String filename) {
		// The extension is stripped only when the name contains a slash: dir/song.ogg gives song,
		// while song.ogg is returned unchanged and null stays null.
		if(filename != null && filename.lastIndexOf("/") != -1) {
			filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
			if(filename.lastIndexOf(".") != -1) {
				filename = filename.substring(0, filename.lastIndexOf("."));
			}
		}
		return filename;
	}

	/**
	 * Adds bytes as signed values from -128 to 127, so a file holding 0x01 and 0xFF sums to 0; a
	 * missing file or a read error gives 0.
	 */
	public static long byteSum(File file) {
		long sum = 0;
		try {
			if(file.exists()) {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					for(int i = 0; i < len; i++) {
						sum += buf[i];
					}
				}
				in.close();
			}
		} catch(Exception ex) {
			// didn't work
			sum = 0;
		}
		return sum;
	}

	/**
	 * The same signed sum over the first 10000 bytes only: the inner break stops mid-buffer and
	 * the outer one ends the read, so a 3000-byte file is summed fully and larger files contribute
	 * only their first 10000 bytes.
	 */
	public static long partialByteSum(File file) {
		long sum = 0;
		try {
			if(file.exists()) {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[1024];
				int len;
				int counter = 0;
				int max = 10000;
				while ((len = in.read(buf)) > 0) {
					for(int i = 0; i < len; i++) {
						sum += buf[i];
						counter++;
						if(counter == max) break;
					}
					if(counter == max) break;
				}
				in.close();
			}
		} catch(Exception ex) {
			// didn't work
			sum = 0;
		}
		return sum;
	}

	/**
	 * println appends a line separator after the text; true is returned only when both writers
	 * closed without error.
	 */
	public static boolean writeTextFile(String text, File file) {
		boolean done = false;
		try {
			FileWriter fileWriter = new FileWriter(file);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			printWriter.println(text);
			printWriter.close();
			fileWriter.close();
			done = true;
		} catch(Exception ex) {
			// didn't work
		}
		return done;
	}

	/**
	 * Returns null for an empty file as well as on any error.
	 */
	public static String readFirstLine(File file) {
		String firstLine = null;
		try {
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			firstLine = bufferedReader.readLine();
			bufferedReader.close();
			fileReader.close();
		} catch(Exception ex) {
			// didn't work
			firstLine = null;
		}
		return firstLine;
	}

	public static boolean hasAdBlockHostEntry() {
		boolean exists = false;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			while(true) {
				String line = reader.readLine();
				if(line == null) {
					break;
				}
				if(line.contains("admob") && line.contains("127.0.0.1") && !line.startsWith("#")) {
					exists = true;
					break;
				}
			}
			reader.close();
		} catch(Exception ex) {
			// didn't work
		}
		return exists;
	}

	/** Imports a directory containing raw2 files. */
	public static void importRaw2Files(String zipFile) {
		// Extracts next to the zip and imports every file accepted by Raw2Filter; when there is no
		// such file, the method returns before the extracted folder is deleted.
		String dirname = ZipUtil.extractArchive(zipFile, true);
		if(dirname == null) {
			return;
		}
		File dir = new File(new File(zipFile).getParentFile(), dirname);
		if(dir.exists()) {
			try {
				File[] files = dir.listFiles(new Raw2Filter());
				if(files.length == 0) {
					return;
				}
				for(File file : files) {
					importRaw2File(file);
				}
			} catch(Exception ex) {
				// didn't work
			}
			deleteRecursively(dir);
		}
	}

	/**
	 * For abc.raw2 the matching abc.raw must exist in SampleFiles.samplesDirectory. The .raw2 is
	 * copied there, replacing any file of that name, and the .raw is deleted only after the copy
	 * finished.
	 */
	private static boolean importRaw2File(File raw2File) {
		if(raw2File.getName().endsWith(".raw2")) {
			File sourceFile = new File(SampleFiles.samplesDirectory, raw2File.getName().substring(0, raw2File.getName().length() - 5) + ".raw");
			if(!sourceFile.exists()) {
				String logentry = "There is no .raw file for " + raw2File.getName() + ", will not copy";
				return false;
			}
			File targetFile = new File(SampleFiles.samplesDirectory, raw2File.getName());
			targetFile.exists();
			try {
				InputStream in = new FileInputStream(raw2File);
				OutputStream out = new FileOutputStream(targetFile);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				sourceFile.delete();
				return true;
			} catch(Exception ex) {
				// didn't work
			}
		}
		return false;
	}
}
