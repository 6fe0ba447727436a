/*
 * Background thread that fetches the server's download list and brings each listed sample,
 * instrument and project into the local data model. A pass first reports items already stored
 * locally and reloads the list. It then marks every listed owner pending in AppSession and handles
 * samples, instruments and projects in that order through importEntry, which downloads a zip into
 * a per-type import folder, imports it and reports the item. Progress goes to notification id 1,
 * and success and failure counts live on the service so they span all three loops. Passes repeat
 * while repeatRequested is set.
 */
package de.norrelia.ufxloops;

import android.app.Notification;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.library.ItemTypes;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.export.ProjectExporter;
import de.norrelia.ufxloops.model.JsonModel;
import de.norrelia.ufxloops.model.LibraryListing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

final class ContentDownloadThread extends Thread {


	private ContentDownloadThread(final CommunityService service_) {
		service = service_;
	}

	ContentDownloadThread(final CommunityService service_, final byte unused) {
		this(service_);
	}

	final CommunityService service;
	/**
	 * Checked at the end of each pass. When set, the counters are zeroed, the flag is cleared and
	 * another pass runs; otherwise the thread exits after one pass.
	 */
	public boolean repeatRequested = false;


	/**
	 * Set by requestStop and checked before each pass, before each item and before reporting a
	 * download. It does not interrupt a download already in progress.
	 */
	private boolean stopRequested = false;
	/**
	 * Set only when importEntry returns false. An exception in an item loop increments
	 * failureCount without setting it.
	 */
	private boolean failed = false;


	
	public final void requestStop() {
		stopRequested = true;
	}
	
	
	/**
	 * Reports whether any item import on this thread returned false; the flag is not reset between
	 * passes.
	 */
	public final boolean hasFailed() {
		return failed;
	}
	
	
	/**
	 * The method is synchronized on the thread object, so concurrent calls to run on the same
	 * instance execute one at a time.
	 */
	@Override
	public final synchronized void run() {

		// If the import folders cannot be created, nothing is downloaded and pendingKeys is not
		// cleared.
		if (!CommunityService.createFolders(service)) {
			return;
		}
		
		OuterDownloadLoop: while (!stopRequested) {			
			
			// Snapshot of successCount at the start of the pass, so the pending figure counts only
			// this pass's successes. With 5 listed items, a snapshot of 2 and successCount 4,
			// pending shows 5 - (4 - 2) = 3.
			int pendingAmount = service.successCount;
			
			
			LibraryListing libraryListing = ApiClient.getInstance().getDownloadList();
			
			
			// Index 0 is taken as a successful listing; a null listing or any other index ends the
			// thread.
			if ((libraryListing != null) && (libraryListing.getIndex() == 0)) {
				
				
				// report items that already exist locally and reload the download list
				
				boolean instrumentNotIncluded = false;
				// Collects the revisions of listed items whose owner already exists locally. The
				// flag above is true when at least one such item was found.
				List<Integer> primaryKeys = new ArrayList<Integer>();
				
				if (libraryListing.getSamples() != null) {
					for (ItemTypes bo : libraryListing.getSamples()) {
						// Listing entries are matched to local records by owner, but they are sent
						// back to the server by revision.
						Object resultObject = service.dataModel.queryFirst(Sample.class, bo.getOwner());
						if (resultObject != null) {
							primaryKeys.add(bo.getRevision());
							instrumentNotIncluded = true;
						}
					}
				}
				
				if (libraryListing.getInstruments() != null) {
					for (ItemTypes bo : libraryListing.getInstruments()) {
						Object resultObject = service.dataModel.queryFirst(MultiSample.class, bo.getOwner());
						if (resultObject != null) {
							primaryKeys.add(bo.getRevision());
							instrumentNotIncluded = true;
						}
					}
				}
				
				if (instrumentNotIncluded) {
					Integer[] getDownloadItemsParams = primaryKeys.toArray(new Integer[0]);
					// The listing is reloaded only when this call returns index 0. A null reload
					// keeps the earlier listing.
					JsonModel getDownloadItemsResult = ApiClient.getInstance().getDownloadItems(getDownloadItemsParams);
					if ((getDownloadItemsResult != null) && (getDownloadItemsResult.getIndex() == 0)) {
						LibraryListing reloadedListing = ApiClient.getInstance().getDownloadList();
						if (reloadedListing != null) {
							libraryListing = reloadedListing;
						}
					}
				}
				
				
				// mark as pending download
				
				if (libraryListing.getSamples() != null) {
					for (ItemTypes item : libraryListing.getSamples()) {
						// Every owner in the possibly reloaded listing is marked pending before
						// any download starts. importEntry marks each one done, and run clears all
						// pending keys when it ends.
						AppSession.getInstance().markPending(item.getOwner());
					}
				}
				if (libraryListing.getInstruments() != null) {
					for (ItemTypes item : libraryListing.getInstruments()) {
						AppSession.getInstance().markPending(item.getOwner());
					}
				}
				if (libraryListing.getProjects() != null) {
					for (ItemTypes item : libraryListing.getProjects()) {
						AppSession.getInstance().markPending(item.getOwner());
					}
				}
				
				// downloads for each type
				
				int itemsTotalCount = 0;
				
				// The total across all three lists feeds the pending count in every progress
				// notification.
				if (libraryListing.getSamples() != null) {
					itemsTotalCount = itemsTotalCount + libraryListing.getSamples().size();
				}
				if (libraryListing.getInstruments() != null) {
					itemsTotalCount = itemsTotalCount + libraryListing.getInstruments().size();
				}				
				if (libraryListing.getProjects() != null) {
					itemsTotalCount = itemsTotalCount + libraryListing.getProjects().size();
				}				
				
				List<ItemTypes> sampleItems = null;
				List<ItemTypes> instrumentItems = null;
				List<ItemTypes> projectItems = null;
				
				// A null list is replaced by an empty one further down, so the final size check
				// can treat all three lists alike.
				sampleItems = libraryListing.getSamples();
				if (sampleItems != null) {
					int i = 0;
					int itemsRemainingCount = 0;
					ItemTypes itemData;
					while (i < sampleItems.size()) {
						// This loop checks only stopRequested before each item. It also ends on an
						// import failure or an exception.
						if (stopRequested) {
							break;
						}
						itemData = (ItemTypes) sampleItems.get(i);
						try {
							// Title and icon are set again for each item before the progress text
							// is posted under id 1, which replaces the previous progress
							// notification.
							service.notificationBuilder
									.setContentTitle(service
											.getResources().getString(
													R.string.downloadservice_name))
									.setSmallIcon(R.drawable.ufx_upload_icon);
							itemsRemainingCount = itemsTotalCount
									- (service.successCount - pendingAmount);
							Notification notification = service.notificationBuilder.setContentText(
									"RUNNING... Pending: " + itemsRemainingCount + " - Successful: "
											+ (service.successCount)).getNotification();
							service.notificationManager.notify(1, notification);
							
							int primaryKey = itemData.getRevision();
							String owner = itemData.getOwner();
							// importEntry returns true for items already stored locally, so those
							// count as successes too.
							boolean importResult = importEntry(ItemTypes.sampleType, primaryKey, owner, itemData.getPath());
							if (importResult) {
								String message = "Import of Sample " + owner + " complete.";
								service.successCount++;
							} else {
								service.failureCount++;
								// An import failure sets failed, which suppresses the completion
								// notice at the end of the pass.
								failed= true;
								service.notificationBuilder.setContentText("Error, check freespace and restart uFXloops.");
								notification = service.notificationBuilder.getNotification();
								service.notificationManager.notify(1, notification);
								break;
							}
							
						} catch (Exception e) {
							// Any exception in this item, from notification or download code,
							// shows this message and ends the sample loop without setting failed.
							service.notificationBuilder.setContentText("Server not reachable");
							Notification notification = service.notificationBuilder.getNotification();
							service.notificationManager.notify(1, notification);
							service.failureCount++;
							break;
						}						
						
						
						i++;
					}
				} else {
					sampleItems = new ArrayList<ItemTypes>();
				}

				instrumentItems = libraryListing.getInstruments();
				if (instrumentItems != null) {
					int itemsRemainingCount = 0;
					ItemTypes itemData;
					int i = 0;
					while (i < instrumentItems.size()) {
						
						// A failure counted earlier in this pass, whether from an import or an
						// exception, skips all remaining instruments and projects.
						if (stopRequested) {
							break;
						} else if (service.failureCount > 0) {
							// error in one of the last downloads (mostly storage)
							// retry later
							break;
						}
						
						itemData = (ItemTypes) instrumentItems.get(i);
						try {
							
							service.notificationBuilder
									.setContentTitle(service
											.getResources().getString(
													R.string.downloadservice_name))
									.setSmallIcon(R.drawable.ufx_upload_icon);
							itemsRemainingCount = itemsTotalCount
									- (service.successCount - pendingAmount);
							Notification notification = service.notificationBuilder.setContentText(
									"RUNNING... Pending: " + itemsRemainingCount + " - Successful: "
											+ (service.successCount)).getNotification();
							service.notificationManager.notify(1, notification);
							
							int primaryKey = itemData.getRevision();
							String owner = itemData.getOwner();
							boolean importResult = importEntry(ItemTypes.instrumentType, primaryKey, owner, itemData.getPath());
							if (importResult) {
								String message = "Import of Instrument " + owner + " complete.";
								service.successCount++;
							} else {
								service.failureCount++;
								failed = true;
								service.notificationBuilder.setContentText("Error, check freespace and restart uFXloops.");
								notification = service.notificationBuilder.getNotification();
								service.notificationManager.notify(1, notification);
								break;
							}
							
						} catch (Exception e) {
							service.notificationBuilder.setContentText("Server not reachable");
							Notification notification = service.notificationBuilder.getNotification();
							service.notificationManager.notify(1, notification);
							service.failureCount++;
							break;
						}						
						
						i++;
					}
				} else {
					instrumentItems = new ArrayList<ItemTypes>();
				}

				projectItems = libraryListing.getProjects();
				if (projectItems != null) {
					int i = 0;
					int itemsRemainingCount = 0;
					ItemTypes itemData;
					while (i < projectItems.size()) {
						
						if (stopRequested) {
							break;
						} else if (service.failureCount > 0) {
							// error in one of the last downloads (mostly storage)
							// retry later
							break;
						}						
						
						itemData = (ItemTypes) projectItems.get(i);
						try {
							service.notificationBuilder
									.setContentTitle(service
											.getResources().getString(
													R.string.downloadservice_name))
									.setSmallIcon(R.drawable.ufx_upload_icon);
							itemsRemainingCount = itemsTotalCount
									- (service.successCount - pendingAmount);
							Notification notification = service.notificationBuilder.setContentText(
									"RUNNING... Pending: " + itemsRemainingCount + " - Successful: "
											+ (service.successCount)).getNotification();
							service.notificationManager.notify(1, notification);
							
							int primaryKey = itemData.getRevision();
							String owner = itemData.getOwner();							
							boolean importResult = importEntry(ItemTypes.projectType, primaryKey, owner, itemData.getPath());
							if (importResult) {
								String message = "Import of Project " + owner + " complete.";
								service.successCount++;
							} else {
								service.failureCount++;
								failed = true;
								service.notificationBuilder.setContentText("Error, check freespace and restart uFXloops.");
								notification = service.notificationBuilder.getNotification();
								service.notificationManager.notify(1, notification);								
								break;
							}
							
							
						} catch (Exception e) {
							service.notificationBuilder.setContentText("Server not reachable");
							Notification notification = service.notificationBuilder.getNotification();
							service.notificationManager.notify(1, notification);
							service.failureCount++;
							break;
						}						
						
						
						
						i++;
					}
				} else {
					projectItems = new ArrayList<ItemTypes>();
				}

								
				
				// If any list had entries and the pass neither failed nor stopped, the final
				// counts are shown. If all lists were empty, the notification is removed;
				// otherwise the last error or progress text stays.
				if ((sampleItems.size() > 0) || (instrumentItems.size() > 0)
						|| (projectItems.size() > 0)) {							
					if ((!failed) && (!stopRequested)) {						
						Notification notification = service.notificationBuilder.setContentText(
								"Complete...   - Successful: " + service.successCount
										+ " - Failed: " + service.failureCount).getNotification();
						service.notificationManager.notify(1, notification);
					}					
				} else {
					service.notificationManager.cancel(1);
				}

			} else {
				break OuterDownloadLoop;
			}

			
			// Counters are zeroed on both branches, so the next pass starts from 0.
			if (repeatRequested) {
				repeatRequested = false;			
				service.successCount = 0;
				service.failureCount = 0;
			} else {
				service.successCount = 0;
				service.failureCount = 0;
				break OuterDownloadLoop;
			}
			
		}
		
		// Runs whenever the loop ends after the folders were created, so owners left unfinished
		// drop out of the pending set.
		AppSession.getInstance().pendingKeys.clear();
		
	}



	/**
	 * Imports one sample zip already downloaded to the sample import folder and named by owner. An
	 * existing record returns true at once. Otherwise the zip is imported, the extracted folder
	 * and the zip are deleted whatever the outcome, and the record is queried again; it is added
	 * to AppSession only when found. Returns false if the import threw, the cleanup threw or the
	 * record is still missing.
	 */
	private boolean importSample(final String pk) {
		boolean importResult = true;
		
		Object instance = service.dataModel.queryFirst(Sample.class, pk);
		if (instance != null) {
			String message = "sample " +pk +"exists - ok";
		} else {
			String message = "sample " +pk +"does not exist - ok";
			try {
				ProjectExporter
						.importSampleFromZip(CommunityService.sampleImportDir, pk,
								service.dataModel);
			} catch (final Exception e) {
				importResult = false;
			}
			
			try {
				File zip = new File(CommunityService.sampleImportDir, pk + ".zip");
				File path = new File(CommunityService.sampleImportDir, pk);
				ProjectExporter.deleteRecursively(path);
				zip.delete();
					
				instance = service.dataModel.queryFirst(Sample.class, pk);
				if (instance != null) {
					Sample sample = (Sample) instance;
					AppSession.getInstance().addSample(sample);		
				} else {
					importResult = false;
				}
			} catch (final Exception e) {
				importResult = false;
			}
		}
		
		return importResult;
	}


	/**
	 * Same flow for instruments, except the import status and its exceptions are ignored. Success
	 * depends only on the record existing after the instrument folder and zip are cleaned up.
	 */
	private boolean importMultiSample(final String pk) {
		boolean importResult = true;
		Object instance = service.dataModel.queryFirst(MultiSample.class, pk);
		if (instance == null) {
			
			try {
				int importStatus = ProjectExporter
						.importMultiSampleZip(CommunityService.instrumentImportDir, pk, service.dataModel).index;
			} catch (Exception e) {
			}
			importResult = false;

			try {
				File zip = new File(CommunityService.instrumentImportDir, pk + ".zip");
				File path = new File(CommunityService.instrumentImportDir, pk);
				ProjectExporter.deleteRecursively(path);
				zip.delete();
				
				instance = service.dataModel.queryFirst(MultiSample.class, pk);
				importResult = instance != null;
			} catch (final Exception e) {
				importResult = false;
			}

		}
		
		
		return importResult;
	}

	
	/**
	 * Same rule as importMultiSample, applied to projects in the project import folder.
	 */
	private boolean importProject(final String pk) {
		
		boolean importResult = true;
		
		Object instance = service.dataModel.queryFirst(Project.class, pk);
		if (instance == null) {			
			try {
				int importStatus = ProjectExporter.importProjectZip(CommunityService.projectImportDir, pk, service.dataModel).index;			
			} catch (Exception e) {
			}
			importResult = false;
			
			// clean up and reload the imported project
			try {
				File zip = new File(CommunityService.projectImportDir, pk + ".zip");
				File path = new File(CommunityService.projectImportDir, pk);
				ProjectExporter.deleteRecursively(path);
				zip.delete();
				
				instance = service.dataModel.queryFirst(Project.class, pk);
				importResult = instance != null;
				
			} catch (Exception e) {
				importResult = false;
			}	
		}
		
		
		return importResult;
	}


	
	/**
	 * Handles one listing entry. An owner that is not a plain file name is refused, since the
	 * owner names the zip and folder on disk. An entry whose record already exists is reported and
	 * marked done without downloading. Otherwise the file is downloaded and then imported by type;
	 * an unknown type fails in downloadFile. On success the entry is reported and marked done
	 * unless a stop was requested, in which case true is still returned but the owner stays
	 * pending.
	 */
	private boolean importEntry(String type_, int pk, String owner_, String fileUrl) {
		if (!isPlainFileName(owner_)) {
			return false;
		}
		boolean downloadedToFile = true;
		if (ItemTypes.sampleType.equals(type_)) {
			Object resultObject = service.dataModel.queryFirst(Sample.class, owner_);
			if ((resultObject != null)) {
				String message = "fake download call " +pk;
				reportDownload(type_, pk);					
				message = "fake download processed " +owner_;
				AppSession.getInstance().markDone(owner_);
				return downloadedToFile;				
			}
			
		} else if (ItemTypes.instrumentType.equals(type_)) {
			Object resultObject = service.dataModel.queryFirst(MultiSample.class, owner_);
			if ((resultObject != null)) {
				reportDownload(type_, pk);
				String message = "fake download processed " +owner_;					
				AppSession.getInstance().markDone(owner_);
				return downloadedToFile;					
			}
			
		} else if (ItemTypes.projectType.equals(type_)) {
			Object resultObject = service.dataModel.queryFirst(Project.class, owner_);
			if ((resultObject != null)) {
				reportDownload(type_, pk);					
				String message = "fake download processed " +owner_;
				AppSession.getInstance().markDone(owner_);
				return downloadedToFile;					
			}
		}

		downloadedToFile = downloadFile(type_, pk, owner_, fileUrl);		
		if (downloadedToFile) {
			if (ItemTypes.sampleType.equals(type_)) {
				downloadedToFile = importSample(owner_);
			} else if (ItemTypes.instrumentType.equals(type_)) {
				downloadedToFile = importMultiSample(owner_);
			} else if (ItemTypes.projectType.equals(type_)) {
				downloadedToFile = importProject(owner_);
			}
		}
		
		if ((downloadedToFile) && (!stopRequested)) {
			reportDownload(type_, pk);				
			AppSession.getInstance().markDone(owner_);
		}
		
		return downloadedToFile;
	}


	
	/**
	 * Downloads the item zip from api/download/get into the type's import folder as owner.zip,
	 * then fetches a second file. For samples this is a .raw2 file; for the other types it is an
	 * .ogg preview in the cache. Each stream is read fully into memory before its file is written.
	 */
	private static boolean downloadFile(final String type_, final int pk, final String owner, final String url) {
		boolean result = false;
		
		String message = "downloading " +owner;
		
		
		InputStream instrumentInput = null;
		try {
			ApiClient.getInstance();
			StringBuilder urlBuff = new StringBuilder();
			// Query string for the zip request, for example t= followed by the type, then
			// &primaryKey=42&setStatus=false for key 42.
			urlBuff.append("t=").append(type_).append("&primaryKey=").append(pk).append("&setStatus=false");
			instrumentInput = ApiClient.openGetStream(
					"api/download/get", urlBuff.toString(), true, false);
			File zip = null;
			// An unknown type leaves zip null, so opening the output stream throws and the method
			// returns false.
			if (ItemTypes.sampleType.equals(type_)) {
				zip = new File(CommunityService.sampleImportDir, owner + ".zip");
			} else if (ItemTypes.instrumentType.equals(type_)) {
				zip = new File(CommunityService.instrumentImportDir, owner + ".zip");
			} else if (ItemTypes.projectType.equals(type_)) {
				zip = new File(CommunityService.projectImportDir, owner + ".zip");
			}											
			BufferedInputStream instrumentBufferedInput = new BufferedInputStream(instrumentInput);
			ByteArrayBuffer instrumentBaf = new ByteArrayBuffer(5000);
			while (true) {
				int current = instrumentBufferedInput.read();
				if (current == -1) {
					break;
				}
				instrumentBaf.append((byte) current);
			}
			FileOutputStream instrumentOutput = new FileOutputStream(zip);
			instrumentOutput.write(instrumentBaf.toByteArray());
			instrumentOutput.flush();
			instrumentOutput.close();			
			
		} catch (final Exception e) {
			result = false;
			return result;
		} finally {			
			try {
				// When the open call failed, the stream is null here; the exception from closing
				// it is ignored.
				instrumentInput.close();
			} catch (final Exception e) {
			}
		}
	
		
		
		// download samples rawfile if required
		
		if (ItemTypes.sampleType.equals(type_)) {
			
			// With no URL a sample fails, because result is still false at this point.
			if (url == null) {
				// download failed
				try {instrumentInput.close(); } catch (final Exception e) {}
			} else {
				
				try {
					// The last four characters of the URL are replaced, so a URL ending in
					// "/beat.ogg" becomes "/beat.raw2".
					String sampleName = url.substring(0, url.length() -4);
					String fileUrl = sampleName +".raw2";
					ApiClient.getInstance();
					instrumentInput = ApiClient.openStream(fileUrl);										
					
					
					File instrumentFile = null;
					File instrumentDir;

					
					// The raw file goes into a folder named after the owner inside the sample
					// import folder, the same path importSample deletes after its import.
					instrumentDir = new File(CommunityService.sampleImportDir, owner);
					if (!instrumentDir.exists()) {
						instrumentDir.mkdir();
					} else if (!instrumentDir.isDirectory()) {
						result = false;
						try {instrumentInput.close(); } catch (final Exception e) {}
						return result;	
					}
					instrumentFile = new File(instrumentDir, owner + ".raw2");
					// An older raw file is deleted so the new one replaces it.
					if (instrumentFile.exists()) {
						instrumentFile.delete();
					}

					
					BufferedInputStream instrumentBufferedInput = new BufferedInputStream(instrumentInput);
					ByteArrayBuffer instrumentBaf = new ByteArrayBuffer(5000);
					while (true) {
						int current = instrumentBufferedInput.read();
						if (current == -1) {
							break;
						}
						instrumentBaf.append((byte) current);
					}
					FileOutputStream instrumentOutput = new FileOutputStream(instrumentFile);
					instrumentOutput.write(instrumentBaf.toByteArray());
					instrumentOutput.flush();
					instrumentOutput.close();		
					
					result = true;
					
				} catch (final Exception e) {
					try {instrumentInput.close(); } catch (final Exception ex) {}					
					result = false;
					return result;	
				} finally {			
					try {
						instrumentInput.close();
					} catch (final Exception e) {
					}
				}			
				
				
			}
			
			
		} else {
		
			
			
			// For instruments and projects a missing URL is no error; the zip alone counts as
			// success.
			if (url == null) {
				// nothing to download
				try {instrumentInput.close(); } catch (final Exception e) {}
				result = true;
			} else {		
				// download the ogg file unless it is already cached
				
				try {
					message = "community client -> download ogg file: " +url;
					
					String fileUrl = url;
					ApiClient.getInstance();
					instrumentInput = ApiClient.openStream(fileUrl);
					File instrumentFile = new File(CommunityService.oggCacheDir, owner + ".ogg");
					
					// An owner.ogg already in the cache is kept and the download is skipped; the
					// opened stream is closed by finally.
					if (instrumentFile.exists()) {
						result = true;
						return result;	
					}
						
					BufferedInputStream instrumentBufferedInput = new BufferedInputStream(instrumentInput);
					ByteArrayBuffer instrumentBaf = new ByteArrayBuffer(5000);
					while (true) {
						int current = instrumentBufferedInput.read();
						if (current == -1) {
							break;
						}
						instrumentBaf.append((byte) current);
					}
					FileOutputStream instrumentOutput = new FileOutputStream(instrumentFile);
					instrumentOutput.write(instrumentBaf.toByteArray());
					instrumentOutput.flush();
					instrumentOutput.close();					
					result = true;
					return result;	
				} catch (final Exception e) {
					// An exception while fetching the preview still returns true, so only the zip
					// download decides success for these types.
					result = true;
				} finally {			
					try {
						instrumentInput.close();
					} catch (final Exception e) {
					}
				}			
				
			}
			
			
		}
		
		
		return result;
	}
	

	/**
	 * True only for a non-empty name other than "." and ".." that has no directory part. For
	 * example, "loop" passes, while "a/loop" fails because File.getName returns "loop".
	 */
	private static boolean isPlainFileName(final String name) {
		return (name != null) && (name.length() > 0)
				&& !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}


	private void reportDownload(final String tableType, final int primaryKey) {
		// Runs FakeDownloadTask on a new thread with the type and key, so reporting does not block
		// the item loop. Nothing is started after a stop request.
		if (!stopRequested) {
			(new Thread(new FakeDownloadTask(this, tableType, primaryKey))).start();
		}
	}
	
	
	
	private FilenameFilter zipFilter = new ZipFileFilter(this);

	
}
