/*
 * Synchronises a signage player with its server: it fetches the next day's timeslots and slides,
 * downloads slide content, writes slides.xml and informationBar.xml, and pushes device data back.
 * doUpdate runs refreshing index.htm, getting an auth token, collecting slides from every
 * timeslot, downloading them, rewriting slides.xml and then purging folders and files that have
 * been flagged for 30 minutes or more. A cached auth token and the two flag tables are static, so
 * they carry over between calls. Per-slide sync times and the next sync times are kept in
 * Global.APP_SETTINGS and saved through SettingsHelper.
 */
package nz.fenneria.philipstvplayer.helper;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.ArrayOfDisplayTimeslot;
import nz.fenneria.philipstvplayer.model.DeviceData;
import nz.fenneria.philipstvplayer.model.DisplaySlide;
import nz.fenneria.philipstvplayer.model.DisplayTimeslot;
import nz.fenneria.philipstvplayer.model.DownloadSlidesResult;
import nz.fenneria.philipstvplayer.model.FileToDownload;
import nz.fenneria.philipstvplayer.model.SlideIdAndLastUpdateTime;
import nz.fenneria.philipstvplayer.util.DateUtils;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;
import nz.fenneria.philipstvplayer.ws.ArrayOfCommandToRun;
import nz.fenneria.philipstvplayer.ws.AuthToken;
import nz.fenneria.philipstvplayer.ws.CommandToRun;
import nz.fenneria.philipstvplayer.ws.DigitalSignageSlideWithFullFileList;
import nz.fenneria.philipstvplayer.ws.GetLoginFromAuthCodeResult;
import nz.fenneria.philipstvplayer.ws.InformationBarItem;
import nz.fenneria.philipstvplayer.ws.InformationBarItems;
import nz.fenneria.philipstvplayer.ws.SlideChanges;
import nz.fenneria.philipstvplayer.ws.SlideFile;
import nz.fenneria.philipstvplayer.ws.TimeslotWithFullFileList;

/**
 * Static sync routines with no instance state; every member works through the static fields below
 * and Global.APP_SETTINGS.
 */
public class UpdateHelper
{
	/**
	 * Sent as the operatingsystem value when downloading index.htm and when sending device data.
	 */
	private static final String OPERATING_SYSTEM = "Philips";
	/**
	 * Token cached across calls by getAuthToken until its expiry date passes; resetAuthToken and
	 * the retry in doUpdate clear it to force a new login.
	 */
	private static AuthToken authToken = null;
	/**
	 * Slide folder path (with trailing slash) mapped to the time it was first flagged; doUpdate
	 * deletes a folder only once its flag is at least 30 minutes old.
	 */
	private static Hashtable<String, Date> foldersToDeleteAndDateFlaggedToDelete = new Hashtable<String, Date>();
	/**
	 * Absolute slide file path mapped to the time it was first flagged by downloadIndividualFiles,
	 * used for the same 30-minute delay as folders.
	 */
	private static Hashtable<String, Date> filesToDeleteAndDateFlaggedToDelete = new Hashtable<String, Date>();
	public static Date nextScreenCaptureTime;

	/**
	 * Returns true only when a token was obtained and the whole pass finished; any Throwable is
	 * logged and yields false. lastSlideSync is the time this sync started, and it is both stored
	 * per downloaded slide and used to schedule the next sync.
	 */
	public static boolean doUpdate(Date lastSlideSync)
	{
		try
		{
			DSLogger.addSlideLog("Updating slides...");

			// With no network it returns false at once, but the finally block still schedules the
			// next sync.
			if(NetworkUtils.isNetworkAvailable() == false)
				return false;

			// Runs before authentication because downloading index.htm uses only the stored
			// username.
			updateIndexHtml();

			String authToken = getAuthToken();
			if(!TextUtils.isEmpty(authToken))
			{
				DownloadSlidesResult downloadSlidesResult = new DownloadSlidesResult();

				List<DigitalSignageSlideWithFullFileList> slidesToDownload = new ArrayList<DigitalSignageSlideWithFullFileList>();
				List<TimeslotWithFullFileList> timeslots = getNext24HoursSlides(authToken);

				// if there is only one slide and it says there is no content to display, re-authenticate now
				if(timeslots != null && timeslots.size() == 1 &&
					timeslots.get(0).getSlides().getDigitalSignageSlideWithFullFileList().size() == 1 &&
					timeslots.get(0).getSlides().getDigitalSignageSlideWithFullFileList().get(0).getTitle().equals("No content to display"))
				{
					// re-authenticate now and retry
					UpdateHelper.authToken = null;
					authToken = getAuthToken();
					if(!TextUtils.isEmpty(authToken))
						timeslots = getNext24HoursSlides(authToken);
					else
						return false;
				}

				if(timeslots != null)
				{
					// Slides from all timeslots go into one list, so a slide that appears in
					// several timeslots is listed more than once; downloadSlides skips repeats.
					for(TimeslotWithFullFileList timeslot : timeslots)
					{
						if(timeslot.getSlides() != null && timeslot.getSlides().getDigitalSignageSlideWithFullFileList() !=null)
							slidesToDownload.addAll(timeslot.getSlides().getDigitalSignageSlideWithFullFileList());
					}

					// This also returns the local slide folders that no timeslot uses, which are
					// flagged below.
					downloadSlidesResult = downloadSlides(slidesToDownload, authToken, lastSlideSync);

					// update local slides.xml file
					updateTimeslotsXml(timeslots, Global.SLIDE_DATA_DIR + "slides.xml");

				}

				if(downloadSlidesResult.slideFoldersToDelete.size() > 0)
				{
					for(String folderName : downloadSlidesResult.slideFoldersToDelete)
					{
						// The key must be built exactly as in downloadSlides (data dir, id,
						// trailing slash) or a reinstated slide would never have its flag cleared.
						String folderToDelete = Global.SLIDE_DATA_DIR + folderName + "/";

						// flag to delete in 30 minutes time just in case it gets reinstated
						if(!foldersToDeleteAndDateFlaggedToDelete.containsKey(folderToDelete))
							foldersToDeleteAndDateFlaggedToDelete.put(folderToDelete, new Date());
					}
				}

				int deletedCount = 0;
				// Entries stay in the table after deletion, so the exists check keeps a deleted
				// folder from being counted again on later passes.
				for(String folderToDeleteAndDateFlaggedToDelete : foldersToDeleteAndDateFlaggedToDelete.keySet())
				{
					// flagged to delete over 30 mins ago, delete now
					if(DateUtils.minutesSinceDate(foldersToDeleteAndDateFlaggedToDelete.get(folderToDeleteAndDateFlaggedToDelete)) >= 30)
					{
						if(FileUtils.exists(folderToDeleteAndDateFlaggedToDelete))
						{
							FileUtils.delete(folderToDeleteAndDateFlaggedToDelete);
							deletedCount++;
						}
					}
				}

				if(deletedCount == 1)
					DSLogger.addSlideLog(String.format("%d folder deleted", deletedCount));
				else if(deletedCount > 1)
					DSLogger.addSlideLog(String.format("%d folders deleted", deletedCount));

				deletedCount = 0;
				// Each delete is wrapped on its own so one file that cannot be removed does not
				// stop the others or fail the sync.
				for(String fileToDeleteAndDateFlaggedToDelete : filesToDeleteAndDateFlaggedToDelete.keySet())
				{
					// flagged to delete over 30 mins ago, delete now
					if(DateUtils.minutesSinceDate(filesToDeleteAndDateFlaggedToDelete.get(fileToDeleteAndDateFlaggedToDelete)) >= 30)
					{
						if(FileUtils.exists(fileToDeleteAndDateFlaggedToDelete))
						{
							try
							{
								FileUtils.delete(fileToDeleteAndDateFlaggedToDelete);
								deletedCount++;
							}
							catch(Exception ex)
							{
							}
						}
					}
				}

				if(deletedCount == 1)
					DSLogger.addSlideLog(String.format("%d file deleted", deletedCount));
				else if(deletedCount > 1)
					DSLogger.addSlideLog(String.format("%d files deleted", deletedCount));

				// Builds a summary such as "1 slide downloaded, 3 slides updated", choosing
				// singular or plural per count.
				String message = "";
				if(downloadSlidesResult.downloadedSlideIds.size() == 1)
					message += String.format("%d slide downloaded", downloadSlidesResult.downloadedSlideIds.size());
				else
					message += String.format("%d slides downloaded", downloadSlidesResult.downloadedSlideIds.size());

				if(downloadSlidesResult.updatedSlideIds.size() == 1)
					message += String.format(", %d slide updated", downloadSlidesResult.updatedSlideIds.size());
				else
					message += String.format(", %d slides updated", downloadSlidesResult.updatedSlideIds.size());

				DSLogger.addSlideLog(message);

				// Only a pass that finishes stores lastSlideSync; a failed one leaves the previous
				// value.
				Global.APP_SETTINGS.lastSlideSync = lastSlideSync;

				return true;
			}
		}
		catch(Throwable ex)
		{
			DSLogger.addSlideLog("Failed to update slides", ex);
		}
		finally
		{
			// The next sync is lastSlideSync plus minutesBetweenSlideSyncs, not now plus the
			// interval; for example a sync started at 10:00 with a 15-minute interval schedules
			// 10:15 however long the download took.
			Global.APP_SETTINGS.nextSlideSync = DateUtils.addMinutes(lastSlideSync, Global.APP_SETTINGS.minutesBetweenSlideSyncs);
			SettingsHelper.saveAppSettings();
			DSLogger.addSlideLog(String.format("Next sync time: %1$td %1$tb %1$tT", Global.APP_SETTINGS.nextSlideSync));
		}

		return false;
	}

	private static void updateIndexHtml()
	{
		try
		{
			// index.htm is downloaded again when it is missing or when it was last modified before
			// the time DateUtils.getYesterday returns.
			boolean needsUpdating = true;
			File indexHtm = new File(Global.SLIDE_DATA_DIR + "index.htm");
			if(indexHtm.exists())
			{
				if(indexHtm.lastModified() >= DateUtils.getYesterday().getTime())
					needsUpdating = false;
			}

			if(needsUpdating)
			{
				FileUtils.downloadFile(Global.APP_SETTINGS.domainName + "/Modules/DigitalSignage/DownloadIndex.ashx?operatingsystem=" + OPERATING_SYSTEM + "&username=" + Global.APP_SETTINGS.username, Global.SLIDE_DATA_DIR + "index.htm");

				// remove "http://localhost:8080/"
				String indexHtmlData = FileUtils.readAllText(Global.SLIDE_DATA_DIR + "index.htm");
				// A download is kept only if it mentions slides.xml after its first character;
				// otherwise it is deleted, so the next call sees no file and tries again.
				if(indexHtmlData.indexOf("slides.xml") > 0)
				{
					// Strips the local server prefix so the page loads slides.xml and slide files
					// by relative path from the data directory.
					indexHtmlData = indexHtmlData.replace("http://localhost:8080/", "");
					// In emulator mode a fixed 1920x1080 viewport tag is inserted just before the
					// closing head tag.
					if(Global.EMULATOR_MODE)
						indexHtmlData = indexHtmlData.replace("</head>", "<meta name=\"viewport\" content=\"height=1080, width=1920, user-scalable=no\" /></head>");
					FileUtils.writeAllText(Global.SLIDE_DATA_DIR + "index.htm", indexHtmlData);
					DSLogger.addSlideLog("Index file updated");
					Global.APP_SETTINGS.indexLastUpdated = new Date();
				}
				else
				{
					FileUtils.delete(Global.SLIDE_DATA_DIR + "index.htm");
					DSLogger.addSlideLog("Downloaded index file does not contain 'slides.xml'");
				}
			}
		}
		catch(Throwable ex)
		{
			DSLogger.addSlideLog("Failed to download index file", ex);
		}
	}

	private static String getAuthToken()
	{
		// A new token is fetched when none is cached or its expiry date is earlier than now;
		// otherwise the cached token string is returned without a network call.
		if(authToken == null || authToken.getExpiryDate().compareTo(new Date()) < 0)
		{
			try
			{
				// When login is by auth code, the username and password are looked up from the
				// code and written into the settings before the token request uses them.
				if(!Global.APP_SETTINGS.enterUsernameAndPassword && !TextUtils.isEmpty(Global.APP_SETTINGS.authCode))
				{
					GetLoginFromAuthCodeResult login = WebServiceHelper.getLoginFromAuthCode(Global.APP_SETTINGS.authCode);
					Global.APP_SETTINGS.username = login.getUsername();
					Global.APP_SETTINGS.password = login.getPassword();
				}

				// if serial number empty, lookup now
				if(TextUtils.isEmpty(Global.SERIAL_NUMBER))
					Global.SERIAL_NUMBER = SicpHelper.runGetCommand("GET_SERIAL_CODE");

				// Throws if the request fails, leaving the old cached token in place; the catch
				// then returns null, which callers treat as no token.
				authToken = WebServiceHelper.getAuthTokenWithUniqueDeviceId(Global.APP_SETTINGS.username, Global.APP_SETTINGS.password, Global.SERIAL_NUMBER, Global.APP_SETTINGS.apiVersion);
				Global.APP_SETTINGS.authToken = authToken.getToken();
			}
			catch(Throwable ex)
			{
				DSLogger.addSlideLog("Failed to get auth token", ex);
				return null;
			}
		}

		return authToken.getToken();
	}

	public static void resetAuthToken()
	{
		authToken = null;
	}

	private static List<TimeslotWithFullFileList> getNext24HoursSlides(String authToken) throws Throwable
	{
		return WebServiceHelper.getNext24HoursSlidesWithFullFileList(authToken).getTimeslotWithFullFileList();
	}

	private static DownloadSlidesResult downloadSlides(List<DigitalSignageSlideWithFullFileList> slidesToDownload, String authToken, Date lastSlideSync) throws Throwable
	{
		// Both id lists start empty so that callers can read their sizes even when nothing is
		// downloaded.
		DownloadSlidesResult result = new DownloadSlidesResult();
		result.downloadedSlideIds = new ArrayList<Integer>();
		result.updatedSlideIds = new ArrayList<Integer>();

		// Starts with every local slide folder; each slide found below is removed, so what remains
		// is the set no timeslot refers to.
		result.slideFoldersToDelete = getListOfSlideFolderNames();

		for(DigitalSignageSlideWithFullFileList slide : slidesToDownload)
		{
			Date slideLastUpdateTime = getLastUpdatedTimeBySlideId(slide.getSlideId());
			// Seconds since this slide was last synced; a negative value, such as from a stored
			// time in the future, becomes Integer.MAX_VALUE so any server generation age counts as
			// newer.
			int updatedSecondsAgo = (int)((new Date().getTime() - slideLastUpdateTime.getTime()) / 1000);
			if(updatedSecondsAgo < 0)
				updatedSecondsAgo = Integer.MAX_VALUE;

			// This slide is in use, don't delete it
			if(result.slideFoldersToDelete.contains(Integer.toString(slide.getSlideId())))
				result.slideFoldersToDelete.remove(Integer.toString(slide.getSlideId()));

			// This slide is in use, remove its delete flag
			String slideFolderName = Global.SLIDE_DATA_DIR + Integer.toString(slide.getSlideId()) + "/";
			// A slide that is back in the schedule loses its pending deletion flag before the
			// 30-minute timer runs out.
			if(foldersToDeleteAndDateFlaggedToDelete.containsKey(slideFolderName))
				foldersToDeleteAndDateFlaggedToDelete.remove(slideFolderName);

			// Downloads only slides not yet handled in this pass and either generated more
			// recently than the last sync or missing locally; for example generated 120 seconds
			// ago against a sync 600 seconds ago gives 120 < 600, so it downloads.
			if(result.downloadedSlideIds.contains(slide.getSlideId()) == false &&
				result.updatedSlideIds.contains(slide.getSlideId()) == false &&
				(slide.getGeneratedSecondsAgo() < updatedSecondsAgo || FileUtils.exists(Global.SLIDE_DATA_DIR + slide.getSlideId()) == false))
			{
				// Slides whose zip is 50000 KB or more are fetched file by file instead of as one
				// archive.
				boolean downloadIndividualFiles = (slide.getZipFileSizeInKb() >= 50000);
				// A missing folder means a full download and counts as downloaded; an existing
				// folder counts as updated.
				boolean fullDownload = FileUtils.exists(Global.SLIDE_DATA_DIR + slide.getSlideId()) == false;

				String message;
				if(downloadIndividualFiles)
					message = "Downloading " + slide.getTitle() + " (individual files)";
				else
				{
					if(fullDownload)
						message = "Downloading " + slide.getTitle() + " (full download)";
					else
						message = "Downloading " + slide.getTitle() + " (partial download)";
				}
				DSLogger.addSlideLog(message);

				boolean downloadedSuccessfully = false;
				// A null file list is replaced by an empty one so the per-file path still runs.
				if(downloadIndividualFiles)
					downloadedSuccessfully = downloadIndividualFiles(slide.getSlideFiles() != null ? slide.getSlideFiles().getSlideFile() : new ArrayList<SlideFile>(), slide.getSlideId(), updatedSecondsAgo, authToken);
				else
					downloadedSuccessfully = downloadSlide(slide.getDownloadUrl(), slide.getSlideId(), updatedSecondsAgo, authToken, fullDownload, slide.getZipFileSizeInKb(), message);

				// downloadSlide always returns true, so on that path failure appears only as a
				// thrown exception, which ends the whole pass and reaches the catch in doUpdate.
				if(downloadedSuccessfully)
				{
					// slide sync succeeded, now update the last update time for that slide in config
					if(fullDownload)
						result.downloadedSlideIds.add(slide.getSlideId());
					else
						result.updatedSlideIds.add(slide.getSlideId());

					// Stores the sync start time rather than now, so the next pass compares
					// generation ages against when this sync began.
					updateLastUpdatedTimeBySlideId(slide.getSlideId(), lastSlideSync);
				}
			}
		}

		// Settings are saved here only when a slide time changed; doUpdate saves again in its
		// finally block.
		if(result.downloadedSlideIds.size() > 0 || result.updatedSlideIds.size() > 0)
			SettingsHelper.saveAppSettings();

		return result;
	}

	private static boolean downloadIndividualFiles(List<SlideFile> slideFiles, int slideId, int updatedSecondsAgo, String authToken) throws Throwable
	{
		// The slide folder is created first so the file paths and the inside-folder check below
		// resolve against it.
		String folderPath = Global.SLIDE_DATA_DIR + slideId;
		FileUtils.ensureDir(folderPath);

		List<FileToDownload> filesToDownload = new ArrayList<FileToDownload>();
		List<SlideFile> updatedFiles = new ArrayList<SlideFile>();
		// Builds the work list first so the progress log can say "file i of n".
		for(SlideFile slideFile : slideFiles)
		{
			// if windows file path, switch to forward slash
			if(slideFile.getFilePath() != null)
				slideFile.setFilePath(slideFile.getFilePath().replace('\\', '/'));

			String fullFilePath = folderPath + "/" + slideFile.getFilePath();
			// Entries whose path resolves outside the slide folder, for example through "..", are
			// skipped entirely.
			if(!isInsideFolder(folderPath, fullFilePath))
				continue;
            boolean fileExists = FileUtils.exists(fullFilePath);
			// A file is queued when it is missing or changed more recently than the last slide
			// sync, and only if it has a download URL.
			if((fileExists == false || slideFile.getUpdatedSecondsAgo() < updatedSecondsAgo) &&
				(TextUtils.isEmpty(slideFile.getDownloadUrl()) == false))
			{
				// Zip entries are extracted into the slide folder root rather than kept as a file.
				boolean isZipFile = fullFilePath.toLowerCase().endsWith(".zip");

				filesToDownload.add(new FileToDownload(slideFile.getDownloadUrl(), fullFilePath, isZipFile, slideFile.getSizeInKb()));
			}
		}

		boolean downloadedSuccessfully = true;
		for(int i = 0; i < filesToDownload.size(); i++)
		{
			// Sizes over 1024 KB are shown in rounded megabytes; for example 1536 KB gives 1.5,
			// which rounds to "2mb".
			String filesize = filesToDownload.get(i).getSizeInKb() + "kb";
			if(filesToDownload.get(i).getSizeInKb() > 1024)
				filesize = String.format("%dmb", Math.round((double)filesToDownload.get(i).getSizeInKb() / 1024));
			
			String message = String.format("Downloading file %d of %d (%s)", i + 1, filesToDownload.size(), filesize);
			DSLogger.addSlideLog(message);

			final String DOWNLOADING_FILE_EXTENSION = ".tmp";
			// Downloading to a .tmp path means an existing file is replaced only after a non-empty
			// download has finished.
			String downloadingFilePath = filesToDownload.get(i).getDestinationFilePath() + DOWNLOADING_FILE_EXTENSION;
			FileUtils.ensureParentDir(downloadingFilePath);
			FileUtils.downloadFile(filesToDownload.get(i).getUrl(), downloadingFilePath, filesToDownload.get(i).getSizeInKb(), message);

			// An empty or missing download counts as failure, but the loop still tries the
			// remaining files before returning false.
			if(FileUtils.getFileSize(downloadingFilePath) > 0)
			{
				if(filesToDownload.get(i).isZipFile())
				{
					FileUtils.unzip(downloadingFilePath, folderPath);
					FileUtils.delete(downloadingFilePath);
				}
				else
				{
					if(FileUtils.exists(filesToDownload.get(i).getDestinationFilePath()))
						FileUtils.delete(filesToDownload.get(i).getDestinationFilePath());

					FileUtils.rename(downloadingFilePath, filesToDownload.get(i).getDestinationFilePath());
				}
			}
			else
			{
				FileUtils.delete(downloadingFilePath);
				downloadedSuccessfully = false;
			}

			// check for any files that need to be deleted while the slide is being updated
			for(File currentSlideFile : FileUtils.getFilesRecursively(folderPath))
			{
				// Runs after every file, so local files the server no longer lists are flagged for
				// delayed deletion, and listed files have any flag cleared.
				String currentSlideFilePath = currentSlideFile.getAbsolutePath();
				// The path relative to the slide folder, for example "/data/12/img/a.png" under
				// "/data/12" gives "img/a.png".
				String currentSlideFileRelativePath = currentSlideFilePath.substring(folderPath.length() + 1);

				// ignore the last updated time file
				if(currentSlideFile.getName().equals("_last_updated_time.txt"))
					continue;

				boolean remoteSlideContainsFile = false;
				for(SlideFile remoteSlideFile : slideFiles)
				{
					// Compared case-insensitively against the server paths already changed to
					// forward slashes.
					if(remoteSlideFile.getFilePath().toLowerCase().equals(currentSlideFileRelativePath.toLowerCase()))
					{
						remoteSlideContainsFile = true;
						break;
					}
				}

				if(remoteSlideContainsFile == false)
				{
					// flag to delete in 30 minutes time just in case it gets reinstated
					if(!filesToDeleteAndDateFlaggedToDelete.containsKey(currentSlideFilePath))
						filesToDeleteAndDateFlaggedToDelete.put(currentSlideFilePath, new Date());
				}
				else
				{
					// reinstated so remove from deleting it
					if(filesToDeleteAndDateFlaggedToDelete.containsKey(currentSlideFilePath))
						filesToDeleteAndDateFlaggedToDelete.remove(currentSlideFilePath);
				}
			}
		}

		return downloadedSuccessfully;
	}

	private static boolean downloadSlide(String downloadSlideUrl, int slideId, int updatedSecondsAgo, String authToken, boolean fullDownload, int zipFileSizeInKb, String downloadMessage) throws Throwable
	{
		// The zip is placed beside the slide folder and named after the slide id.
		String zipFilePath = Global.SLIDE_DATA_DIR + Integer.toString(slideId) + ".zip";
		String folderPath = Global.SLIDE_DATA_DIR + Integer.toString(slideId);

		if(fullDownload)
			downloadZipFile(downloadSlideUrl, zipFilePath, folderPath, zipFileSizeInKb, downloadMessage);
		else
			downloadUpdates(zipFilePath, folderPath, slideId, updatedSecondsAgo, authToken);

		// Failures in either helper surface as exceptions, never as a false result.
		return true;
	}

	private static void downloadZipFile(String downloadSlideUrl, String zipFilePath, String folderPath, int zipFileSizeInKb, String downloadMessage) throws Throwable
	{
		FileUtils.downloadFile(downloadSlideUrl, zipFilePath, zipFileSizeInKb, downloadMessage);

		// Removing the old folder before unzipping means a full download replaces the content
		// rather than merging with it.
		if(FileUtils.exists(folderPath))
			FileUtils.delete(folderPath);

		FileUtils.unzip(zipFilePath, folderPath);
		FileUtils.delete(zipFilePath);
	}

	private static void downloadUpdates(String zipFilePath, String folderPath, int slideId, int updatedSecondsAgo, String authToken) throws Throwable
	{
		// The server works out what changed in the slide during the last updatedSecondsAgo
		// seconds.
		SlideChanges slideChanges = getSlideUpdates(authToken, slideId, updatedSecondsAgo);

		if(slideChanges != null)
		{
			if(!TextUtils.isEmpty(slideChanges.getUpdatesDownloadUrl()))
			{
				// The changed files come as one zip that is unzipped over the existing folder,
				// overwriting files with the same names.
				FileUtils.downloadFile(slideChanges.getUpdatesDownloadUrl(), zipFilePath);

				// unzip into folder
				FileUtils.unzip(zipFilePath, folderPath);

				FileUtils.delete(zipFilePath);
			}

			// delete files
			if(slideChanges.getFilesToDelete() != null && slideChanges.getFilesToDelete().getString().size() > 0)
			{
				for(String file : slideChanges.getFilesToDelete().getString())
				{
					// Server-named deletions that resolve outside the slide folder are ignored.
					if(!isInsideFolder(folderPath, folderPath + "/" + file))
						continue;
					if(FileUtils.exists(folderPath + "/" + file))
						FileUtils.delete(folderPath + "/" + file);
				}
			}
		}
	}

	private static boolean isInsideFolder(String folderPath, String filePath) throws IOException
	{
		// Canonical paths resolve "." and ".." before comparing.
		String base = new File(folderPath).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		// Appending the separator stops "/data/12" from matching "/data/123/x", and means the
		// folder itself is not counted as inside.
		return target.startsWith(base + File.separator);
	}

	private static SlideChanges getSlideUpdates(String authToken, int slideId, int updatedSecondsAgo) throws Throwable
	{
		return WebServiceHelper.getSlidesChangesSecondsAgo(authToken, slideId, updatedSecondsAgo);
	}

	/**
	 * Records the sync time for one slide, updating an existing entry or appending a new one.
	 */
	private static void updateLastUpdatedTimeBySlideId(int slideId, Date lastUpdateTime)
	{
		// A null array is treated as empty so the loop and the copy below work on first use.
		if(Global.APP_SETTINGS.slideIdsAndLastUpdateTimes == null)
			Global.APP_SETTINGS.slideIdsAndLastUpdateTimes = new SlideIdAndLastUpdateTime[0];

		// check if slideId already exists
		boolean exists = false;
		for(int i = 0; i < Global.APP_SETTINGS.slideIdsAndLastUpdateTimes.length; i++)
		{
			if(Global.APP_SETTINGS.slideIdsAndLastUpdateTimes[i].slideId == slideId)
			{
				Global.APP_SETTINGS.slideIdsAndLastUpdateTimes[i].lastUpdateTime = lastUpdateTime;
				exists = true;
				break;
			}
		}

		// doesn't exist, add new entry
		if(exists == false)
		{
			// Arrays have fixed length, so an addition copies into a list, appends and converts
			// back.
			List<SlideIdAndLastUpdateTime> updated = new ArrayList<SlideIdAndLastUpdateTime>(Arrays.asList(Global.APP_SETTINGS.slideIdsAndLastUpdateTimes));
			SlideIdAndLastUpdateTime newEntry = new SlideIdAndLastUpdateTime();
			newEntry.slideId = slideId;
			newEntry.lastUpdateTime = lastUpdateTime;
			updated.add(newEntry);

			Global.APP_SETTINGS.slideIdsAndLastUpdateTimes = updated.toArray(new SlideIdAndLastUpdateTime[updated.size()]);
		}
	}

	private static void updateTimeslotsXml(List<TimeslotWithFullFileList> timeslots, String xmlFileToWrite) throws Throwable
	{
		// Kept so the previous slides.xml can be written back if building or writing the new one
		// fails.
		String existingXml = null;
		if(FileUtils.exists(xmlFileToWrite))
			existingXml = FileUtils.readAllText(xmlFileToWrite);

		try
		{
			// Every timeslot is written, including those with no slides, each then having an empty
			// slide list.
			ArrayOfDisplayTimeslot arrayOfDisplayTimeslots = new ArrayOfDisplayTimeslot();
			for(TimeslotWithFullFileList timeslot : timeslots)
			{
				DisplayTimeslot displayTimeslot = new DisplayTimeslot();
				displayTimeslot.startTime = timeslot.getStartTime();
				displayTimeslot.endTime = timeslot.getEndTime();
				displayTimeslot.slides = new ArrayList<DisplaySlide>();

				if(timeslot.getSlides() != null && timeslot.getSlides().getDigitalSignageSlideWithFullFileList() != null)
				{
					for(DigitalSignageSlideWithFullFileList slide : timeslot.getSlides().getDigitalSignageSlideWithFullFileList())
					{
						DisplaySlide displaySlide = new DisplaySlide(slide);
						displayTimeslot.slides.add(displaySlide);
					}
				}

				arrayOfDisplayTimeslots.displayTimeslots.add(displayTimeslot);
			}

	        String xml = Utils.objectToXml(arrayOfDisplayTimeslots);
	        FileUtils.writeAllText(xmlFileToWrite, xml);
		}
		catch(Throwable ex)
		{
			// Restores the old text only if it was non-empty, then rethrows so doUpdate logs the
			// failure.
			try
			{
				// failed, restore previous version
				if(!TextUtils.isEmpty(existingXml))
					FileUtils.writeAllText(xmlFileToWrite, existingXml);
			}
			catch(Throwable ignore)
			{
			}

			throw ex;
		}
	}

	private static ArrayList<String> getListOfSlideFolderNames()
	{
		// ignore directories
		List<String> foldersToIgnore = new ArrayList<String>();
		// The information bar folder shares the data directory but is not a slide, so it is never
		// offered for deletion.
		foldersToIgnore.add("informationBar");

		ArrayList<String> directoryNames = new ArrayList<String>();
		for(String directory : FileUtils.getDirectories(Global.SLIDE_DATA_DIR))
		{
			// The last path segment is taken as the slide folder name; a bare name is kept whole.
			String folderName = directory.substring(directory.lastIndexOf('/') + 1);
			// Names are compared as plain strings with the slide id text built in downloadSlides.
			if(foldersToIgnore.contains(folderName) == false)
				directoryNames.add(folderName);
		}

		return directoryNames;
	}

	private static Date getLastUpdatedTimeBySlideId(int slideId)
	{
		if(Global.APP_SETTINGS.slideIdsAndLastUpdateTimes != null)
		{
			for(int i = 0; i < Global.APP_SETTINGS.slideIdsAndLastUpdateTimes.length; i++)
			{
				if(Global.APP_SETTINGS.slideIdsAndLastUpdateTimes[i].slideId == slideId)
					return Global.APP_SETTINGS.slideIdsAndLastUpdateTimes[i].lastUpdateTime;
			}
		}

		// A slide with no recorded sync gets Utils.MIN_DATE, giving it the largest age so it is
		// treated as never synced.
		return Utils.MIN_DATE;
	}

	/**
	 * Follows the same network and token checks as doUpdate but keeps its own schedule, counted
	 * from now.
	 */
	public static void doInformationBarUpdate()
	{
		try
		{
			DSLogger.addInfoBarLog("Updating info bar...");
			if(NetworkUtils.isNetworkAvailable() == false)
				return;

			String authToken = getAuthToken();
			if(!TextUtils.isEmpty(authToken))
			{
				InformationBarItems items = getInformationBarItems(authToken);
				if(items != null)
				{
					String informationBarXml = Global.SLIDE_DATA_DIR + "informationBar.xml";
					// Rewrites only when the server timestamp differs from the last stored one,
					// the XML file is missing, or a reload was requested.
					if(items.getLastUpdated().compareTo(Global.APP_SETTINGS.lastInformationBarSync) != 0 || FileUtils.exists(informationBarXml) == false || Global.APP_SETTINGS.reloadInformationBar)
					{
						// Timestamp has changed, file has been deleted or reload requested
						updateInformationBarXml(items);

						// Images are fetched only when the server gives a URL; the item paths
						// written above point into the folder this fills.
						if(!TextUtils.isEmpty(items.getImagesDownloadUrl()))
							updateInformationBarImages(items.getImagesDownloadUrl());

						// clear reload info bar flag
						if(Global.APP_SETTINGS.reloadInformationBar)
							Global.APP_SETTINGS.reloadInformationBar = false;

						// Stored only after both writes succeed, so a failure leaves the old
						// timestamp and the next call tries again.
						Global.APP_SETTINGS.lastInformationBarSync = items.getLastUpdated();
						SettingsHelper.saveAppSettings();
					}

					DSLogger.addInfoBarLog("Info bar updated");
				}
			}
		}
		catch(Throwable ex)
		{
			// This failure goes to the slide log, while the other messages here go to the info bar
			// log.
			DSLogger.addSlideLog("Failed to update info bar", ex);
		}
		finally
		{
			// Scheduled from now plus secondsBetweenInfoBarSyncs, even after a failure or an early
			// return.
			Global.APP_SETTINGS.nextInformationBarSync = DateUtils.addSeconds(new Date(), Global.APP_SETTINGS.secondsBetweenInfoBarSyncs);
			SettingsHelper.saveAppSettings();
			DSLogger.addInfoBarLog(String.format("Next information bar sync time: %1$td %1$tb %1$tT", Global.APP_SETTINGS.nextInformationBarSync));
		}
	}

	private static InformationBarItems getInformationBarItems(String authToken) throws Throwable
	{
		return WebServiceHelper.getInformationBar(authToken);
	}

	private static void updateInformationBarImages(String downloadUrl) throws Throwable
	{
		String zipFilePath = Global.SLIDE_DATA_DIR + "informationBar.zip";
		String folderPath = Global.SLIDE_DATA_DIR + "informationBar";
		// Uses the zip download path with size 0 and no progress message.
		downloadZipFile(downloadUrl, zipFilePath, folderPath, 0, null);
	}

	public static void disableInformationBar()
	{
		try
		{
			File xmlFile = new File(Global.SLIDE_DATA_DIR + "informationBar.xml");
			// Writes an empty item list only when the XML file already exists, so it does nothing
			// when the bar was never set up.
			if(xmlFile.exists())
				updateInformationBarXml(null);
		}
		catch(Throwable ex)
		{
			DSLogger.addInfoBarLog("Failed to disable information bar", ex);
		}
	}

	private static void updateInformationBarXml(InformationBarItems items) throws Throwable
	{
		// The model types share names with the imported web service types, so they are written
		// with full package names.
		nz.fenneria.philipstvplayer.model.InformationBarItems displayItems = new nz.fenneria.philipstvplayer.model.InformationBarItems();
		displayItems.items = new ArrayList<nz.fenneria.philipstvplayer.model.InformationBarItem>();

		// With null items the file gets no colours and an empty item list.
		if(items != null)
		{
			displayItems.backgroundColour = items.getBackgroundColour();
			displayItems.textColour = items.getTextColour();
			// Image names from the server are made absolute under the informationBar folder that
			// updateInformationBarImages fills.
			if(TextUtils.isEmpty(items.getBackgroundImageSrc()) == false)
				displayItems.backgroundImageSrc = Global.SLIDE_DATA_DIR + "informationBar/" + items.getBackgroundImageSrc();

			displayItems.globalBackgroundColour = items.getGlobalBackgroundColour();
			displayItems.globalTextColour = items.getGlobalTextColour();
			if(TextUtils.isEmpty(items.getGlobalBackgroundImageSrc()) == false)
				displayItems.globalBackgroundImageSrc = Global.SLIDE_DATA_DIR + "informationBar/" + items.getGlobalBackgroundImageSrc();

			if(items.getItems() != null)
			{
				for(InformationBarItem item : items.getItems().getInformationBarItem())
				{
					nz.fenneria.philipstvplayer.model.InformationBarItem displayItem = new nz.fenneria.philipstvplayer.model.InformationBarItem();
					displayItem.text = item.getText();

					if(TextUtils.isEmpty(item.getImageSrc()) == false)
						displayItem.imageSrc = Global.SLIDE_DATA_DIR + "informationBar/" + item.getImageSrc();

					displayItem.isGlobal = item.isIsGlobal();

					displayItems.items.add(displayItem);
				}
			}
		}

		String xml = Utils.objectToXml(displayItems);
		FileUtils.writeAllText(Global.SLIDE_DATA_DIR + "informationBar.xml", xml);
	}

	/**
	 * Returns the commands the server sends back, or null when there is no network, no token or
	 * any failure.
	 */
	public static List<CommandToRun> pushData()
	{
		try
		{
			DSLogger.addSlideDebugLog("Pushing data to server...");

			if(NetworkUtils.isNetworkAvailable() == false)
				return null;

			String authToken = getAuthToken();
			if(!TextUtils.isEmpty(authToken))
			{
				if(Global.DEBUG_MODE)
				{
					// check memory status
					DSLogger.addSlideDebugLog(Utils.getCPUAndMemoryUsage());
					DSLogger.addSlideDebugLog(Utils.getStorageStat());
				}

				// get device data
				DeviceData deviceData = new DeviceData();

				// The new DeviceData object is serialised as is, and the same object gives the
				// serial number and the list of available commands.
				String deviceInfoJson = Utils.objectToJson(deviceData);
				// replace '&nbsp;' with plain spaces
				deviceInfoJson = deviceInfoJson.replace("&nbsp;", " ");
				String availableCommandsJson = Utils.objectToJson(RemoteCommandHelper.getAvailableCommands(deviceData));

				ArrayOfCommandToRun commandsToRun = WebServiceHelper.sendDeviceData(authToken, deviceData.deviceInfo_serialNumber, OPERATING_SYSTEM, deviceInfoJson, availableCommandsJson);

				// A null response gives a null list, the same as the failure cases.
				List<CommandToRun> commandToRunList = commandsToRun != null ? commandsToRun.getCommandToRun() : null;

				DSLogger.updateMaxLogsSaved(true);

				return commandToRunList;
			}
		}
		catch(Throwable ex)
		{
			DSLogger.addSlideDebugLog("Failed to push data to server");

			// One known server error text is shown in the slide log as a friendly location
			// message; every other failure goes only to the debug log.
			if(ex.getMessage() != null && ex.getMessage().indexOf("Cannot insert the value NULL into column 'LocationCategoryId'") >= 0)
				DSLogger.addSlideLog(DSLogger.formatFriendlyLogMessage("Error code 5: Location unavailable"));

			DSLogger.addSlideDebugLog(ex);
		}

		return null;
	}
}
