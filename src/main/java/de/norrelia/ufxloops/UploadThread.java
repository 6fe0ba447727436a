/*
 * Uploads pending zip archives from three folders in a fixed order, samples, then multi samples,
 * then projects, and records each server reply on the matching database object. run works in
 * passes: it checks token, network and Wi-Fi, logs in again when the ping fails, then sends each
 * zip through uploadFile, which posts it as multipart form data and maps the JSON reply to a
 * VersionInfo. The success and failure counts, the aborted flag, the notification builder and the
 * database belong to the CommunityService passed in. Setting retry asks for another pass, and
 * cancel stops the loop at its next check.
 */
package de.norrelia.ufxloops;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.ResponseMapper;
import de.norrelia.ufxloops.model.SampleInfo;
import de.norrelia.ufxloops.model.VersionInfo;
import de.norrelia.ufxloops.library.ItemTypes;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

final class UploadThread extends Thread {
  /**
   * Set from outside to ask for another pass. While true, the multi sample and project stages are
   * skipped for the current pass, and the flag is cleared before the next pass begins.
   */
  public boolean retry;
  
  /**
   * Tested only by the while condition, so a cancel takes effect once the current pass ends or
   * restarts.
   */
  private boolean cancelled;
  
  /**
   * The one filter serves all three upload folders.
   */
  private FilenameFilter filter;
  
  final CommunityService service;
  
  private UploadThread(CommunityService service) {
    this.cancelled = false;
    this.filter = new UploadZipFileFilter(this);
    this.service = service;
  }
  
  UploadThread(CommunityService service, byte b) {
    this(service);
  }
  
  public final void cancel() {
    this.cancelled = true;
  }
  
  /**
   * Loops until cancelled, a re-login fails, an upload aborts, or a pass ends with no retry.
   * processedFiles records whether any zip with a matching database object was sent, aborted sends
   * included. It decides between a summary notification and removing it. Orphan zips that are
   * deleted without sending do not set it.
   */
  @Override
  public final synchronized void run() {
    boolean processedFiles = false;
    // Cleared at the start, so only an abort during this run breaks out at the stage checks below.
    this.service.uploadAborted = false;
    while (!this.cancelled) {
      // If the token, network or Wi-Fi condition is missing, the pass is skipped and control falls
      // to the retry check at the end of the loop.
      if (AppSession.getInstance().userToken != null) {
        AppSession.getInstance();
        boolean networkConnected = AppSession.isNetworkConnected(this.service);
        if (networkConnected) {
          AppSession.getInstance();
          // Phones upload over any connection, tablets only over Wi-Fi: when isTablet is true the
          // result equals isWifiConnected.
          networkConnected = (AppSession.isWifiConnected(this.service) || !AppSession.getInstance().isTablet);
          if (networkConnected) {
            // A missing ping reply or a nonzero index counts as an invalid session: the token is
            // cleared and a new login is requested with the stored display name and avatar.
            SampleInfo sampleInfo = ApiClient.getInstance().ping();
            if (sampleInfo == null || sampleInfo.getIndex() != 0) {
              AppSession.getInstance().setUserToken(null);
              SampleInfo loginInfo = ApiClient.getInstance().requestLogin(AppSession.getInstance().getDisplayName(), AppSession.getInstance().userAvatar, null, false);
              if (loginInfo != null && loginInfo.getIndex() == 0) {
                // On success, the reply's source URL field becomes the user region and its
                // thumbnail URL field the new token.
                AppSession.getInstance().userRegion = loginInfo.getSourceUrl();
                AppSession.getInstance().setUserToken(loginInfo.getThumbnailUrl());
              } else {
                AppSession.getInstance().userRegion = null;
                // A failed re-login ends run entirely, not just this pass.
                break;
              } 
            } 
            File dFolder1 = new File(CommunityService.sampleUploadDir);
            if (dFolder1.isDirectory()) {
              String[] file1s = dFolder1.list(this.filter);
              // Pending counts the current file as well: with 3 zips the text reads Pending 3, 2
              // and 1 as index1 runs from 0 to 2.
              for (int index1 = 0; index1 < file1s.length; index1++) {
                this.service.uploadNotificationBuilder.setContentTitle(this.service.getResources().getString(R.string.uploadservice_name)).setSmallIcon(R.drawable.ufx_upload_icon);
                this.service.uploadNotificationBuilder.setContentText("RUNNING... Pending: " + (file1s.length - index1) + " - Successful: " + this.service.uploadSuccessCount);
                this.service.notificationManager.notify(0, this.service.uploadNotificationBuilder.getNotification());
                String msg = "Found: " + file1s[index1];
                // The database key is the name up to the first .zip, so abc.zip gives abc.
                String d_uuid = file1s[index1].substring(0, file1s[index1].indexOf(".zip"));
                VersionInfo versionInfo1 = null;
                Sample d_sample = (Sample)this.service.database.queryFirst(Sample.class, d_uuid);
                if (d_sample != null) {
                  versionInfo1 = uploadFile(ItemTypes.sampleType, new File(dFolder1, file1s[index1]));
                } else {
                  (new File(dFolder1, file1s[index1])).delete();
                  continue;
                } 
                // Index 99 or no response at all aborts the run and leaves the zip in place for a
                // later run. An orphan zip with no matching Sample was already deleted and skipped
                // above.
                if (versionInfo1 == null || versionInfo1.getIndex() == 99) {
                  this.service.uploadFailCount++;
                  this.service.uploadAborted = true;
                  processedFiles = true;
                  break;
                } 
                (new File(dFolder1, file1s[index1])).delete();
                // The recording is loaded before getRecording and is always marked changed below,
                // so the origin set on success is saved with the sample.
                d_sample.loadRecording(this.service.database);
                Recording rec = d_sample.getRecording();
                processedFiles = true;
                UnitOfWork convUnitOfWork = new UnitOfWork(this.service.database);
                // Mapping shared by all three stages: index 0 counts as a success and sets status
                // 1, clears the text and sets the upload time; 1 sets status 1 but counts as a
                // failure; 3 sets status 0 and leaves the text; any other index sets status 2 with
                // text error. Only samples also set the recording origin to 4.
                if (versionInfo1.getIndex() == 0) {
                  this.service.uploadSuccessCount++;
                  d_sample.setUploadStatus(1);
                  d_sample.setUploadStatusText("");
                  d_sample.setUploadedAt((new Date()).getTime());
                  rec.setOrigin(4);
                } else {
                  this.service.uploadFailCount++;
                  if (versionInfo1.getIndex() == 1) {
                    d_sample.setUploadStatus(1);
                    d_sample.setUploadStatusText("");
                  } else if (versionInfo1.getIndex() == 3) {
                    d_sample.setUploadStatus(0);
                  } else {
                    d_sample.setUploadStatus(2);
                    d_sample.setUploadStatusText("error");
                  } 
                } 
                // Each file gets a fresh UnitOfWork, saved before the next file starts.
                d_sample.persist(convUnitOfWork);
                convUnitOfWork.markChanged(rec);
                convUnitOfWork.save();
              } 
            } 
            // An abort in the sample stage ends run before multi samples or projects are tried.
            if (this.service.uploadAborted)
              break; 
            if (!this.retry) {
              File primaryFolder = new File(CommunityService.multiSampleUploadDir);
              File secondFolder = new File(CommunityService.sampleUploadDir);
              // Both folders must exist, because this stage checks the sample folder for pending
              // zips.
              if (primaryFolder.isDirectory() && secondFolder.isDirectory()) {
                String processedFiles1 = null;
                String[] fileList1 = primaryFolder.list(this.filter);
                // samples go first: start the pass over while some are still pending
                if (fileList1.length > 0) {
                  // This continue restarts the while loop without clearing retry. With 2 multi
                  // sample zips and 1 sample zip left, the pass starts over and sends no multi
                  // sample this time.
                  String[] fList2 = secondFolder.list(this.filter);
                  if (fList2.length > 0)
                    continue; 
                } 
                for (int i1 = 0; i1 < fileList1.length; i1++) {
                  processedFiles1 = fileList1[i1];
                  this.service.uploadNotificationBuilder.setContentTitle(this.service.getResources().getString(R.string.uploadservice_name)).setSmallIcon(R.drawable.ufx_upload_icon);
                  this.service.uploadNotificationBuilder.setContentText("RUNNING... Pending: " + (fileList1.length - i1) + " - Successful: " + this.service.uploadSuccessCount);
                  this.service.notificationManager.notify(0, this.service.uploadNotificationBuilder.getNotification());
                  String str = "Found: " + processedFiles1;
                  String d_uuid = processedFiles1.substring(0, processedFiles1.indexOf(".zip"));
                  MultiSample d_multiSample = null;
                  VersionInfo versionInfo = null;
                  // Same lookup, orphan deletion, abort and status handling as the sample stage,
                  // but with instrumentType and no recording.
                  d_multiSample = (MultiSample)this.service.database.queryFirst(MultiSample.class, d_uuid);
                  if (d_multiSample != null) {
                    versionInfo = uploadFile(ItemTypes.instrumentType, new File(primaryFolder, processedFiles1));
                  } else {
                    (new File(primaryFolder, processedFiles1)).delete();
                    continue;
                  } 
                  if (versionInfo == null || versionInfo.getIndex() == 99) {
                    this.service.uploadFailCount++;
                    this.service.uploadAborted = true;
                    processedFiles = true;
                    break;
                  } 
                  (new File(primaryFolder, processedFiles1)).delete();
                  UnitOfWork convUnitOfWork = new UnitOfWork(this.service.database);
                  if (versionInfo.getIndex() == 0) {
                    this.service.uploadSuccessCount++;
                    d_multiSample.setUploadStatus(1);
                    d_multiSample.setUploadStatusText("");
                    d_multiSample.setUploadedAt((new Date()).getTime());
                  } else {
                    this.service.uploadFailCount++;
                    if (versionInfo.getIndex() == 1) {
                      d_multiSample.setUploadStatus(1);
                      d_multiSample.setUploadStatusText("");
                    } else if (versionInfo.getIndex() == 3) {
                      d_multiSample.setUploadStatus(0);
                    } else {
                      d_multiSample.setUploadStatus(2);
                      d_multiSample.setUploadStatusText("error");
                    } 
                  } 
                  convUnitOfWork.markChanged(d_multiSample);
                  convUnitOfWork.save();
                  processedFiles = true;
                } 
              } 
              if (this.service.uploadAborted)
                break; 
              if (!this.retry) {
                File projectFolder = new File(CommunityService.projectUploadDir);
                File samplesFolder = new File(CommunityService.sampleUploadDir);
                File multiSamplesFolder = new File(CommunityService.multiSampleUploadDir);
                // Projects need all three folders, since the other two are checked for pending
                // zips first.
                if (projectFolder.isDirectory() && samplesFolder.isDirectory() && multiSamplesFolder.isDirectory()) {
                  String processedFiles2 = null;
                  String[] fileList = projectFolder.list(this.filter);
                  // projects go last: start the pass over while samples or multi samples are pending
                  if (fileList.length > 0) {
                    // Either kind of pending zip restarts the pass: with no samples but one multi
                    // sample zip left, every project still waits.
                    String[] sList = samplesFolder.list(this.filter);
                    if (sList.length > 0)
                      continue; 
                    String[] miList = multiSamplesFolder.list(this.filter);
                    if (miList.length > 0)
                      continue; 
                  } 
                  for (int index2 = 0; index2 < fileList.length; index2++) {
                    processedFiles2 = fileList[index2];
                    this.service.uploadNotificationBuilder.setContentTitle(this.service.getResources().getString(R.string.uploadservice_name)).setSmallIcon(R.drawable.ufx_upload_icon);
                    this.service.uploadNotificationBuilder.setContentText("RUNNING... Remain: " + (fileList.length - index2) + " - Successful: " + this.service.uploadSuccessCount + " - Fail: " + this.service.uploadFailCount);
                    this.service.notificationManager.notify(0, this.service.uploadNotificationBuilder.getNotification());
                    String str = "Found: " + processedFiles2;
                    String dp_uuid = processedFiles2.substring(0, processedFiles2.indexOf(".zip"));
                    Project d_project = null;
                    VersionInfo versionInfo = null;
                    d_project = (Project)this.service.database.queryFirst(Project.class, dp_uuid);
                    if (d_project != null) {
                      versionInfo = uploadFile(ItemTypes.projectType, new File(projectFolder, processedFiles2));
                    } else {
                      (new File(projectFolder, processedFiles2)).delete();
                      continue;
                    } 
                    if (versionInfo == null || versionInfo.getIndex() == 99) {
                      this.service.uploadFailCount++;
                      this.service.uploadAborted = true;
                      processedFiles = true;
                      break;
                    } 
                    (new File(projectFolder, processedFiles2)).delete();
                    UnitOfWork convUnitOfWork = new UnitOfWork(this.service.database);
                    if (versionInfo.getIndex() == 0) {
                      this.service.uploadSuccessCount++;
                      d_project.setUploadStatus(1);
                      d_project.setUploadStatusText("");
                      d_project.setUploadedAt((new Date()).getTime());
                    } else {
                      this.service.uploadFailCount++;
                      if (versionInfo.getIndex() == 1) {
                        d_project.setUploadStatus(1);
                        d_project.setUploadStatusText("");
                      } else if (versionInfo.getIndex() == 3) {
                        d_project.setUploadStatus(0);
                      } else {
                        d_project.setUploadStatus(2);
                        d_project.setUploadStatusText("error");
                      } 
                    } 
                    convUnitOfWork.markChanged(d_project);
                    convUnitOfWork.save();
                    processedFiles = true;
                  } 
                  // An abort in the project stage ends run.
                  if (this.service.uploadAborted)
                    break; 
                } 
                // After a full pass, only a retry set during the pass keeps the loop going.
                if (!this.retry)
                  break; 
              } 
            } 
            // another pass was requested meanwhile
            this.retry = false;
            continue;
          } 
        } 
      } 
      // Reached when the token, network or Wi-Fi check failed. A pending retry starts another pass
      // at once; otherwise run ends.
      AppSession.getInstance();
      boolean doLog = AppSession.isNetworkConnected(this.service);
      String token = AppSession.getInstance().userToken;
      if (this.retry) {
        this.retry = false;
        continue;
      } 
      break;
    } 
    // The counts are not reset in run and come from the service fields.
    if (processedFiles) {
      this.service.uploadNotificationBuilder.setContentText("FINISHED...  - Successful: " + this.service.uploadSuccessCount + " - Fail: " + this.service.uploadFailCount);
      this.service.notificationManager.notify(0, this.service.uploadNotificationBuilder.getNotification());
    } else {
      this.service.notificationManager.cancel(0);
    } 
  }
  
  /**
   * Posts one zip to tokenDev plus api/uploadsound, with the media type as the t parameter and the
   * user token in the Authorization header. Returns the VersionInfo mapped from the JSON reply to
   * HTTP 200. Any other status, an unparsable body or any exception returns null, which callers
   * treat like index 99.
   */
  private static VersionInfo uploadFile(String mediaType, File file) {
    String twoHyphens = "--";
    String boundary = "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";
    String lineEnd = "\r\n";
    int bufferSize = 1000;
    String tokenBase = AppSession.getInstance().tokenDev;
    String fileUploadUrl = String.valueOf(tokenBase) + "api/uploadsound?t=" + mediaType;
    VersionInfo result = null;
    OutputStream dos = null;
    HttpURLConnection conn = null;
    try {
      InputStream inputStream = new FileInputStream(file);
      URL url = new URL(fileUploadUrl);
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
      conn.setRequestProperty("Authorization", "ufxtoken: " + AppSession.getInstance().userToken);
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.connect();
      OutputStream os = conn.getOutputStream();
      dos = new BufferedOutputStream(os);
      // The delimiter line is two hyphens plus the boundary from the Content-Type header, followed
      // by one part named file that carries the zip's name.
      dos.write((String.valueOf(twoHyphens) + boundary + lineEnd).getBytes());
      dos.write(String.format("Content-Disposition:form-data;name=\"file\";filename=\"%s\"" + lineEnd + "Content-Type: application/x-zip-compressed" + lineEnd + lineEnd, new Object[] { file.getName() }).getBytes());
      // The first read asks for all that available() reports, and later reads at most bufferSize
      // bytes. If available() gives 2500, the whole file goes in one read; the next available()
      // gives 0, the zero-length read returns 0, and the loop stops.
      int bytesAvailable = inputStream.available();
      int bufferLength = bytesAvailable;
      byte[] buffer = new byte[bytesAvailable];
      int bytesRead = inputStream.read(buffer, 0, bufferLength);
      while (bytesRead > 0) {
        dos.write(buffer, 0, bufferLength);
        bytesAvailable = inputStream.available();
        bufferLength = (bytesAvailable > bufferSize) ? bufferSize : bytesAvailable;
        bytesRead = inputStream.read(buffer, 0, bufferLength);
      } 
      // The closing delimiter adds two hyphens after the boundary to end the multipart body.
      dos.write((String.valueOf(lineEnd) + twoHyphens + boundary + twoHyphens + lineEnd + lineEnd).getBytes());
      dos.flush();
      dos.close();
      // already closed, the cleanup below must not close it again
      dos = null;
      if (conn.getResponseCode() == 200) {
        inputStream = conn.getInputStream();
        JSONObject jo = null;
        try {
          ApiClient.getInstance();
          // A read or JSON failure is swallowed and leaves jo null, so the method falls through to
          // return null.
          String str = ApiClient.readStream(inputStream);
          jo = new JSONObject(str);
        } catch (Exception ex) {
          String str = "Error parsing data " + ex.toString();
        } 
        if (jo != null) {
          result = (VersionInfo)ResponseMapper.mapResponse(jo, VersionInfo.class);
          return result;
        } 
      } else {
        return null;
      } 
    } catch (MalformedURLException mUrle) {
    } catch (IOException ioe) {
    } catch (Exception ez) {
    } finally {
      // On exception paths this closes a stream left open by an early stop, and the connection is
      // always disconnected.
      if (dos != null)
        try {
          dos.close();
        } catch (IOException ioex) {} 
      if (conn != null)
        conn.disconnect(); 
    } 
    return null;
  }
}
