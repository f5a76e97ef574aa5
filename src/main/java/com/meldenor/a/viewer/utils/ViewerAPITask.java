/*
 * Runs one named ViewerAPI call off the UI thread, optionally behind a progress dialog, then
 * caches files referenced by the result's JSON and reports back through a ViewerCBTask. The first
 * execute argument picks the API method and the remaining ones are passed to it by position. A
 * null result leads only to disconnected(); otherwise loaded() runs, the dialog is dismissed, and
 * closed() follows.
 */
package com.meldenor.a.viewer.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.meldenor.a.viewer.R;

public class ViewerAPITask extends AsyncTask<String, Integer, ViewerAPIResult> {
	private ViewerAPI _api;
	private Context _context;
	private ViewerCBTask _cbTask;
	/**
	 * Decides both whether onPreExecute creates mProgressDialog and whether onPostExecute
	 * dismisses it, so the two steps stay paired.
	 */
	private Boolean _is_show_loading;
	private ProgressDialog mProgressDialog;
	public ViewerAPITask(ViewerAPI api, Context context, ViewerCBTask c, Boolean show_loading_screen) {
		_api = api;
		_context = context;
		_cbTask = c;
		_is_show_loading = show_loading_screen;
	}
	/**
	 * Without the flag the dialog is never shown.
	 */
	public ViewerAPITask(ViewerAPI api, Context context, ViewerCBTask c) {
		_api = api;
		_context = context;
		_cbTask = c;
		_is_show_loading = false;
	}
	@Override
	protected void onPreExecute() {
		if (_is_show_loading) {
			mProgressDialog = new ProgressDialog(_context, R.style.NewDialog);
			mProgressDialog.setMessage("Now Loading...");
			mProgressDialog.show();
		}
	}
	@Override
	protected ViewerAPIResult doInBackground(String... params) {
		// Index 0 is the API name and the call arguments follow; for example execute("getPack",
		// packId) calls getPack(packId). Passing fewer strings than a branch reads throws
		// ArrayIndexOutOfBoundsException on the background thread.
		String apiname = params[0];
		ViewerAPIResult r;
		// Every matching branch assigns r and breaks out of this labeled block, so a name that
		// matches no branch falls through to the throw and r is always assigned after the block.
		MSG: {
			if (apiname.equals("signup")) {
				r = _api.signup(params[1], params[2], params[3], params[4]);
				break MSG;
			}
			if (apiname.equals("login")) {
				r = _api.login(params[1], params[2]);
				break MSG;
			}
			if (apiname.equals("getMessages")) {
				r = _api.getMessages(params[1], params[2], params[3], params[4]);
				break MSG;
			}
			if (apiname.equals("postMessage")) {
				r = _api.postMessage(params[1], params[2], params[3]);
				break MSG;
			}
			if (apiname.equals("getMails")) {
				r = _api.getMails();
				break MSG;
			}
			if (apiname.equals("getFriends")) {
				r = _api.getFriends();
				break MSG;
			}		
			if (apiname.equals("getCourseMain")) {
				r = _api.getCourseMain(params[1]);
				break MSG;
			}
			if (apiname.equals("getPack")) {
				r = _api.getPack(params[1]);
				break MSG;
			}
			if (apiname.equals("getUserInfo")) {
				r = _api.getUserInfo(params[1]);
				break MSG;
			}
			// This name has only the code form, while several later branches accept either a long
			// name or a code alias.
			if (apiname.equals("C0003")) {
				r = _api.getMyCourses();
				break MSG;
			}
			if (apiname.equals("findFriendsTwitter")) {
				r = _api.findFriendsTwitter(params[1], params[2]);
				break MSG;
			}
			if (apiname.equals("findFriendsFacebook")) {
				r = _api.findFriendsFacebook(params[1]);
				break MSG;
			}
			if (apiname.equals("requestFriend")) {
				r = _api.requestFriend(params[1]);
				break MSG;
			}
			if (apiname.equals("submitPack")) {
				r = _api.submitPack(params[1]);
				break MSG;
			}
			if (apiname.equals("getTopNCourses")) {
				r = _api.getTopNCourses(params[1]);
				break MSG;
			}
			// Receives the whole params array, including the API name at index 0.
			if (apiname.equals("deleteCourses") || apiname.equals("C0004")) {
				r = _api.deleteCourses(params);
				break MSG;
			}
			if (apiname.equals("addCourse") || apiname.equals("C0006")) {
				r = _api.addCourse(params[1]);
				break MSG;
			}
			if (apiname.equals("searchCourses") || apiname.equals("C0009")) {
				r = _api.searchCourses(params[1]);
				break MSG;
			}
			if (apiname.equals("packLeaderBoard") || apiname.equals("L0002")){
				r = _api.getPackLeaderBoard(params[1]);
				break MSG;
			}
			if (apiname.equals("getDuels") || apiname.equals("D0001")){
				r = _api.getDuels();
				break MSG;
			}
			if (apiname.equals("getGamesInTheirTurn") || apiname.equals("G0001")){
				r = _api.getGamesInTheirTurn();
				break MSG;
			}
			if (apiname.equals("getGamesResult") || apiname.equals("G0002")){
				r = _api.getGamesResult();
				break MSG;
			}
			if (apiname.equals("sendChallenge") || apiname.equals("D0002")){
				r = _api.sendChallenge(params[1]);
				break MSG;
			}
			if (apiname.equals("sendChallengeToRandomOpponent") || apiname.equals("D0003")){
				r = _api.sendChallengeToRandomOpponent(params[1]);
				break MSG;
			}
			if (apiname.equals("getInProgressDuelDetail") || apiname.equals("D0005")){
				r = _api.getInProgressDuelDetail(params[1]);
				break MSG;
			}
			if (apiname.equals("getPacksForGame") || apiname.equals("P0003")){
				r = _api.getPacksForGame();
				break MSG;
			}
			if (apiname.equals("getPacksBattleMode") || apiname.equals("P0006")){
				r = _api.getPacksBattleMode(params[1]);
				break MSG;
			}
			if (apiname.equals("postBattleRoyaleAsOwner") || apiname.equals("R0002")){
				r = _api.postBattleRoyaleAsOwner(params[1]);
				break MSG;
			}
			if (apiname.equals("getRecentTournaments") || apiname.equals("R0003")){
				r = _api.getRecentTournaments();
				break MSG;
			}
			if (apiname.equals("connectFacebook") || apiname.equals("S0004")){
				r = _api.connectFacebook(params[1]);
				break MSG;
			}
			if (apiname.equals("findAllFriends") || apiname.equals("U0014")){
				r = _api.findAllFriends(params[1]);
				break MSG;
			}
			if (apiname.equals("buyMeldenorCash")){
				r = _api.buyMeldenorCash(params[1],params[2],params[3]);
				break MSG;
			}
			if (apiname.equals("buyPackWithQcash") || apiname.equals("H0002")){
				r = _api.buyPackWithQcash(params[1],params[2],params[3]);				
				break MSG;
			}
			if (apiname.equals("getCashHistory") || apiname.equals("Q0001")) {
				r = _api.getCashHistory(params[1]);
				
				break MSG;
			}
			// An unrecognised name throws Error in the background thread, so no callback is
			// invoked.
			throw new Error("unknown: " + apiname);
		}
			// A caching failure is only logged and leaves r unchanged, so the callback still
			// receives the result.
			if (r != null) {
				try {
					ViewerAPIFileCacheUtility cacher = new ViewerAPIFileCacheUtility(_context, r.getJson());
					cacher.cacheFiles();
				} catch (Exception e) {
					Log.w("" + this, "Caching of files for " + apiname + " failed:" + e.getMessage());
				}
			}
		return r;
	}
	@Override
	protected void onPostExecute(ViewerAPIResult r) {
		// With a null result, loaded() and closed() are never called.
		if (r == null) {
			if (_is_show_loading) {
				mProgressDialog.dismiss();
			}
			_cbTask.disconnected();
		}
		else {
			// loaded() runs while the dialog is still up; closed() runs only after it is
			// dismissed.
			_cbTask.loaded(r);
			if (_is_show_loading) {
				mProgressDialog.dismiss();
			}
			_cbTask.closed(r);
		}
	}
}
