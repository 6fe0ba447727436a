/*
 * Sends one GET request to api/download/fakeGet with the token and primary key as query
 * parameters, then closes the returned stream without reading it.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;

import java.io.InputStream;

final class FakeDownloadTask implements Runnable {
  final ContentDownloadThread owner;
  
  private final String token;
  
  private final int primaryKey;
  
  FakeDownloadTask(ContentDownloadThread owner, String token, int primaryKey) {
    this.owner = owner;
    this.token = token;
    this.primaryKey = primaryKey;
  }
  
  @Override
  public final void run() {
    InputStream is = null;
    ApiClient.getInstance();
    String tt = this.token;
    int pk = this.primaryKey;
    StringBuilder sb = new StringBuilder();
    // For key 42 the query string is t= followed by the token, then &primaryKey=42.
    sb.append("t=").append(tt).append("&primaryKey=").append(pk);
    is = ApiClient.openGetStream("api/download/fakeGet", sb.toString(), true, false);
    try {
      // A null stream is skipped and close errors are ignored.
      if (is != null)
        is.close(); 
    } catch (Exception ex) {} 
  }
}
