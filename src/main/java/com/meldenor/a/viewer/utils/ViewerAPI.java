/*
 * Wraps a JSON web service: each public method builds a path and either a key-value map or a raw
 * JSON string, then hands it to the private get or post helpers. Those helpers strip the path's
 * leading slash, append it to the base URL, send the request through a fresh client but one shared
 * HTTP context, and parse the reply into a ViewerAPIResult. Because the context holds a single
 * cookie store, a session cookie set by login is sent on later calls. A GET reply reporting an
 * expired session triggers one re-login with the stored credentials and one repeat of the request.
 * Public methods catch request failures, log them and return null.
 */
package com.meldenor.a.viewer.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerAPI {
  /**
   * _login and _password are kept so that retryGetAppropriate can renew an expired session without
   * asking the caller again.
   */
  private String _api_url, _login, _password;
  /**
   * Every request of this instance shares this context, and its cookie store carries the session
   * between otherwise independent clients.
   */
  private HttpContext context;
  /**
   * Charset for request bodies, and the fallback charset for decoding gzip replies that declare
   * none.
   */
  String encoding = "UTF-8";

  public ViewerAPI(String api,String login, String password){
    _api_url = api;
    _login = login;
    _password = password;
    // Registering a cookie store under the standard context attribute lets DefaultHttpClient keep
    // and resend cookies across calls.
    context = new BasicHttpContext();
    context.setAttribute("http.cookie-store", new BasicCookieStore());
  }

  public ViewerAPIResult signup(String login,String password,String country,String guest)
  {
	  ViewerAPIResult sr = null;
	  // Hashtable rejects null values, so a null argument throws NullPointerException here, before
	  // the try, and reaches the caller instead of yielding null.
	  Hashtable<String,String> data = new Hashtable<String,String>();

	  data.put("username", login);
	  data.put("password", password);
	  data.put("guest", guest);
	  data.put("country", country);
	  data.put("platform", "android");

	  try {
		  // Any exception escaping post, including the RuntimeException from JSON building, is
		  // logged and leaves sr null.
		  sr = post("/users/", data);
	  } catch (Exception e) {
		  Log.e(""+this, "Error"+e.getMessage());
	  }

	  return sr;
  }


  public ViewerAPIResult login(String login,String password){
    // Credentials are stored before the request is sent, so even a failed login replaces the ones
    // used for later automatic re-logins.
    _login = login;
    _password = password;

    ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

    data.put("username", login);
    data.put("password", password);
    data.put("platform", "android");

    try {
      sr = post("/sessions/@me", data);
    } catch (Exception e) {
      Log.e(""+this, "Error posting login data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult getMessages(
		String course_id, String board, String newest, String oldest
  ){ 
    ViewerAPIResult sr = null;

    String extra_url = "";
	// Each bound becomes a query parameter only when it is non-null; with both null the board path
	// is fetched with no query.
	if ( newest != null ){
		extra_url = "?mt="+newest;
	}
	if ( oldest != null ){
		extra_url = "?lt="+oldest;
	}

    try {
      sr = get("/messages/@me/"+course_id+"/"+board+extra_url, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting messages data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult postMessage(
      String course_id, String board, String message
  ){
    ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  data.put("message", message);
	  // A fresh random uuid is generated on every call, so each posted message carries its own
	  // identifier in the request body.
	  data.put("uuid", UUID.randomUUID().toString());

    try {
      sr = post("/messages/@me/"+course_id+"/"+board, data);
    } catch (Exception e) {
      Log.e(
		  ""+this, "Error posting messages data:"+e.getMessage()
	  );
    }
    return sr;
  }

  /**
   * Forwards the store's purchase JSON, its signature and its nonce unchanged, with type fixed to
   * android and a new uuid per call.
   */
  public ViewerAPIResult buyMeldenorCash(String json, String signature, String nonce){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  data.put("response_json_from_store", json);
	  data.put("signature", signature);
	  data.put("nonce", nonce);
	  data.put("type", "android");
	  data.put("uuid", UUID.randomUUID().toString());

    try {
      sr = post("/purchases/@me/@cash", data);
    } catch (Exception e) {
      Log.e(""+this, "Error posting buy qcash data:"+e.getMessage());
    }
    return sr;
  }

  /**
   * Unlike buyMeldenorCash, the caller supplies the uuid here.
   */
  public ViewerAPIResult buyPackWithQcash(String type, String pack_id, String uuid){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  data.put("type", type);
	  data.put("pack_id", pack_id);
	  data.put("uuid", uuid);

    try {
      sr = post("/purchases/@me/@pack", data);
    } catch (Exception e) {
      Log.e(""+this, "Error posting Buy Pack data (H0002):"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getCashHistory(String limit){
	  ViewerAPIResult sr = null;
    try {
      // limit goes into the path without encoding, e.g. "20" requests cash/@me/20.
      sr = get("/cash/@me/"+limit, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting recent qCash transactions (Q0001):"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getTopNCourses(String limit){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/courses/@top/"+limit, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting topNcourses data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getDuels(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/duels/@me", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting myDuels (D0001) data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult getGamesInTheirTurn(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/games/@me/@theirturn", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting games in their turn (G0001) data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult getGamesResult(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/games/@me/@result", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting games history (G0002) data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult getPacksForGame(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/packs/@me/@battle", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting packs for battle (P0003) data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getRecentTournaments(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/battle_royales/@me/@myturn", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting recent tournaments (R0003) data:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult searchCourses(String query){
	  ViewerAPIResult sr = null;
    try {
      // The query is encoded for the path, so a space or other sign gives a valid URI.
      sr = get("/courses/@search/"+android.net.Uri.encode(query), false);
    } catch (Exception e) {
      Log.e(""+this, "Error searching courses:"+e.getMessage());
    }
    return sr;
  }
  
  public ViewerAPIResult getMails(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/mails/@me/", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting mails data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getFriends(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/users/@me/@friends", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting friends data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getCourseMain(String course_id){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/courses/@me/"+course_id, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting courseMain data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getPack(String pack_id){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/packs/@me/"+pack_id, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting pack data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getPacksBattleMode(String pack_id){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/packs/@me/@battle/"+pack_id, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting pack data in P0006:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getUserInfo(String user_id){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/viewer/@me"+user_id, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting user data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getMyCourses(){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/courses/@me", false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting course data (C0003):"+e.getMessage());
    }
    return sr;
  }
  
  /**
   * fullPath is used as given, apart from get removing one leading slash.
   */
  public ViewerAPIResult getPackLeaderBoard(String fullPath){
	  ViewerAPIResult sr = null;
    try {
      sr = get(fullPath, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting pack leader board data (L0002):"+e.getMessage());
    }
    return sr;
  }

  // deletes every course after the first one, stopping at the first failure
  public ViewerAPIResult deleteCourses(String[] course_ids){
	  // ret stays null when no deletion runs, e.g. for an empty array or an array holding a single
	  // id.
	  ViewerAPIResult ret = null;
	  int count = 0;
	  for ( String course_id : course_ids ){
		  if ( count > 0 ){
			  ret = deleteCourse(course_id);
			  // A null result (the request failed) and an unsuccessful reply both end the loop,
			  // and that last result is what the method returns.
			  if ( ret == null || !ret.isSuccess() ){
				  break;
			  }
		  }
		  count ++;
	  }
	  return ret;
  }
  public ViewerAPIResult addCourse(String course_id){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  // A null or empty id sends nothing and returns null, so a null result here does not always
	  // mean a network error.
	  if ( course_id != null && course_id.length() > 0 ){
		  data.put("course_id", course_id);
		  try {
			  sr = post("/courses/@me/@add", data);
		  } catch (Exception e) {
		  Log.e(""+this, "Error adding course:"+e.getMessage());
		  }
	  }
	  return sr;
  }

  public ViewerAPIResult findAllFriends(String token){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  // Same guard as addCourse: nothing is posted for a null or empty token.
	  if ( token != null && token.length() > 0 ){
	    data.put("token", token);
	    try {
	      sr = post("/users/@me/@friends/@all", data);
	    } catch (Exception e) {
	      Log.e(""+this, "Error in U0014 Find all friends:"+e.getMessage());
	    }
	  }
	  return sr;
  }

  public ViewerAPIResult deleteCourse(String course_id){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  if ( course_id != null && course_id.length() > 0 ){
	    data.put("course_id", course_id);
	    try {
	      sr = post("/courses/@me/@delete", data);
	    } catch (Exception e) {
	      Log.e(""+this, "Error deleting course:"+e.getMessage());
	    }
	  }
	  return sr;
  }

  public ViewerAPIResult findFriendsTwitter(String token, String secret){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

    data.put("token", token);
    data.put("secret", secret);

    try {
      sr = post("/users/@me/@friends/@twitter", data);
    } catch (Exception e) {
      Log.e(""+this, "Error getting twitter friends data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult findFriendsFacebook(String token){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

    data.put("token", token);

    try {
      sr = post("/users/@me/@friends/@facebook", data);
    } catch (Exception e) {
      Log.e(""+this, "Error posting facebook data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult connectFacebook(String token){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

	  if ( token != null && token.length() > 0 ){
	    data.put("token", token);
	    data.put("platform", "android");
	    try {
	      sr = post("/sessions/@me/@facebook", data);
	    } catch (Exception e) {
	      Log.e(""+this, "Error posting facebook data (S0004):"+e.getMessage());
	    }
	  }
	  return sr;
  }

  public ViewerAPIResult requestFriend(String user_id){
	  ViewerAPIResult sr = null;
    Hashtable<String,String> data = new Hashtable<String,String>();

          data.put("user_id", user_id);

    try {
      sr = post("/users/@me/@request", data);
    } catch (Exception e) {
      Log.e(""+this, "Error posting facebook request friend data:"+e.getMessage());
    }
    return sr;
  }


  public ViewerAPIResult submitPack(String raw_json){
	  ViewerAPIResult sr = null;
    try {
      // The raw JSON string is sent as the body untouched, which skips the map-to-JSON step.
      sr = post("/packs/@me", raw_json);
    } catch (Exception e) {
      Log.e(""+this, "Error posting my packs data:"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult sendChallenge(String raw_json){
	  ViewerAPIResult sr = null;
    try {
      sr = post("/duels/@me", raw_json);
    } catch (Exception e) {
      Log.e(""+this, "Error posting Create Duel data (D0002):"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult sendChallengeToRandomOpponent(String raw_json){
	  ViewerAPIResult sr = null;
    try {
      sr = post("/duels/@me/@someone", raw_json);
    } catch (Exception e) {
      Log.e(""+this, "Error posting Create Duel data (D0003):"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult postBattleRoyaleAsOwner(String raw_json){
	  ViewerAPIResult sr = null;
    try {
      sr = post("/battle_royales/@me", raw_json);
    } catch (Exception e) {
      Log.e(""+this, "Error posting Create Battle Royale(R0002):"+e.getMessage());
    }
    return sr;
  }

  public ViewerAPIResult getInProgressDuelDetail(String pack_id){
	  ViewerAPIResult sr = null;
    try {
      sr = get("/duels/@me/@as_challenger/@detail/"+pack_id, false);
    } catch (Exception e) {
      Log.e(""+this, "Error getting Create Duel data (D0005):"+e.getMessage());
    }
    return sr;
  }

  private ViewerAPIResult get(String path, boolean this_is_retry){
      // Only one leading slash is removed, and the rest is appended directly, so any separator
      // comes from the base URL, e.g. base "api/" plus "/duels/@me" gives "api/duels/@me".
      if ( path.startsWith ("/") ){
          path = path.substring(1);
      }
      // A new client is built for each call, yet cookies still persist because execute is given
      // the shared context.
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet(_api_url+path);
      ViewerAPIResult sr = null;
      String ret = "";
      try {
              httpget.setHeader("Accept", "application/json");
              httpget.addHeader("Accept-Encoding", "gzip");
              httpget.addHeader("User-Agent", "gzip");

              HttpResponse response = httpclient.execute(httpget, context);
              // Null when the response declares no charset, in which case the encoding field is
              // used below.
              String charSet = EntityUtils.getContentCharSet(response.getEntity());
              Header contentEncoding = response.getFirstHeader("Content-Encoding");

              // Only a gzip Content-Encoding is decompressed by hand here; any other reply is read
              // as text by EntityUtils.
              if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")){
                try {
                    InputStream gzipStream = response.getEntity().getContent();
                    InputStream inStream = new GZIPInputStream(gzipStream);
                    InputStreamReader isr;

                    if(charSet == null){
                        isr = new InputStreamReader(inStream, encoding);
                    } else {
                        isr = new InputStreamReader(inStream, charSet);
                    }

                    BufferedReader br = new BufferedReader(isr, 4096);
                    String line;
                    StringBuilder total = new StringBuilder();

                    // readLine drops line breaks, so a multi-line body is joined into one line,
                    // which does not affect JSON parsing.
                    while ((line = br.readLine()) != null) {
                        total.append(line);
                    }
                    inStream.close();
                    gzipStream.close();
                    ret = total.toString();
                    } catch (ClientProtocolException e) {
                            // A read error inside the gzip branch returns null at once, with no
                            // session retry.
                            Log.e(""+this, "Client protocol exception: "+e.getCause()+" "+e.getMessage()+" "+_api_url+path);
                            return null;
                        }catch (ConnectTimeoutException e) {
                            Log.e(""+this, "Connection timeout: "+e.getCause()+" "+e.getMessage()+" "+_api_url+path);
                            return null;
                        }catch (SocketTimeoutException e) {
                            Log.e(""+this, "Socket timeout: "+e.getCause()+" "+e.getMessage()+" "+_api_url+path);
                            return null;
                        }catch (IOException e) {
                            Log.e(""+this, "IOException: "+e.getCause()+" "+e.getMessage()+" "+_api_url+path);
                            return null;
                        }
                    } else {
                        ret = EntityUtils.toString(response.getEntity());
                    }
                // A reply that says it failed (no success, or an error) yields null unless a retry
                // applies.
                JsonNode resultjson = ret == null ? null : ViewerJsonUtils.mapper().readValue(ret, JsonNode.class);
                // path returns a missing node whose boolean value is false, so a reply without
                // success counts as a failure, as does any reply with an error key, even if
                // success is true.
                if ( resultjson == null || !resultjson.path("success").getBooleanValue() || resultjson.has("error")){
                        // this_is_retry stops the recursion: the repeated call passes true, so
                        // each request gets at most one re-login and one repeat.
                        if ( !this_is_retry && retryGetAppropriate(ret) ){
                                sr = get(path, true);
                        }
                } else {
                        sr = new ViewerAPIResult(resultjson);
                }
        } catch (IOException e) {
                if ( !this_is_retry && retryGetAppropriate(ret) ){
                        sr = get(path, true);
                } else {
                        Log.e(""+this, "Error in httpget:"+ret+":"+e.getMessage());
                }
        }
        return sr;
  }

  /**
   * Returns true only when the reply text contains "session expired", after calling login with the
   * stored credentials; the login result is not inspected, so the caller retries even if that
   * login failed.
   */
  private boolean retryGetAppropriate(String ret){
    boolean ret_value = false;
    try {
      if ( ret != null && ret.contains("session expired") ){
        // log in again with the stored credentials
        login(_login, _password);
        ret_value = true;
      } else {
        ret_value = false;
      }
    } catch ( Exception e ){

    }
    return ret_value;
  }

  /**
   * Unlike get, any parsed reply is wrapped, successful or not, so callers test isSuccess; there
   * is no session retry, and an IOException, including a JSON parse error, gives null.
   */
  private ViewerAPIResult post(String path, String json){
    if ( path.startsWith ("/") ){
      path = path.substring(1);
    }
    DefaultHttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost(_api_url+path);
    ViewerAPIResult sr = null;
    try {
      httppost.setEntity(new StringEntity(json, encoding));
      httppost.setHeader("Accept", "application/json");
      httppost.setHeader("Content-type", "application/json");

      HttpResponse response = httpclient.execute(httppost, context);

      String ret = EntityUtils.toString(response.getEntity());
      JsonNode resultjson = ViewerJsonUtils.mapper().readValue(ret, JsonNode.class);
      sr = new ViewerAPIResult(resultjson);
    } catch (IOException e) {
      Log.e(""+this, "Error posting data:"+e.getMessage());
    }
    return sr;
  }
  /**
   * Turns the map into a flat JSON object of string values; Hashtable enumeration order is
   * unspecified, so the key order in the body may vary.
   */
  protected ViewerAPIResult post(String path,Hashtable<String,String> values){

    JSONObject jsonObj =new JSONObject();
    try{
      for (Enumeration<String> e = values.keys() ; e.hasMoreElements() ;) {
              String key = e.nextElement();
              String value = values.get(key);
              jsonObj.put(key,value);
      }
    } catch (JSONException e) {
      // JSONException is rethrown unchecked, and the public callers catch Exception, so it is
      // logged there and they return null.
      throw new RuntimeException(e);
    }
    String json = jsonObj.toString();
    return post(path, json);
  }
}
