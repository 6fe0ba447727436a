/*
 * Client for the remote service: each public request method builds form pairs or a query string,
 * sends them through doPost (POST) or openGetStream/fetchJson (GET), and passes the parsed
 * JSONObject to ResponseMapper. Base URLs, user identity and auth tokens are all read from the
 * AppSession singleton when each request is built. A request sent with the auth flag set gets an
 * Authorization header when AppSession holds both userRegion and userToken. Without them, the
 * request is abandoned before connecting unless its path starts with "appapi" and userRegion is
 * set. Any network, status or parse failure ends as a null result, never an exception.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.Placeholder;
import de.norrelia.ufxloops.PlaybackSettings;
import de.norrelia.ufxloops.PositionHolder;
import de.norrelia.ufxloops.model.ItemDetails;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.JsonModel;
import de.norrelia.ufxloops.model.LibraryListing;
import de.norrelia.ufxloops.model.Paging;
import de.norrelia.ufxloops.model.SampleInfo;
import de.norrelia.ufxloops.model.SyncState;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class ApiClient
{
  /**
   * Lazily created singleton; the class keeps no per-instance state, so the instance only serves
   * as an access point.
   */
  private static ApiClient instance;

  private ApiClient() {
  }

  public static synchronized ApiClient getInstance() {
      if (instance == null) {
           instance = new ApiClient();
      }
      return instance;
  }
  
  /**
   * Returns true only when the service answers with returnCode 0. A null response (no auth,
   * network failure, unparsable body) makes getInt throw, and the catch turns that into false.
   */
  public final boolean verifyPayload(final String sku, final String payload) {
    boolean result = true;

    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    pList.add(new BasicNameValuePair("sku", sku));
    pList.add(new BasicNameValuePair("payload", payload));
    JSONObject json = postRequest("api/verifyPayload", pList, true);
    try
    {     
      if (json.getInt("returnCode") != 0){
        result = false;
      }
    } catch (Exception e) {
      result = false;
    }
    return result;
  }
  
  /**
   * Returns the server's payload string only for returnCode 0. Any other code, a missing field or
   * a null response yields null.
   */
  public final String generatePayload(final String sku) {
    String result = null;

    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    pList.add(new BasicNameValuePair("sku", sku));
    JSONObject json = postRequest("api/generatePayload", pList, true);
    try
    {     
      if (json.getInt("returnCode") == 0){
        result = json.getString("payload");
      }
    } catch (Exception e) {
      result = null;
    }
    return result;
  }
  
  // AppStart
  public final ItemDetails requestAppStart(final int state, final int starts, final String deviceId, final String method, final String dispMessage) {
    ItemDetails result = null;
    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    // Ints are turned into text by string concatenation, e.g. state 3 is sent as "3".
    pList.add(new BasicNameValuePair("status", ""+state));
    pList.add(new BasicNameValuePair("numStarts", ""+starts));
    if (dispMessage != null){
      pList.add(new BasicNameValuePair("message", dispMessage));
    }

    // The email takes precedence over the user id; when both are null, no user pair is sent.
    String user = null;
    if (AppSession.getInstance().userEmail != null){
      user = AppSession.getInstance().userEmail;
    } else if (AppSession.getInstance().userId != null){
      user = AppSession.getInstance().userId;
    }
    if (user != null) {
      pList.add(new BasicNameValuePair("user", user));
    }

    pList.add(new BasicNameValuePair("locale", AppSession.getInstance().getCountryCode()));
    pList.add(new BasicNameValuePair("ignoreCount", "false"));

    pList.add(new BasicNameValuePair("deviceToken", deviceId));
    pList.add(new BasicNameValuePair("network", method));
    pList.add(new BasicNameValuePair("version", "2.16"));
    pList.add(new BasicNameValuePair("newVersionMode", "x21"));
    
    // Sent without auth (more = false), so this works before any token exists.
    JSONObject json = postRequest("appStart", pList, false);

    result = (ItemDetails)ResponseMapper.mapResponse(json, ItemDetails.class);
    
    return result;
  }
  
  // LoginUser
  public final SampleInfo requestLogin(final String email, final String pass, final String sfuHash, final boolean preAvailable) {
    SampleInfo result = null;
    // The same timestamp is sent in plain form as sharedSecret and passed through
    // SampleUtils.tokenForLong as hash, so both values come from one time reading.
    long time = System.currentTimeMillis() + AppSession.getInstance().startTime; 
    List<NameValuePair> pList = new ArrayList<NameValuePair>();    
    pList.add(new BasicNameValuePair("version", "2.16"));
    // Sends AppSession.lastError under the name "country", as the code stands.
    pList.add(new BasicNameValuePair("country", AppSession.getInstance().lastError));
    pList.add(new BasicNameValuePair("sharedSecret", ""+time));
    pList.add(new BasicNameValuePair("hash", SampleUtils.tokenForLong(time)));
    pList.add(new BasicNameValuePair("appSessionId", ""+AppSession.getInstance().sessionCount));
    
    if (AppSession.getInstance().userRegion != null) {
      pList.add(new BasicNameValuePair("oldAppToken", AppSession.getInstance().userRegion));
    }

    if (email != null){
      pList.add(new BasicNameValuePair("user", email));
    }
    if (pass != null){
      pList.add(new BasicNameValuePair("password", pass));
    }
    if (sfuHash != null){
      pList.add(new BasicNameValuePair("fakeUser", sfuHash));
    }
    pList.add(new BasicNameValuePair("locale", AppSession.getInstance().getCountryCode()));
    // Sends "X" when preAvailable is true, otherwise an empty value.
    pList.add(new BasicNameValuePair("exportDirExisted", preAvailable ? "X" : ""));
    
    JSONObject json = postRequest("appUserLogin", pList, false);
    result = (SampleInfo)ResponseMapper.mapResponse(json, SampleInfo.class);
    
    return result;
  }

  public final Paging buyProduct(final String type, final int primaryKey) {
    Paging result = null;
    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    pList.add(new BasicNameValuePair("t", type));
    pList.add(new BasicNameValuePair("primaryKey", ""+primaryKey));
    // Authenticated post: with no userRegion and userToken in AppSession this returns null before
    // connecting, and the mapper receives null.
    JSONObject obj = postRequest("api/buy", pList, true);
    result = (Paging)ResponseMapper.mapResponse(obj, Paging.class);

    return result;
  }

  public final JsonModel rateProduct(final String type, final int primaryKey, final float rating, final String comment) {
    JsonModel result = null;
    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    pList.add(new BasicNameValuePair("type", type));
    pList.add(new BasicNameValuePair("primaryKey", ""+primaryKey));
    pList.add(new BasicNameValuePair("rating", ""+rating));
    // String concatenation sends a null comment as the text "null".
    pList.add(new BasicNameValuePair("comment", ""+comment));
    JSONObject obj = postRequest("api/rate", pList, true);
    result = (JsonModel)ResponseMapper.mapResponse(obj, JsonModel.class);

    return result;
  }

  // Search
  public final ItemList search(String type, String searchTerm, String sort, Placeholder listFilter, int pageSize, int pageNo) {
    ItemList result = null;
    String urlType = type;
    String term = searchTerm;
    String sortConstr = sort;
    
    // On an encoding failure, or a null argument, the remaining values stay raw; the values
    // already encoded keep their encoded form.
    try { 
      urlType = URLEncoder.encode(type, "UTF-8");
      term = URLEncoder.encode(searchTerm, "UTF-8");
      sortConstr = URLEncoder.encode(sort, "UTF-8");
    } catch(Exception e) {
    }

    StringBuilder sb = new StringBuilder();
    sb.append("q="+term);
    sb.append("&t="+urlType);
    sb.append("&s="+sortConstr);
    sb.append("&p="+pageSize);
    sb.append("&page="+pageNo);
    
    // The filter must be exactly PlaybackSettings (getClass ==), so subclasses are ignored.
    // urlType is compared after encoding, which leaves plain words like "sample" unchanged.
    if ("sample".equals(urlType) && listFilter != null && listFilter.getClass() == PlaybackSettings.class) { 
      PlaybackSettings options = (PlaybackSettings)listFilter;
      boolean filtering = false;
      if (options.getIndex() >= 0){
        filtering = true;
        // Example: index 3, active true, locked false, dirty false produces
        // "&f=sampletype:3+excludeDownloaded:true+excludeDisliked:false+onlyLiked:false".
        sb.append("&f=sampletype:"+options.getIndex());
      }
      if (filtering){
        sb.append("+");
      } else {
        sb.append("&f=");
      }
      sb.append("excludeDownloaded:"+(options.isActive()?"true+":"false+"));
      sb.append("excludeDisliked:"+(options.isLocked()?"true+":"false+"));
      sb.append("onlyLiked:"+(options.isDirty()?"true":"false"));
    } else if ("instrument".equals(urlType)&&listFilter != null&&listFilter.getClass() == PositionHolder.class) {
      PositionHolder position= (PositionHolder)listFilter;
      // Position 0 or below sends no instrument filter.
      if (position.getPosition() > 0) {
        sb.append("&f=instrumenttype:"+ position.getPosition());   
      }
    }

    JSONObject jsonArr = fetchJson("api/search", sb.toString());
    // The encoded type is passed on so the mapper can choose the result shape; a null JSON (failed
    // GET) goes to the mapper as is.
    result = (ItemList)ResponseMapper.mapSearchResponse(jsonArr, urlType);

    return result;
  }
  
  /**
   * Always mapped as "instrument" results, whatever the server returns.
   */
  public final ItemList searchInstruments(String projectUid, String sort) {
    ItemList result = null;
    String sortConstr = sort;
    String uid = projectUid;
    
    try { 
      uid = URLEncoder.encode(projectUid, "UTF-8");
      sortConstr = URLEncoder.encode(sort, "UTF-8");
    } catch(Exception e) {
    }

    StringBuilder sb = new StringBuilder();
    sb.append("projectUid="+uid);
    sb.append("&s="+sortConstr);
    
    JSONObject jsonArr = fetchJson("api/searchRefInstruments", sb.toString());
    result = (ItemList)ResponseMapper.mapSearchResponse(jsonArr, "instrument");

    return result;
  }
  
  public final SyncState claimReward(int coins) {
    SyncState result = null;
    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    pList.add(new BasicNameValuePair("coins", ""+coins));
    JSONObject json = postRequest("api/tjreward", pList, true);
    result = (SyncState)ResponseMapper.mapResponse(json, SyncState.class);
    
    return result;
  }
  
  public final JsonModel getDownloadItems(Integer[] ids) {
    JsonModel result = null;
    List<NameValuePair> pList = new ArrayList<NameValuePair>();
    // Each id is sent as a repeated primaryKeys[] pair, e.g. {4, 9} gives
    // primaryKeys[]=4&primaryKeys[]=9. ids must not be null, since the loop runs outside any try.
    for(int i=0;i<ids.length;i++) {
      pList.add(new BasicNameValuePair("primaryKeys[]", ""+ids[i]));
    }
    JSONObject json = postRequest("api/download/fakeListPost", pList, true);
    result = (JsonModel)ResponseMapper.mapResponse(json, JsonModel.class);
    
    return result;
  }

  public final SampleInfo ping() {
    SampleInfo result = null;
    
    JSONObject jsonArr = fetchJson("api/ping", "");
    result = (SampleInfo)ResponseMapper.mapResponse(jsonArr, SampleInfo.class);

    return result;
  }

  public final LibraryListing getDownloadList() {
    LibraryListing result = null;
    
    JSONObject jsonArr = fetchJson("api/download/list", "");
    result = (LibraryListing)ResponseMapper.mapResponse(jsonArr, LibraryListing.class);

    return result;
  }

  // Utils
  public static InputStream openStream(final String query) {
    return openGetStream(query, "", false, false);
  }

  /**
   * Always starts with the primary base URL; doPost switches to the alternative base itself on an
   * SSL handshake failure.
   */
  public final JSONObject postRequest(final String url, final List<NameValuePair> params, final boolean more) {
    return doPost(url, params, more, false);
  }
  
  /**
   * ignoreSpecial selects the base URL: tokenProd on the first attempt, selectToken(false) on the
   * retry.
   */
  private JSONObject doPost(final String url, final List<NameValuePair> params, final boolean more, final boolean ignoreSpecial) {
    JSONObject result = null;
    DataOutputStream wr = null;
    
    String fullUrl = null;
    if (!ignoreSpecial) {
      fullUrl = AppSession.getInstance().tokenProd + url;
    } else {
      fullUrl = AppSession.getInstance().selectToken(false) + url; 
    }
    
    // Appends to the caller's list, so the caller's params gain an appToken pair.
    if (url.startsWith("appapi") && AppSession.getInstance().userRegion != null) {
      params.add(new BasicNameValuePair("appToken", AppSession.getInstance().userRegion));      
    }
    
    HttpURLConnection conn=null;
    try{
      URL urlFull = new URL(fullUrl);
      conn = (HttpURLConnection) urlFull.openConnection();
      conn.setRequestMethod("POST");
      // Returning here happens before any connection or write, so result is still null.
      if (more) {
        if (AppSession.getInstance().userRegion != null && AppSession.getInstance().userToken != null) {
          conn.setRequestProperty("Authorization", "ufxtoken: " + AppSession.getInstance().userToken);
        } else if (!url.startsWith("appapi") || AppSession.getInstance().userRegion == null) {
          return result;
        }
      }
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setDoOutput(true);
      conn.setDoInput(true);
      
      wr = new DataOutputStream(conn.getOutputStream());
      StringBuffer urlParameters=new StringBuffer();
      boolean first = true;
      // Only values are URL-encoded; names are written as given.
      for (NameValuePair np:params) {
        if (!first) {
          urlParameters.append("&");
        } else {
          first = false;
        }
        // Pairs with a missing name or value are skipped
        if (np.getName() != null && np.getValue() != null){
          urlParameters.append(np.getName());
          urlParameters.append("=");
          urlParameters.append(URLEncoder.encode(np.getValue(), "UTF-8"));
        }
      }
      wr.writeBytes(urlParameters.toString());
      wr.flush();
      try {
        wr.close();
      } catch (Exception e1) {}
      wr = null;
      
        InputStream in = null;
        // getInputStream throws on error HTTP statuses; that is swallowed, which leaves in null
        // and the result null.
        try{
          in = conn.getInputStream();
        } catch (Exception e){
        }
        
        if (in != null) {
          /* Get Response  */
          try{
            // readStream returns null on a read error, and then the JSONObject constructor throws,
            // which also ends in null.
            result = new JSONObject(readStream(in));
          } catch (Exception e){
            in = null;
          }
        }          
    }
    catch (SSLHandshakeException e) {
      // Retry once against the alternative base URL
      if (!ignoreSpecial){
        // The retry flag is added to the same list, which already holds any appToken pair. Because
        // ignoreSpecial is true on the second call, a second handshake failure does not recurse
        // again.
        params.add(new BasicNameValuePair("ufxHttpRetry", "true"));
        result = doPost(url, params, more, true);
      }
    } catch (Exception e){
    } finally {
      // Covers exits by exception after the stream was opened; on the normal path wr was already
      // closed and set to null.
      if (wr != null) {
        try {
          wr.close();
        } catch (Exception e1) {
        }
      }
      wr = null;
    }
    
    return result;
  }

  /**
   * Returns the raw response stream only for HTTP 200, otherwise null; the caller owns the stream
   * and must close it. options is a query string that is already encoded, without its leading "?".
   */
  public static InputStream openGetStream(final String query, String options, final boolean more, final boolean ignoreSpecial){
    InputStream result = null;
    String fullUrl = null;
    if (options != null && options.length() > 0) {
      // Authenticated first attempts use selectToken(true); retries and unauthenticated calls use
      // selectToken(false).
      fullUrl = AppSession.getInstance().selectToken(more?!ignoreSpecial:false) + query + "?" + options;
    } else {
      fullUrl = AppSession.getInstance().selectToken(more?!ignoreSpecial:false) + query;
    }
    
    // The separator depends on whether a query exists, e.g. "appapi/x?a=1&appToken=..." versus
    // "appapi/x?appToken=...".
    if (query.startsWith("appapi") && AppSession.getInstance().userRegion != null) {
      if (options != null && options.length() > 0) {
        fullUrl += "&appToken="+AppSession.getInstance().userRegion;
      } else {
        fullUrl += "?appToken="+AppSession.getInstance().userRegion;
      }
    }
    
    HttpURLConnection conn = null;
    try{
      URL urlFull = new URL(fullUrl);
      conn = (HttpURLConnection) urlFull.openConnection();
      conn.setRequestMethod("GET");
      if (more) {
        if (AppSession.getInstance().userRegion != null && AppSession.getInstance().userToken != null) {
          conn.setRequestProperty("Authorization", "ufxtoken: " + AppSession.getInstance().userToken);
        } else if (!query.startsWith("appapi") || AppSession.getInstance().userRegion == null) {
          return result;
        }
      }
      conn.setDoInput(true);
      if(conn.getResponseCode() == 200) {
        result = conn.getInputStream();
      }
    } catch (SSLHandshakeException e) {
      // One retry against the alternative base, only for authenticated calls; the recursive call
      // passes ignoreSpecial true, so it stops there.
      if (more && !ignoreSpecial) {
        return openGetStream(query, options, more, true);        
      }
    }
    catch (Exception e) {
    }
    return result;
  }
  
  /**
   * Always authenticated. A null stream makes readStream return null and JSONObject throw, so any
   * failure yields null.
   */
  public static JSONObject fetchJson(String query, String options){
    JSONObject result = null;
    
    InputStream in = openGetStream(query, options, true, false);
    try{
      result = new JSONObject(readStream(in));
    } catch (Exception e){
      in = null;
    }
    return result;
  }
  
  public static String readStream(final InputStream in){
    String result = null;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line = null;
      // Lines are joined without separators, which is harmless for JSON but drops line breaks
      // inside the text.
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
      in.close();
      result = sb.toString();
    } catch (Exception e){
    }
    return result;
  }
}
