package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;

import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

/**
 * User record backed by a JSON node. Shells and cash are copied into fields at construction and
 * can then differ from the JSON.
 */
public class ViewerUser extends ViewerCacheableFiles 
{
	boolean facebookUser;
	boolean guestUser;
	int cashBalance;
	int shells;
	private JsonNode _json;
	
	public ViewerUser (JsonNode jsonNode, Context context)
	{
		super(context);
		this._json = jsonNode;
		facebookUser = false;
		guestUser = false;
		cashBalance = 0;
		try
		{
			// A missing or unreadable "shells" leaves -1, so getShells() then returns "-1".
			shells = _json.get("shells").getIntValue();
		}
		catch (Exception e) //shells in file, may/may not have value, so prevent crash in that case
		{
			shells = -1; // flag to indicate none present
		}
		try
		{
			// Unlike shells, a missing cash value falls back to 0, not -1.
			cashBalance = _json.get("cash").getIntValue();
		}
		catch (Exception e) //cash balance may/may not have a real value, so prevent crash in that case
		{
			cashBalance = 0; // flag to indicate none present
		}
	}
	/*
	 * ViewerCacheableFiles methods
	 */
	@Override
	public Iterator<JsonNode> getFiles() 
	{
		// Throws when "files" is absent; the string getters below return null instead.
		return _json.get("files").getElements();
	}
	@Override
	public String getUrlResourceBase() 
	{
		String result;
		result = null;
		try
		{
			result = _json.get("url_resource_base").getTextValue();
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	
	@Override
	public String file_path_prefix() 
	{
		return "/files/";
	}
	
	/*
	 * methods specific to this class
	 */
	public String getUser_Id()
	{
		String result;
		result = null;
		try
		{
			result = _json.get("user_id").getTextValue();
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	public String getUserName()
	{
		String result;
		result = null;
		try
		{
			result = _json.get("username").getTextValue();
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	public String getDisplayName()
	{
		String result;
		result = null;
		try
		{
			result = _json.get("display_name").getTextValue();
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	public String getUserEmail()
	{
		String result;
		result = null;
		try
		{
			result = _json.get("email").getTextValue();
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	public boolean getTCAgreed()
	{
		boolean result;
		result = false;
		try
		{
			// This compares the node's JSON text, so only a boolean true matches. The string
			// "true" renders with its quotes and reads as false.
			result = _json.get("tc_agreed").toString().equalsIgnoreCase("true");
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	/**
	 * Returns the in-memory value, which setShells may have changed.
	 */
	public String getShells()
	{
		// return the value set by the app, which may be different to whatever was set in file
		return Integer.toString(shells);
	}
	public void setShells(int newShells)
	{
		shells = newShells;
	}
	/**
	 * Reads the JSON afresh and ignores setShells. Returns null when the field is absent.
	 */
	public String getJsonShells()
	{
		String result;
		result = null;
		try
		{
			int iResult = _json.get("shells").getIntValue();
			result = Integer.toString(iResult);
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	/**
	 * @return the facebookUser boolean
	 */
	public boolean isFacebookUser() 
	{
		return facebookUser;
	}
	/**
	 * @param facebookUser the facebookUser to set
	 */
	public void setFacebookUser(boolean facebookUser) 
	{
		this.facebookUser = facebookUser;
	}
	/**
	 * @return the guestUser boolean
	 */
	public boolean isGuestUser() 
	{
		return guestUser;
	}
	/**
	 * @param guestUser the guestUser to set
	 */
	public void setGuestUser(boolean guestUser) 
	{
		this.guestUser = guestUser;
	}
	/**
	 * @return the cashBalance
	 */
	public int getCashBalance() 
	{
		return cashBalance;
	}
	/**
	 * @param cashBalance the cashBalance to set
	 */
	public void setCashBalance(int cashBalance) 
	{
		this.cashBalance = cashBalance;
	}
}
