/*
 * Stores the global app settings as one JSON string in shared preferences and restores them at
 * start-up, filling defaults for any unset values.
 */
package nz.fenneria.philipstvplayer.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.AppSettings;
import nz.fenneria.philipstvplayer.util.Utils;

public class SettingsHelper
{
	/**
	 * Strips one trailing slash from the domain before storing, so "host/" becomes "host". commit
	 * writes synchronously, and failures are only logged.
	 */
	public static synchronized void saveAppSettings()
	{
		try
		{
			if(!TextUtils.isEmpty(Global.APP_SETTINGS.domainName) && Global.APP_SETTINGS.domainName.endsWith("/"))
			{
				Global.APP_SETTINGS.domainName = Global.APP_SETTINGS.domainName.substring(0, Global.APP_SETTINGS.domainName.lastIndexOf("/"));
			}

			SharedPreferences.Editor editor = Global.SHARED_PREFERENCES.edit();
			String appSettingsJson = Utils.objectToJson(Global.APP_SETTINGS);
			editor.putString("app_settings", appSettingsJson);
			editor.commit();
		}
		catch(Throwable e)
		{
			DSLogger.addSlideLog("Failed to save app settings", e);
		}
	}

	public static void loadAppSettings()
	{
		try
		{
			// A missing key leaves the current Global.APP_SETTINGS as it is. A parse failure is
			// logged and falls through to the defaults below, which replace a null object.
			String appSettingsJson = Global.SHARED_PREFERENCES.getString("app_settings", null);
			if(appSettingsJson != null)
			{
				Global.APP_SETTINGS = Utils.jsonToObject(appSettingsJson, AppSettings.class);
			}
		}
		catch(Throwable e)
		{
			DSLogger.addSlideLog("Failed to load app settings", e);
		}

		if(Global.APP_SETTINGS == null)
		{
			Global.APP_SETTINGS = new AppSettings();
		}
		if(Global.APP_SETTINGS.minutesBetweenSlideSyncs == 0)
		{
			Global.APP_SETTINGS.minutesBetweenSlideSyncs = 5;
		}
		if(Global.APP_SETTINGS.secondsBetweenInfoBarSyncs == 0)
		{
			Global.APP_SETTINGS.secondsBetweenInfoBarSyncs = 30;
		}
		if(Global.APP_SETTINGS.lastSlideSync == null)
		{
			Global.APP_SETTINGS.lastSlideSync = Utils.MIN_DATE;
		}
		if(Global.APP_SETTINGS.lastInformationBarSync == null)
		{
			Global.APP_SETTINGS.lastInformationBarSync = Utils.MIN_DATE;
		}
		if(Global.APP_SETTINGS.nextSlideSync == null)
		{
			Global.APP_SETTINGS.nextSlideSync = new Date();
		}
		if(Global.APP_SETTINGS.nextInformationBarSync == null)
		{
			Global.APP_SETTINGS.nextInformationBarSync = new Date();
		}

		// Recomputed on every load, so any stored value for this field is ignored.
		Global.APP_SETTINGS.indexFileLocation = Global.SLIDE_DATA_DIR + "index.htm";
	}
}
