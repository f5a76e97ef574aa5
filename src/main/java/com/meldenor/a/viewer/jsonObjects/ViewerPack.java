/*
 * Holds one content pack built from a summary JSON node, which may later be joined by a fuller
 * node from the cache or elsewhere. findNode looks in the summary first and then in the full data,
 * so some keys may live in either. The pack walks its items with a one-based pointer and times the
 * session through start, stop and resume. It keeps progress counts that are read from and written
 * to a per-pack "<id>Progress.json" file. The question total, the answer container's score and the
 * elapsed time feed calcPoints, while the payment fields and a force-unlock flag decide whether
 * the pack is unlocked and which icon it shows.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.util.Log;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.dataUtils.ViewerUserAnswerContainer;
import com.meldenor.a.viewer.utils.Item;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class ViewerPack extends ViewerCacheableFiles {

	/**
	 * Summary node from the constructor; getId, name, payment, time-limit and revision reads use
	 * only this node.
	 */
	private JsonNode _json_node;
	/**
	 * Fuller node set by putFullData; it is consulted only through findNode.
	 */
	private JsonNode _json_full;
	/**
	 * Items array; whether it is null is exactly what hasFullData reports.
	 */
	private JsonNode _json_items;
	private JSONObject _json_progress;
	private String _urlResourceBase;
	/**
	 * One-based position of the current item; 0 means no item has been reached yet.
	 */
	private int _pointer;
	private ViewerUserAnswerContainer _user_answers;
	private boolean packStarted = false;
	private int packPercentComplete;
	private int packMinutesSpent;
	private int packNumberOfQuestionsAnswered;
	private String progressFileName;
	private Long points;
	private String courseId;
	private String uuid;
	private String userPackId;
	/**
	 * Milliseconds added up across stopPack calls; null until startPack or the first stopPack.
	 */
	private Long millisecondsTotalTime;
	private Time packStartTime;
	private boolean forceUnlock = false;

	public ViewerPack(Context c, JsonNode j, String urlResourceBase) {
		super(c);
		_json_node = j;
		_urlResourceBase = urlResourceBase;
		_pointer = 0;
		// When the summary already carries items, the answer container is made now; otherwise
		// putFullData makes it once full data arrives.
		_json_items = _json_node.get("items");
		if (_json_items != null)
			createUserAnswerContainer();
		myMediaHolder = new ViewerMediaHolder(_context,
				getUrlResourceBase());
		packPercentComplete = 0;
		// getId reads _json_node, so the file name can only be built after that field is assigned,
		// and loadProgress needs the name.
		progressFileName = this.getId() + "Progress.json";
		this.loadProgress();
	}

	 public void startPack() {
		 packStartTime = new Time();
		 packStartTime.setToNow();
		 // Unlike resumePack, this resets the running total to zero.
		 millisecondsTotalTime = 0l;
	 }
	 
	 public Boolean loadFromCache() {
		 // The cached full data lives in "<id>.json"; when found, it goes through putFullData like
		 // any other full data.
		 JsonNode cacheNode = ViewerJsonUtils.loadJsonFile(this.getId() + ".json", _context);
		 if (cacheNode != null) {
			 this.putFullData(cacheNode);
			 return true;
		 } else {
			 return false;
		 }
	 }
	 
	public void cacheFiles() {
		super.cacheFiles();
	}
	 
	/**
	 * Adds the time since the last start or resume to the total, once: a stopped pack adds nothing
	 * more until it is resumed. A pack never started keeps a null total, which getPackSecondsSpent
	 * reports as 0.
	 */
	public void stopPack() {
		Time timeNow;
		Long elapsed;
		if (packStartTime!=null) {
			timeNow = new Time();
			timeNow.setToNow();
			elapsed = timeNow.toMillis(true) - packStartTime.toMillis(true);
			if (millisecondsTotalTime == null) {
				millisecondsTotalTime = elapsed;
			}
			else {
				millisecondsTotalTime += elapsed; 
			}
			packStartTime = null;
		}
	}
	
	public void resumePack() {
		packStartTime = new Time();
		packStartTime.setToNow();
	}
	
	public void clearUserAnswers() {
		// Answers are replaced by a fresh container only when items are loaded; without them the
		// container is dropped.
		if (hasFullData())
			_user_answers = new ViewerUserAnswerContainer(this);
		else
			_user_answers = null;
	}
	
	/**
	 * Summary values take priority: the full data is searched only when the summary lacks the key
	 * or holds nothing under it.
	 */
	private JsonNode findNode(String nodeName){
		JsonNode res = null;
		if (nodeName != null){
			if (_json_node != null){
				res = _json_node.get(nodeName);
			}
			if (res == null){
				if (_json_full != null){
					res = _json_full.get(nodeName);
				}
			}
		}
		return res;
	}
	
	public boolean loadProgress(){
		boolean result = true;
		String j;
		try {
			j = ViewerJsonUtils.loadString(progressFileName, _context);
			// A missing or unreadable file lands in the catch, and _json_progress keeps whatever
			// it held before, which is null on first construction. The result is recomputed below
			// from that object.
			_json_progress = new JSONObject(j);
		} catch (Exception e) {
			result = false;
			try {
				Log.e("" + _context, "Error loading progress:" + e.getMessage());
			} catch (Exception e2) {
				Log.e("" + this, "Error loading progress:" + e2.getMessage());
				return false;
			}
		}
		try {
		if (_json_progress!=null) {
			// getInt throws on a missing key, so the counts read before it keep their new values
			// and the method returns false.
			packPercentComplete = _json_progress.getInt("pack_percent_complete");
			packMinutesSpent = _json_progress.getInt("pack_minutes_spent");
	    	packNumberOfQuestionsAnswered = _json_progress.getInt("pack_number_of_questions_answered");
	    	this.packStarted = true;
    	}
	    else {
	    	packPercentComplete = 0;
	    	packMinutesSpent = 0;
	    	packNumberOfQuestionsAnswered = 0;
	    	this.packStarted = false;
	    }
	    result = (_json_progress!=null);
		} catch (Exception e) {
			result = false;
			Log.e("" + this, "Error loading progress:" + e.getMessage());
		}
		return result;
	}
	
	public boolean saveProgress(){
		boolean result = false;
		String j;
		JSONObject jsonProgress = new JSONObject();
		try {
			// Only the id and the three counts are stored; the in-memory progress object is
			// replaced only once the write has succeeded.
			jsonProgress.put("pack_id",this.getId());
			jsonProgress.put("pack_percent_complete",packPercentComplete);
			jsonProgress.put("pack_minutes_spent",packMinutesSpent);
			jsonProgress.put("pack_number_of_questions_answered",packNumberOfQuestionsAnswered);
			j = jsonProgress.toString();
			ViewerJsonUtils.saveString(progressFileName, j, _context);
			_json_progress = jsonProgress;
			result = true;
		} catch (Exception e) {
			Log.e("" + this, "Error saving pack progress:" + e.getMessage());
		}
		
		return result;
	}
	
	public String getId(){
		String result;
		try {
			result = _json_node.get("id").getTextValue();
		} catch (Exception e) {
			result = null;
			Log.e("" + this, "Error getting id:" + e.getMessage());
		}
		return result;
	} 
	
	public void putFullData(JsonNode fullData) {
		if (fullData == null)
			return;
		_json_full = fullData;
		// Items already in the summary are kept. The full data's items are taken, and the answer
		// container created, only when the summary had none. Later calls replace _json_full but
		// leave the items alone.
		if (_json_items == null) {
			_json_items = _json_full.get("items");
			createUserAnswerContainer();
		}
	}

	private void createUserAnswerContainer() {
		// An existing container is kept, so answers survive a later call that would otherwise
		// create one.
		if (_user_answers == null)
			_user_answers = new ViewerUserAnswerContainer(this);
	}
	
	public boolean hasFullData() {
		return (_json_items != null);
	}

	@Override
	public String file_path_prefix() {
		// Files sit under a per-pack folder, for example id "p7" gives "p7/files/".
		return getId() + "/files/";
	}

	@Override
	public Iterator<JsonNode> getFiles() {
		Iterator<JsonNode> iterator = null;
		try {
			iterator = this.findNode("files").getElements();
		} catch(Exception e) {}
		return iterator;
	}

	public int getNumberOfQuestions(){
		int noQ = 0;
		try {
			// A missing total makes getIntValue run on null; the catch leaves 0, which
			// calcPercentComplete and calcPoints then divide by.
			noQ = this.findNode("total_number_of_questions").getIntValue();
		} catch(Exception e){
			//do nothing
		}
		return noQ;
	}
	
	public int getNumberOfSurveys(){
		int i = 0;
		try {
			i = this.findNode("total_number_of_surveys").getIntValue();
		} catch(Exception e){
			//do nothing
		}
		return i;
	}
	
	public Item getItem(int number) {
		// number is one-based: getItem(1) reads element 0. An index outside the array gives a null
		// node, and the next call throws.
		JsonNode itemJson = _json_items.get(number - 1);
		String type = itemJson.get("type").getTextValue();
		Item item;
		String questionType;
		if (type.equals("question")) {
			questionType = null;
			try{
				questionType = itemJson.get("answer").get("type").getTextValue();
			}catch (Exception e){
				// Do nothing
			}
			
			if ("typed_text".equals(questionType)) {
				item = new ViewerQuestionTextInput(itemJson);
			} else if ("text_choice".equals(questionType)) {
				item = new ViewerQuestionTextChoice(itemJson);
			} else if ("media_choice".equals(questionType)) {
				item = new ViewerQuestionMediaChoice(itemJson);
			} else {
				// An unknown answer type of a question yields null rather than an exception,
				// unlike an unknown item type below.
				item = null;
			}
		} else if (type.equals("lesson")) {
			item = new Lesson(itemJson);
		} else if (type.equals("survey")) {
			item = new Survey(itemJson);
		} else {
			throw new RuntimeException("Unknown type:" + type);
		}
		
		return item;
	}

	public void setPos(int pos) {
		_pointer = pos;
	}
	
	public boolean hasNext() {
		// With 3 items, the pointer values 0 to 2 give true, so next() can reach item 3; at
		// pointer 3 it is false.
		return _json_items.size() > _pointer;
	}

	public boolean hasPrev() {
		// prev() moves back by one first, so the pointer must be at least 2 for the result to land
		// on item 1 or later.
		return _pointer > 1;
	}
	
	public Item next() {
		// The pointer moves before the read, so after setPos(0) the first next() returns item 1.
		_pointer++;
		return this.getItem(_pointer);
	}

	public Item prev() {
		_pointer--;
		return this.getItem(_pointer);
	}

	public Item current() {
		return this.getItem(_pointer);
	}
	
	public SectionContainer getMessageFromHolder(){
		SectionContainer sectionContainer = null;
		JsonNode n = findNode("message_from_holder");
		if ((n!=null) && !n.isNull()){
			sectionContainer = new SectionContainer(n.get("sections").getElements());
		}
		return sectionContainer;
	}
	
	public SectionContainer getIntroMessageContainer(){
		SectionContainer sectionContainer = null;
		JsonNode n = findNode("intro_message");
		if ((n!=null) && !n.isNull()){
			sectionContainer = new SectionContainer(n.get("sections").getElements());
		}
		return sectionContainer;
	}
	
	public String getIntroMessage(){
		String msg;
		JsonNode m;
		Section s;
		SectionContainer sectionContainer;
		sectionContainer = getIntroMessageContainer();
		if (sectionContainer == null){
			msg = null;
		}
		else {
			msg=null;	
			try {
				boolean abort = false;
				// Sections without a text value are skipped, so the first one that has a text
				// value supplies the message.
				while (sectionContainer.hasNext()&&!abort){
					s = sectionContainer.next();
					m = s.getJsonNode().get("text");
					if (m!=null){
						msg = m.getTextValue();
						if (msg != null){
							abort = true;
						}
					}
				}
			} catch (Exception e){
				msg = null;
			}
		}
		return msg;
	}
	
	public String getMessageFromHolderText(){
		String msg;
		JsonNode m;
		Section s;
		SectionContainer sectionContainer;
		
		try {
			sectionContainer = getMessageFromHolder();
			if (sectionContainer == null){
				msg = null;
			}
			else {
				msg=null;	
				boolean abort = false;
				while (sectionContainer.hasNext()&&!abort){
					s = sectionContainer.next();
					m = s.getJsonNode().get("text");
					if (m!=null){
						msg = m.getTextValue();
						if (msg != null){
							abort = true;
						}
					}
				}
			}
		} catch (Exception e){
			msg = null;
			Log.e("" + this, "Error in getMessageFromHolderText" + e.getMessage());
		}
		return msg;
	}
	
	public String getMessageFromHolderUrl(){
		String s;
		// Reads only the summary node, unlike getMessageFromHolder, which also looks in the full
		// data.
		JsonNode n = _json_node.get("message_from_holder");
		if ((n!=null) && !n.isNull()){
			JsonNode link = n.get("link");
			if (((link!=null) && !link.isNull())){
				s=link.getTextValue();
			}
			else {
				s=null;
			}
		}
		else {
			s=null;
		}
		return s;
	}
	
	public String getUrlResourceBase() {
		String s = null;
		try {
			// A url_resource in either node wins over the base given to the constructor or to
			// setUrlResourceBase.
			JsonNode res = this.findNode("url_resource");
			if (res != null)
				s = res.getTextValue();
			else
				s = _urlResourceBase;
		} catch(Exception e) {}
		return s;
	}
	
	public String getConfigMode() {
		String s;
		try {
			s = this.findNode("config").get("mode").getTextValue();
		} catch (Exception ex) {
			s = null;
			Log.e("" +this, "Error getting mode:" + ex.getMessage());
		}
		return s;
	}
	
	public String getModeInstructionsResourceName() {
		String mode = this.getConfigMode();
		
		if ("practice".equalsIgnoreCase(mode)) {
			return "instructionsPractice.html" ;
		} else if ("test".equalsIgnoreCase(mode)) {
			return "instructionsTest.html";
		} else {
			return null;
		}
	}
	
	public Bitmap getModeIcon() {
		int iconId;
		String mode;	
		Bitmap bitmap = null;
		try {
			mode = this.getConfigMode();
			// A null mode throws here and the method returns a null bitmap; any other unknown mode
			// falls back to the test icon.
			if (mode.equals("test")) {
				iconId = R.drawable.v_test;
			} else if (mode.equals("practice")) {
				iconId = R.drawable.v_practice;
			} else if (mode.equals("bookmark")) {
				iconId = R.drawable.v_bookmark;
			} else {
				iconId = R.drawable.v_test;
			}
			bitmap = myMediaHolder.getBitmapFromResource(_context.getResources(),iconId);
		} catch(Exception e) {
			//do nothing
		} 
		return bitmap;
	}
	
	public boolean paymentRequired(){
		boolean result = false;
		try {
			result = _json_node.get("require_payment").getBooleanValue();
		} catch (Exception ex) {
			//do nothing
		}
		return result;
	}
	
	public Integer getPurchasePrice(){
		Integer result;
		try {
			result = _json_node.get("cash").getIntValue();
		} catch (Exception ex) {
			// -1 marks a missing or unreadable "cash" value.
			result = -1;
		}
		return result;
	}
	
	public boolean isUnlocked(){
		boolean result = false;
		try {
			// Free packs and force-unlocked packs count as unlocked. Otherwise the "unlocked"
			// value decides, and a missing value leaves the pack locked.
			if (!paymentRequired() || isForceUnlock()) {
				result = true;
			} else {
				result = _json_node.get("unlocked").getBooleanValue();
			}
			
		} catch (Exception ex) {
			//do nothing
		}
		return result;
	}
	
	public Bitmap getPayIcon(){
		int iconId;
		Bitmap bitmap = null;
		
		try {
			if (!paymentRequired()) {
				iconId = R.drawable.v_free;
			} else if (isUnlocked()) {
				iconId = R.drawable.v_unlocked;
			} else  {
				iconId = R.drawable.v_locked;
			} 
			bitmap = myMediaHolder.getBitmapFromResource(_context.getResources(),iconId);
		} catch(Exception e) {
			//do nothing
		} 
		return bitmap;
	}
	
	public String getName(){
		String s = null;
		try {
			s = _json_node.get("name").getTextValue();
		} catch (Exception ex) {
			//do nothing
		}
		return s;
	}

	public Integer getTimeLimitPerQuestion(){
		Integer result;
		try {
			result = _json_node.get("config").get("time_limit_per_question").getIntValue();
		} catch (Exception ex) {
			result = 0;
		}
		return result;
	}

	public Integer getTimeLimit(){
		Integer result;
		try {
			result = _json_node.get("config").get("time_limit").getIntValue();
		} catch (Exception ex) {
			result = 0;
		}
		return result;
	}
	
	public Integer getRevision(){
		Integer result;
		try {
			result = _json_node.get("data").get("rev").getIntValue();
		} catch (Exception ex) {
			result = 0;
			Log.e("" + this, "Error in getRevision:" + ex.getMessage());
		}
		return result;
	}
	
	public String getTimeLimitPerQuestionAsString(){
		String timeLimitPerQuestion = "";
		try {
			// For example, a limit of 30 gives "30 " followed by the localized
			// seconds-per-question label; a zero or missing limit gives an empty string.
			timeLimitPerQuestion = (this.getTimeLimitPerQuestion() > 0) ? Integer.toString(this.getTimeLimitPerQuestion()) + " " + _context.getString(R.string.secondsPerQuestion) : "";
		} catch (Exception ex) {
			
		}
		return timeLimitPerQuestion;
	}
	
	public int getPackPercentComplete(){
		return packPercentComplete;
	}

	public void setPackPercentComplete(int packPercentComplete){
		this.packPercentComplete = packPercentComplete;
	}
	
	private void calcPercentComplete(){
		try {
			int ans = getPackNumberOfQuestionsAnswered();
			int ttl = getNumberOfQuestions();
			// Integer division: 7 of 20 answered gives 35. A total of 0 throws
			// ArithmeticException, which is logged and leaves the old percentage.
			setPackPercentComplete((ans*100)/ttl);
		} catch (Exception ex) {
			Log.e("" + this, "Error calculating percent complete:" +ex.getMessage());
		}
	}
	
	public int getPackMinutesSpent(){
		return packMinutesSpent;
	}

	public void setPackMinutesSpent(int packMinutesSpent){
		this.packMinutesSpent = packMinutesSpent;
	}

	public int getPackNumberOfQuestionsAnswered(){
		return packNumberOfQuestionsAnswered;
	}

	public void setPackNumberOfQuestionsAnswered(int packNumberOfQuestionsAnswered){
		this.packNumberOfQuestionsAnswered = packNumberOfQuestionsAnswered;
		calcPercentComplete();
	}
	
	public void incrementNumberOfQuestionsAnswered(){
		packNumberOfQuestionsAnswered+=1;
		// The count is capped at the total, so with 10 questions an eleventh increment stays at
		// 10.
		if (packNumberOfQuestionsAnswered > getNumberOfQuestions()){
			packNumberOfQuestionsAnswered = getNumberOfQuestions();
		}
		packStarted = true;
		calcPercentComplete();
	}
	
	public boolean isPackStarted(){
		return packStarted;
	}

	public void setPackStarted(boolean packStarted){
		this.packStarted = packStarted;
	}	

	public void setUrlResourceBase(String urlResourceBase) {
		this._urlResourceBase = urlResourceBase;
	}
	
	public ViewerUserAnswerContainer get_user_answers(){
		return _user_answers;
	}
	
	public void set_user_answers(ViewerUserAnswerContainer userAnswers){
		_user_answers = userAnswers;
	}

	public Long getPoints(){
		return (points!=null) ? points : 0l;
	}

	public Long getPackSecondsSpent(){
		// Whole seconds, truncated: 1999 ms gives 1.
		return (millisecondsTotalTime==null) ? 0l : millisecondsTotalTime/1000; 
	}
	
	public String calcPoints() {
		Long correctResponsePts, timeSPts, secondsSpent;
		Integer score, totalPossible;
		try {
			score = _user_answers.getScore();
			// Worked example: score 90 gives 90*80/100 = 72 answer points. With 10 questions,
			// totalPossible is 50, and 30 seconds gives 20*(50-30)/50 = 8 time points, so points
			// become 100*(72+8) = 8000.
			correctResponsePts = (long) ((score*80)/100);
			totalPossible = this.getNumberOfQuestions() * 5;
			secondsSpent = this.getPackSecondsSpent();
			// Past totalPossible seconds this goes negative and is clamped to 0 below. Zero
			// questions divide by zero, and the catch sets points to 0, as does a missing answer
			// container.
			timeSPts = (20l * (totalPossible-secondsSpent))/totalPossible;
			if (timeSPts <0)
				timeSPts = 0l;
			this.points = 100l *(correctResponsePts + timeSPts);
		} catch (Exception ex) {
			this.points = 0l;
			Log.e("" + this, "Error in calcPoints:" + ex.getMessage());
		}
		return Long.toString(this.getPoints());
	}

	public void setPoints(Long points) {
		this.points = points;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String course_id) {
		this.courseId = course_id;
	}

	public String getUserPackId() {
		return userPackId;
	}

	public void setUserPackId(String userPackId) {
		this.userPackId = userPackId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int get_pointer() {
		return _pointer;
	}

	public boolean isForceUnlock() {
		return forceUnlock;
	}

	public void setForceUnlock(boolean forceUnlock) {
		this.forceUnlock = forceUnlock;
		// the course's own pack entry says so too, so a list built again from the course keeps it
		((ObjectNode) _json_node).put("unlocked", forceUnlock);
	}	

}
