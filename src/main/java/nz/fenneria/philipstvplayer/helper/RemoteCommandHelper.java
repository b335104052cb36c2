/*
 * Turns remote command names into actions on the TV player. A fixed table maps each command name
 * to a RemoteCommand template that carries a title and the busy checks it needs.
 * getAvailableCommands builds the list offered for a device, adding one delete entry for each
 * existing on or off timer. Commands received from elsewhere are appended by queueCommands and
 * drained in order by runQueuedCommands. That method stops draining while the service is busy with
 * conflicting work; otherwise it hands each command to runCommand and then posts an optional
 * per-command callback to the UI thread. The queue is static and shared by all callers.
 */
package nz.fenneria.philipstvplayer.helper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import nz.fenneria.philipstvplayer.DSService;
import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.DSException;
import nz.fenneria.philipstvplayer.model.DeviceData;
import nz.fenneria.philipstvplayer.model.OnOffTimer;
import nz.fenneria.philipstvplayer.model.RemoteAppSettings;
import nz.fenneria.philipstvplayer.model.RemoteCommand;
import nz.fenneria.philipstvplayer.util.DateUtils;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;
import nz.fenneria.philipstvplayer.ws.CommandToRun;

public class RemoteCommandHelper
{
	public static final String COMMAND_APP_SYNC_SLIDES = "app_SyncSlides";
	public static final String COMMAND_APP_DELETE_FILES_AND_SYNC_SLIDES = "app_DeleteFilesAndSyncSlides";
	public static final String COMMAND_APP_DELETE_FILES_AND_REBOOT_TV = "app_DeleteFilesAndRebootTV";
	public static final String COMMAND_STORAGE_UPGRADE_APPLICATION = "storage_upgradeApplication";
	public static final String COMMAND_APP_UPDATE_SETTINGS = "app_UpdateSettings";
	public static final String COMMAND_CUSTOM_UPDATE_FIRMWARE = "custom_UpdateFirmware";
	public static final String COMMAND_POWER_REBOOT = "power_reboot";
	public static final String COMMAND_POWER_TURN_OFF = "power_turnOff";
	public static final String COMMAND_CUSTOM_SEND_SCREENSHOT = "custom_SendScreenshot";
	public static final String COMMAND_CUSTOM_OUTPUT_WIFI_NETWORKS = "custom_output_wifi_networks";
	public static final String COMMAND_CUSTOM_DISABLE_USB = "custom_disableUsb";
	public static final String COMMAND_CUSTOM_ENABLE_USB = "custom_enableUsb";
	public static final String COMMAND_CUSTOM_ENABLE_DEBUG_MODE = "custom_enableDebugMode";
	public static final String COMMAND_CUSTOM_DISABLE_DEBUG_MODE = "custom_disableDebugMode";
	public static final String COMMAND_POWER_ADD_ON_TIMER = "power_addOnTimer";
	public static final String COMMAND_POWER_ADD_OFF_TIMER = "power_addOffTimer";
	public static final String COMMAND_POWER_DELETE_ON_TIMER = "power_deleteOnTimer";
	public static final String COMMAND_POWER_DELETE_OFF_TIMER = "power_deleteOffTimer";

	/**
	 * Pending commands in arrival order; index 0 is the next one to run, and it leaves the queue
	 * only once it is handled or found to be unknown.
	 */
	private static ArrayList<CommandToRun> commandQueue = new ArrayList<>();
	/**
	 * Keyed by command name, this table decides which queued names can run at all, because
	 * runQueuedCommands drops any name missing here. The entries built with three extra flags
	 * carry the busy checks that runQueuedCommands reads.
	 */
	public static Hashtable<String, RemoteCommand> commandTemplates = new Hashtable<String, RemoteCommand>()
	{
		{
			put(COMMAND_APP_SYNC_SLIDES, new RemoteCommand("Sync slides", COMMAND_APP_SYNC_SLIDES, null, true, true, true));
			put(COMMAND_APP_DELETE_FILES_AND_SYNC_SLIDES, new RemoteCommand("Delete files and sync slides", COMMAND_APP_DELETE_FILES_AND_SYNC_SLIDES, null, true, true, true));
			put(COMMAND_APP_DELETE_FILES_AND_REBOOT_TV, new RemoteCommand("Delete files and reboot TV", COMMAND_APP_DELETE_FILES_AND_REBOOT_TV, null, true, true, true));
			put(COMMAND_STORAGE_UPGRADE_APPLICATION, new RemoteCommand("Update app from remote server", COMMAND_STORAGE_UPGRADE_APPLICATION));
			put(COMMAND_APP_UPDATE_SETTINGS, new RemoteCommand("Update settings", COMMAND_APP_UPDATE_SETTINGS, null, true, true, true));
			put(COMMAND_CUSTOM_UPDATE_FIRMWARE, new RemoteCommand("Update firmware", COMMAND_CUSTOM_UPDATE_FIRMWARE));
			put(COMMAND_POWER_REBOOT, new RemoteCommand("Reboot the TV", COMMAND_POWER_REBOOT, null, true, true, true));
			put(COMMAND_POWER_TURN_OFF, new RemoteCommand("Turn the TV off", COMMAND_POWER_TURN_OFF, null, true, true, true));
			put(COMMAND_CUSTOM_SEND_SCREENSHOT, new RemoteCommand("Send a screenshot", COMMAND_CUSTOM_SEND_SCREENSHOT));
			put(COMMAND_CUSTOM_OUTPUT_WIFI_NETWORKS, new RemoteCommand("Output list of wifi networks", COMMAND_CUSTOM_OUTPUT_WIFI_NETWORKS));
			put(COMMAND_CUSTOM_DISABLE_USB, new RemoteCommand("Disable USB", COMMAND_CUSTOM_DISABLE_USB));
			put(COMMAND_CUSTOM_ENABLE_USB, new RemoteCommand("Enable USB", COMMAND_CUSTOM_ENABLE_USB));
			put(COMMAND_CUSTOM_ENABLE_DEBUG_MODE, new RemoteCommand("Enable debug mode", COMMAND_CUSTOM_ENABLE_DEBUG_MODE));
			put(COMMAND_CUSTOM_DISABLE_DEBUG_MODE, new RemoteCommand("Disable debug mode", COMMAND_CUSTOM_DISABLE_DEBUG_MODE));
			put(COMMAND_POWER_ADD_ON_TIMER, new RemoteCommand("Add on timer", COMMAND_POWER_ADD_ON_TIMER));
			put(COMMAND_POWER_ADD_OFF_TIMER, new RemoteCommand("Add off timer", COMMAND_POWER_ADD_OFF_TIMER));
			put(COMMAND_POWER_DELETE_ON_TIMER, new RemoteCommand("Remove on timer", COMMAND_POWER_DELETE_ON_TIMER));
			put(COMMAND_POWER_DELETE_OFF_TIMER, new RemoteCommand("Remove off timer", COMMAND_POWER_DELETE_OFF_TIMER));
		}
	};

	/**
	 * Builds the list in a fixed order: the general commands first, then one removal entry for
	 * each on-timer and each off-timer. Each removal entry carries its timer's page number as its
	 * options string, so runCommand can parse it back. deviceData must be non-null; null or empty
	 * timer arrays add nothing.
	 */
	public static RemoteCommand[] getAvailableCommands(DeviceData deviceData) throws Throwable
	{
		ArrayList<RemoteCommand> cmds = new ArrayList<>();
		cmds.add(commandTemplates.get(COMMAND_APP_SYNC_SLIDES));
		cmds.add(commandTemplates.get(COMMAND_APP_DELETE_FILES_AND_SYNC_SLIDES));
		cmds.add(commandTemplates.get(COMMAND_APP_DELETE_FILES_AND_REBOOT_TV));
		cmds.add(commandTemplates.get(COMMAND_STORAGE_UPGRADE_APPLICATION));
		// The settings template gets the JSON form of a fresh RemoteAppSettings as its options,
		// which shows the sender the shape of the payload that runCommand's settings case later
		// parses.
		cmds.add(commandTemplates.get(COMMAND_APP_UPDATE_SETTINGS).setOptions(Utils.objectToJson(new RemoteAppSettings())));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_UPDATE_FIRMWARE));
		cmds.add(commandTemplates.get(COMMAND_POWER_REBOOT));
		cmds.add(commandTemplates.get(COMMAND_POWER_TURN_OFF));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_SEND_SCREENSHOT));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_OUTPUT_WIFI_NETWORKS));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_DISABLE_USB));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_ENABLE_USB));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_ENABLE_DEBUG_MODE));
		cmds.add(commandTemplates.get(COMMAND_CUSTOM_DISABLE_DEBUG_MODE));
		cmds.add(commandTemplates.get(COMMAND_POWER_ADD_ON_TIMER));
		cmds.add(commandTemplates.get(COMMAND_POWER_ADD_OFF_TIMER));
		if(deviceData.power_onTimerList != null && deviceData.power_onTimerList.length > 0)
		{
			for(int t = 0; t < deviceData.power_onTimerList.length; t++)
			{
				// Example: an on-timer on page 3 gives options "3" and a title that starts Remove
				// "on timer" - page 3 - .
				cmds.add(new RemoteCommand("Remove \"on timer\" - " + getTimerName(deviceData.power_onTimerList[t]), COMMAND_POWER_DELETE_ON_TIMER, String.valueOf(deviceData.power_onTimerList[t].page)));
			}
		}
		if(deviceData.power_offTimerList != null && deviceData.power_offTimerList.length > 0)
		{
			for(int t = 0; t < deviceData.power_offTimerList.length; t++)
			{
				cmds.add(new RemoteCommand("Remove \"off timer\" - " + getTimerName(deviceData.power_offTimerList[t]), COMMAND_POWER_DELETE_OFF_TIMER, String.valueOf(deviceData.power_offTimerList[t].page)));
			}
		}
		return cmds.toArray(new RemoteCommand[]{});
	}

	/**
	 * Builds a readable label: page, zero-padded time, repeat days, then optional week and input
	 * suffixes. Example: page 2, hour 7, minute 5, Monday and Friday set, everyWeek true and no
	 * input gives "page 2 - 07:05 - Monday, Friday - every week".
	 */
	private static String getTimerName(OnOffTimer timer)
	{
		String timerName = "page " + timer.page + " - ";
		timerName += (timer.hour < 10 ? "0" : "") + timer.hour + ":";
		timerName += (timer.minute < 10 ? "0" : "") + timer.minute + " - ";

		// All seven days and no days each get a short label; any other mix lists the set days in
		// order from Monday to Sunday.
		if(timer.monday && timer.tuesday && timer.wednesday && timer.thursday && timer.friday && timer.saturday && timer.sunday)
		{
			timerName +=  "every day";
		}
		else if(!timer.monday && !timer.tuesday && !timer.wednesday && !timer.thursday && !timer.friday && !timer.saturday && !timer.sunday)
		{
			timerName +=  "no repeating";
		}
		else
		{
			ArrayList<String> repeatDays = new ArrayList<>();
			if(timer.monday)
			{
				repeatDays.add("Monday");
			}
			if(timer.tuesday)
			{
				repeatDays.add("Tuesday");
			}
			if(timer.wednesday)
			{
				repeatDays.add("Wednesday");
			}
			if(timer.thursday)
			{
				repeatDays.add("Thursday");
			}
			if(timer.friday)
			{
				repeatDays.add("Friday");
			}
			if(timer.saturday)
			{
				repeatDays.add("Saturday");
			}
			if(timer.sunday)
			{
				repeatDays.add("Sunday");
			}
			timerName += TextUtils.join(", ", repeatDays);
		}
		if(timer.everyWeek)
		{
			timerName +=  " - every week";
		}
		if(timer.inputSource != null)
		{
			timerName +=  " - input = " + timer.inputSource;
		}
		return timerName;
	}

	/**
	 * Appends in the given order after anything still queued, so a command left waiting from an
	 * earlier run stays ahead of the new ones; null is ignored.
	 */
	public static void queueCommands(List<CommandToRun> commands)
	{
		if(commands != null)
		{
			commandQueue.addAll(commands);
		}
	}

	/**
	 * Drains the queue from the front, handling each command in one of four ways. A name missing
	 * from commandTemplates is dropped without running. A run that succeeds is dropped, and its
	 * callback, if any, is posted to the UI thread. A run that throws any other error is logged
	 * and dropped. A busy conflict is logged, then the method returns with the command still at
	 * the head, so it and everything behind it wait for the next call. onCommandFinished must be
	 * non-null, since it is read after each successful run.
	 */
	public static void runQueuedCommands(Hashtable<String, Runnable> onCommandFinished)
	{
		while(commandQueue.size() > 0)
		{
			if(commandTemplates.containsKey(commandQueue.get(0).getCommand()))
			{
				RemoteCommand command = commandTemplates.get(commandQueue.get(0).getCommand());
				try
				{
					DSLogger.addSlideLog("Running remote command '" + command.title + "'");
					// Each of the three busy checks throws a DSException whose message contains
					// "cannot be run at the moment". The catch below relies on that exact text to
					// tell a wait from a real failure, so the wording must stay in step.
					if(command.checkDeletingFiles && DSService.isDeletingFiles)
					{
						throw new DSException("Remote command '" + command.title + "' cannot be run at the moment because the app is deleting files. Waiting to run it again in the next push...");
					}
					if(command.checkSlideSync && DSService.isUpdatingSlides)
					{
						throw new DSException("Remote command '" + command.title + "' cannot be run at the moment because the app is syncing slides. Waiting to run it again in the next push...");
					}
					if(command.checkInfoBarSync && DSService.isUpdatingInformationBar)
					{
						throw new DSException("Remote command '" + command.title + "' cannot be run at the moment because the app is syncing info bar. Waiting to run it again in the next push...");
					}

					// The options come from the queued entry, not from the template, so each
					// queued instance can carry its own payload.
					runCommand(command, commandQueue.get(0).getOptions());

					// run the finished callback if one is registered for this command
					if(onCommandFinished.containsKey(command.command))
					{
						Utils.runOnUIThread(onCommandFinished.get(command.command));
					}
				}
				catch(Throwable e)
				{
					DSLogger.addSlideLog("Failed to run remote command '" + command.title + "'", e);
					// Returning here skips the removal below, which keeps the command queued.
					if(e.getMessage() != null && e.getMessage().contains("cannot be run at the moment"))
					{
						// stops running queued commands; this one stays queued for the next run
						return;
					}
				}
			}
			// Reached after a success, an ordinary failure or an unknown name, so the head is
			// consumed in every one of those cases.
			commandQueue.remove(0);
		}
	}

	/**
	 * Dispatches on the command name; a name without a case does nothing here. Errors such as bad
	 * JSON or a non-numeric page propagate to the caller.
	 */
	public static void runCommand(RemoteCommand command, String options) throws Throwable
	{
		switch(command.command)
		{
			case COMMAND_APP_SYNC_SLIDES:
				break;
			case COMMAND_APP_DELETE_FILES_AND_SYNC_SLIDES:
				break;
			case COMMAND_APP_DELETE_FILES_AND_REBOOT_TV:
				break;
			case COMMAND_STORAGE_UPGRADE_APPLICATION:
				AppUpdater.start();
				break;
			case COMMAND_CUSTOM_UPDATE_FIRMWARE:
				FirmwareUpdater.start();
				break;
			case COMMAND_POWER_REBOOT:
				Utils.reboot();
				break;
			case COMMAND_POWER_TURN_OFF:
				SicpHelper.runCommand("SET_POWER_STATE_OFF");
				break;
			case COMMAND_CUSTOM_SEND_SCREENSHOT:
				Utils.takeScreenShot();
				// Pushes the next scheduled capture MINUTES_BETWEEN_SCREENSHOT_CAPTURE minutes
				// past now, counting from this on-demand shot.
				UpdateHelper.nextScreenCaptureTime = DateUtils.addMinutes(new Date(), Global.MINUTES_BETWEEN_SCREENSHOT_CAPTURE);
				break;
			case COMMAND_CUSTOM_OUTPUT_WIFI_NETWORKS:
				NetworkUtils.reportWifiNetworks();
				break;
			case COMMAND_CUSTOM_DISABLE_USB:
				SicpHelper.runCommand("SET_LOCK_USB");
				break;
			case COMMAND_CUSTOM_ENABLE_USB:
				SicpHelper.runCommand("SET_UNLOCK_USB");
				break;
			case COMMAND_CUSTOM_ENABLE_DEBUG_MODE:
				Global.DEBUG_MODE = true;
				DSLogger.updateMaxLogsSaved(true);
				break;
			case COMMAND_CUSTOM_DISABLE_DEBUG_MODE:
				Global.DEBUG_MODE = false;
				DSLogger.updateMaxLogsSaved(true);
				break;
			case COMMAND_APP_UPDATE_SETTINGS:
				RemoteAppSettings settings = Utils.jsonToObject(options, RemoteAppSettings.class);
				// The auth code counts as changed only when login is by code rather than by
				// username and password, and the incoming code differs from the stored one. A
				// stored null is compared as empty.
				boolean authCodeChanged = !settings.enterUsernameAndPassword && !Utils.areStringsEqual((Global.APP_SETTINGS.authCode == null ? "" : Global.APP_SETTINGS.authCode), settings.authCode);
				Global.APP_SETTINGS.domainName = settings.domainName;
				Global.APP_SETTINGS.enterUsernameAndPassword = settings.enterUsernameAndPassword;
				// A changed code clears the stored credentials, so any username and password sent
				// alongside it are discarded.
				Global.APP_SETTINGS.username = authCodeChanged ? null : settings.username;
				Global.APP_SETTINGS.password = authCodeChanged ? null : settings.password;
				Global.APP_SETTINGS.authCode = settings.authCode;
				// Zero means unset, so the same defaults as loadAppSettings apply: 5 minutes and
				// 30 seconds.
				Global.APP_SETTINGS.minutesBetweenSlideSyncs = settings.minutesBetweenSlideSyncs == 0 ? 5 : settings.minutesBetweenSlideSyncs;
				Global.APP_SETTINGS.secondsBetweenInfoBarSyncs = settings.secondsBetweenInfoBarSyncs == 0 ? 30 : settings.secondsBetweenInfoBarSyncs;
				Global.APP_SETTINGS.disableInformationBar = settings.disableInformationBar;
				// Saving strips one trailing slash from the domain before writing; the auth token
				// is reset only after the new values are stored.
				SettingsHelper.saveAppSettings();
				UpdateHelper.resetAuthToken();
				break;
			case COMMAND_POWER_ADD_ON_TIMER:
				// The options JSON is the full timer. Judging by the delete cases below, the first
				// boolean picks on versus off and the second picks delete versus add.
				OnOffTimer onTimer = Utils.jsonToObject(options, OnOffTimer.class);
				SicpHelper.updateOnOffTimer(onTimer, true, false);
				break;
			case COMMAND_POWER_ADD_OFF_TIMER:
				OnOffTimer offTimer = Utils.jsonToObject(options, OnOffTimer.class);
				SicpHelper.updateOnOffTimer(offTimer, false, false);
				break;
			case COMMAND_POWER_DELETE_ON_TIMER:
				OnOffTimer timerToDeleteOnTimer = new OnOffTimer();
				// The page string built in getAvailableCommands identifies the timer.
				// Integer.valueOf throws NumberFormatException on null or non-numeric options,
				// which runQueuedCommands logs before dropping the command.
				timerToDeleteOnTimer.page = Integer.valueOf(options);
				SicpHelper.updateOnOffTimer(timerToDeleteOnTimer, true, true);
				break;
			case COMMAND_POWER_DELETE_OFF_TIMER:
				OnOffTimer timerToDeleteOffTimer = new OnOffTimer();
				timerToDeleteOffTimer.page = Integer.valueOf(options);
				SicpHelper.updateOnOffTimer(timerToDeleteOffTimer, false, true);
				break;
		}
	}
}
