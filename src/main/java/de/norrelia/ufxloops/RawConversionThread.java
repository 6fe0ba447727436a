/*
 * Converts each .raw file in the samples directory by looking up the Sample named like the file
 * and calling SampleFiles.createRaw2Copy, with progress shown on notification 2 of the owning
 * service. The session's isDirty flag is set for the whole batch and cleared only when the loop
 * ends without a cancel.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.export.SampleFiles;

import java.io.File;
import java.io.FilenameFilter;

final class RawConversionThread extends Thread {
  private boolean cancelled;
  
  private FilenameFilter filter;
  
  final CommunityService service;
  
  private RawConversionThread(CommunityService service) {
    this.cancelled = false;
    this.filter = new RawFileFilter(this);
    this.service = service;
  }
  
  RawConversionThread(CommunityService service, byte b) {
    this(service);
  }
  
  public final void cancel() {
    this.cancelled = true;
  }
  
  @Override
  public final void run() {
    boolean converted = false;
    File dir2 = new File(SampleFiles.samplesDirectory);
    // A null or empty listing means no notification and no change to isDirty.
    File[] files = dir2.listFiles(this.filter);
    if (files != null && files.length != 0) {
      int totalCount = files.length;
      AppSession.getInstance().isDirty = true;
      String msg1 = "Raw2Converter started - found " + files.length + " .raw files.";
      for (int i = 0; i < files.length && 
        !this.cancelled; i++) {
        this.service.conversionNotificationBuilder.setContentTitle("SampleConversion").setSmallIcon(R.drawable.ufx_upload_icon);
        this.service.conversionNotificationBuilder.setContentText(String.valueOf(i + 1) + "/" + totalCount);
        this.service.notificationManager.notify(2, this.service.conversionNotificationBuilder.getNotification());
        // Strips the four characters of .raw, so abc.raw looks up Sample abc.
        String uuid = files[i].getName().substring(0, files[i].getName().length() - 4);
        Sample s = (Sample)this.service.database.queryFirst(Sample.class, uuid);
        if (s != null) {
          converted = SampleFiles.createRaw2Copy(files[i], s);
          if (converted) {
            String log = String.valueOf(s.getName()) + " converted.";
          } 
        } else {
          // A file with no matching Sample stays on disk.
          converted = false;
        } 
        try {
          // A 100 ms pause between files; an interrupt only shortens it.
          sleep(100L);
        } catch (InterruptedException ex) {}
        // The raw file is deleted only when createRaw2Copy returned true.
        if (converted)
          files[i].delete(); 
      } 
      if (!this.cancelled) {
        AppSession.getInstance().isDirty = false;
        this.service.conversionNotificationBuilder.setContentTitle("SampleConversion").setSmallIcon(R.drawable.ufx_upload_icon);
        this.service.conversionNotificationBuilder.setContentText("Finished successfully.");
        this.service.notificationManager.notify(2, this.service.conversionNotificationBuilder.getNotification());
      } else {
        // After a cancel the progress notification is removed and isDirty stays set.
        this.service.notificationManager.cancel(2);
      } 
    } 
  }
}
