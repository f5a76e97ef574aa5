/*
 * Fetches the world points leader board for the pack in MeldenorViewerActivity.currentPack and
 * shows it as a list. onCreate calls loadLeaderBoard, which sends one API request only when a
 * connection is present. Its success callback passes the JSON to leaderBoardLoaded, which stores
 * the board in the shared static field and binds it to the list.
 */
package com.meldenor.a.viewer;

import android.os.Bundle;

import com.meldenor.a.viewer.jsonObjects.ViewerLeaderBoard;
import com.meldenor.a.viewer.rowAdapters.LeaderBoardRowAdapter;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import org.codehaus.jackson.JsonNode;

public class ViewerLeaderBoardActivity extends MeldenorViewerListActivity{
	
	/**
	 * Created on the first successful load and reused after that, with the new board set into it.
	 */
	LeaderBoardRowAdapter adapter;
	
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_leader_board);

        loadLeaderBoard();
    }
	
	
	private void loadLeaderBoard(){
		if (internetConnection()){
			ViewerAPITask task = new ViewerAPITask(api, this,new ViewerCBTask(){
				public void loaded(ViewerAPIResult r) {
					if (r.isSuccess()){
						leaderBoardLoaded(r.getJson());
					}
				}
				public void closed(ViewerAPIResult r) {}
				public void disconnected() {}
			});
			// The first argument names the call and the second is the path; currentPack must be
			// non-null here, since its id is read.
			task.execute("packLeaderBoard", "/leaders/@me/@pack/"+MeldenorViewerActivity.currentPack.getId()+"/@points/@world");
		}
	}
	
	
	private void leaderBoardLoaded(JsonNode leaderBoard){
		MeldenorViewerActivity.leaderBoard = new ViewerLeaderBoard(thisApplicationContext,leaderBoard, "pack:"+MeldenorViewerActivity.currentPack.getId());
		if (adapter == null){
			adapter = new LeaderBoardRowAdapter(this, MeldenorViewerActivity.leaderBoard,true,true);
		}else{
			adapter.set_leaderBoard(MeldenorViewerActivity.leaderBoard);
		}
		setListAdapter(adapter);
	}
	
	
}
