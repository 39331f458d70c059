/*
 * Downloads a zipped EPG SQLite database, unpacks it and swaps it in as epgDB.sqlite, and
 * separately fetches one program's detail JSON and parses it into an SFREpgProgram. The usual
 * sequence is downloadEpgDb, which returns the saved zip's name, then unzipAndInstall with that
 * name. Both work in dbDirectory, which is joined to file names by plain concatenation and so must
 * end with a separator. The numeric id in a file name, read by ZipExtractor, is compared with the
 * version stored in EpgPreferences to skip databases already installed, and is written back after
 * a successful install. Outcomes of the web calls are reported through the
 * AppEventListenerRegistry.
 */
package com.welvelia.android.tv.epg.download;

import android.text.TextUtils;
import android.util.Pair;

import com.welvelia.android.tv.epg.cache2.DatabaseGate;
import com.welvelia.android.tv.epg.cache2.EpgCacheException;
import com.welvelia.android.tv.epg.cache2.ProgramCache;
import com.welvelia.android.tv.epg.service.EpgConfig;
import com.welvelia.android.tv.epg.service.EpgPreferences;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for the download and the installation of new epg db.
 */
public class EpgDbLoader {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EpgDbLoader.class);

    /**
     * Database helper
     */
    private DatabaseGate dbHelper;

    /**
     * Supplies the Application used for the EpgPreferences reads and writes and is passed to
     * HttpRequestHelper for the detail request.
     */
    private AppContext config;

    /**
     * Receives one SUCCESS or FAILURE ReportEvent per web call in fetchProgram and downloadEpgDb.
     */
    private AppEventListenerRegistry reporter;

    /**
     * Directory where the db is stored
     */
    private String dbDirectory;

    /**
     * Urls for EPG webservices
     */
    private EpgUrls urls;

    /**
     * Exception raised when the download is aborted due to download of an already installed version
     */
    public class DownloadAbortedException extends Exception {
    }

    /**
     * Helper class to extract zip file and get id form different filenames
     */
    static public class ZipExtractor {

        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ZipExtractor.class);

        /**
         * Group 2 is the run of digits just before the extension, preceded by a slash or the start
         * of the string; for "/data/epg/1234.zip" it yields 1234.
         */
        private static final Pattern SQLITE_ID_PATTERN = Pattern.compile("(.*/|^)(\\d+)(.sqlite|.zip)$");

        /**
         * Decompress a zip file into a path
         *
         * @param zipFile Zip file to extract
         * @param path Target path
         * @throws IOException If zip file is not valid
         */
        public void unzip(String zipFile, String path) throws IOException {

            File targetDirectory = new File(path);

            //    Check if path exist when not create it
            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            try {

            // Canonical form of the target directory, used as the reference against which every
            // entry's resolved path is checked.
            String basePath = new File(path + File.separator).getCanonicalPath();

            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null) {

                // Entry names can hold subdirectories, so this path may point below the target
                // directory; it is written as-is, without creating missing parent folders.
                String targetPath = path + File.separator + zipEntry.getName();

                // Rejects the whole archive as soon as one entry resolves outside the target
                // directory; entries already extracted stay on disk.
                if (!isInsideDirectory(basePath, targetPath)) {
                    zipInputStream.close();
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }

                if (!zipEntry.isDirectory()) {
                    this.writeEntry(zipInputStream, targetPath);
                } else {
                    new File(targetPath).mkdir();
                }

                // A ZipException while closing an entry is ignored, so extraction moves on to the
                // next entry.
                try {
                    zipInputStream.closeEntry();
                } catch (ZipException zipException) {
                    // Ignore zip errors when closing an entry
                }

                // Reset before reading so that a ZipException on the next header leaves null and
                // ends the loop, keeping the entries already written.
                zipEntry = null;
                try {
                    zipEntry = zipInputStream.getNextEntry();
                } catch (ZipException zipException) {
                    // An unreadable entry ends the extraction
                }
            }

            } finally {
                zipInputStream.close();
            }
        }

        private static boolean isInsideDirectory(String basePath, String targetPath) throws IOException {
            String entryPath = new File(targetPath).getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/epg2/x" from matching a base
            // of "/data/epg".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return entryPath.equals(basePath) || entryPath.startsWith(prefix);
        }

        private void writeEntry(ZipInputStream zipInputStream, String targetPath) throws IOException {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(targetPath));
            // Copies the current entry in 1 KB chunks until the stream reports its end with -1.
            byte[] buf = new byte[1024];
            try {
                int bufferRead;
                while ((bufferRead = zipInputStream.read(buf)) != -1) {
                    bufferedOutputStream.write(buf, 0, bufferRead);
                }
            } catch (ZipException e) {
                String exceptionMessage = e.getMessage();
                // Only this specific size error is swallowed, leaving the file with the bytes
                // written so far; any other ZipException is rethrown, and the stream is closed in
                // every case.
                if (exceptionMessage.contains("invalid entry compressed size ")) {
                    // On accepte une taille de ce genre pour ne pas planter l'import.
                } else {
                    throw e;
                }
            } finally {
                bufferedOutputStream.close();
            }

        }

        public static int parseIdFromFile(File sqliteFile) {
            return parseIdFromPath(sqliteFile.getAbsolutePath());
        }

        /**
         * Returns -1 when the path has no digits before the extension; a digit run too large for
         * an int makes parseInt throw NumberFormatException.
         */
        public static int parseIdFromPath(String sqlitePath) {
            Matcher matcher = SQLITE_ID_PATTERN.matcher(sqlitePath);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(2));
            }
            return -1;
        }
    }

    public interface DownloadProgressListener extends EventListener {
        /**
         * Called once per buffer read, with the file name, bytes so far, total length and an
         * integer percentage from 0 to 100.
         */
        void onProgress(String fileName, int currentSize, int fileSize, int percent);
    }

    /**
     * Basic constructor
     * @param dbHelper Database helper
     * @param config Application context
     * @param dbDirectory Directory where to store downloaded db
     */
    public EpgDbLoader(final DatabaseGate dbHelper, AppContext config, AppEventListenerRegistry appEventListenerRegistry, final String dbDirectory, EpgConfig epgConfig) {
        this.dbHelper = dbHelper;
        this.config = config;
        this.reporter = appEventListenerRegistry;
        this.dbDirectory = dbDirectory;
        // All web service addresses are derived once here from the environment, API version and
        // base URLs in the EPG config.
        this.urls = new EpgUrls(epgConfig.environment, epgConfig.apiVersion, epgConfig.searchUrl, epgConfig.programGuideUrl);
    }

    /**
     * Retrieves a single program
     *
     * @param emissionId Emission identifier
     * @return Retrieved Program
     * @throws ServiceException
     */
    public SFREpgProgram fetchProgram(String emissionId) throws ServiceException {

        // Builds programGuideUrl + apiVersion + "/diffusionDetail/anonymous/" + emissionId.
        String accessUrl = this.urls.getDiffusionDetailUrl(emissionId);

        if (accessUrl == null) {
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "Bad URL for emissionId=" + emissionId);
        }

        ReportEvent.Builder builder = ReportEvent.builder();
        builder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_DIFFUSION_DETAIL);

        try {
            JSONObject response = HttpRequestHelper.fetchJson(this.config, accessUrl, new byte[]{},
                    "application/x-www-form-urlencoded", null, "UTF-8");
            // A missing response or a null "Data" field counts as a failure and is reported before
            // the exception is thrown.
            if (response == null || response.isNull("Data")) {
                reporter.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setValue("No Data").build());
                throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, "No Program data for emissionId=" + emissionId);
            }

            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());

            return this.parseProgram(response);

        } catch (JSONException e) {
            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);

        } catch (EpgService.EpgException e) {
            throw e;

        } catch (Exception e) {
            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAM, e);

        }
    }

    /**
     * Saves the zip under dbDirectory and returns its file name; throws DownloadAbortedException
     * when the server offers a version no newer than the one stored, and wraps every other failure
     * in an EpgException with NO_PROGRAMS.
     */
    public String downloadEpgDb(final DownloadProgressListener downloadProgressListener)
            throws DownloadAbortedException, ServiceException {

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        OutputStream outputStream = null;
        String fileName = null;

        // Start by clearing older downloaded databases
        this.clearDirectory(false);

        ReportEvent.Builder builder = ReportEvent.builder();
        builder.setType(ReportEvent.ServiceCall.WS_NCTV_DOWNLOAD_EPG_DB);

        // Grab the zipped database from the webservice
        try {
            URL epgUrl = new URL(this.urls.getDownloadEpgDbUrl());
            URLConnection epgURLConnection = epgUrl.openConnection();
            epgURLConnection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = epgURLConnection.getContentLength();

            // The file name is the part after "=" in the Content-Disposition header, reduced to
            // its last path segment; "attachment; filename=1234.zip" gives "1234.zip".
            String headerField = epgURLConnection.getHeaderField("content-disposition");
            if (headerField != null && headerField.indexOf("=") != -1) {
                fileName = new File(headerField.split("=")[1]).getName();
            } else {
                fileName = "foobar.zip";
            }

            // A name without digits parses to -1 and goes through the same comparison; when the id
            // is not above the stored version, only the check timestamp is updated.
            if (ZipExtractor.parseIdFromPath(fileName) <= EpgPreferences.getLastDbVersion(this.config.getApplication())) {
                // Download of older database is aborted
                EpgPreferences.setLastVersionCheckTs(config.getApplication(), DateUtils.now());
                throw new DownloadAbortedException();
            }

            // Download the file
            inputStream = new BufferedInputStream(epgUrl.openStream(), 4096);

            // Any existing file with the same name is truncated and overwritten by the
            // FileOutputStream below.
            File file = new File(dbDirectory + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);

            outputStream = new BufferedOutputStream(fileOutputStream);

            byte data[] = new byte[1024];

            int total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (lenghtOfFile > 0 && downloadProgressListener != null) {
                    // The total is widened to long before multiplying by 100 so large downloads do
                    // not overflow int; 512 of 2048 bytes gives 25. No progress is sent when the
                    // server reports no length (-1).
                    downloadProgressListener.onProgress(fileName, total, lenghtOfFile, (int) ((long) total * 100 / lenghtOfFile));
                }

                outputStream.write(data, 0, count);
            }
            outputStream.flush();

            // Success is reported only after the whole body has been written and flushed.
            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());

        } catch (DownloadAbortedException abortedDownloadEx) {
            // the aborted download is passed on to the caller
            throw abortedDownloadEx;

        } catch (MalformedURLException urlEx) {
            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(urlEx).build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAMS, "Bad EPG DB URL=" + this.urls.getDownloadEpgDbUrl());

        } catch (Exception e) {
            reporter.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAMS, e);

        } finally {
            // Ignore - cannot close file handlers
            if (outputStream != null) {
                // The buffered stream is closed before the underlying file stream so its remaining
                // bytes are flushed first; close errors are ignored.
                try {
                    outputStream.close();
                } catch (IOException ioException) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioException) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                }
            }
        }

        return fileName;
    }

    /**
     * Installs the zip named by downloadEpgDb: validates its size, extracts it into dbDirectory,
     * validates the extracted database, then replaces epgDB.sqlite with it and records its id as
     * the last version.
     */
    public void unzipAndInstall(String fileName) throws EpgCacheException, ServiceException {

        //    Check the zip file size
        String zipFile = dbDirectory + fileName;
        File zip = new File(zipFile);

        // The zip must be at least 500 * 1024 = 512000 bytes, or installation stops before
        // anything is extracted.
        if (!isZipSizeValid(zip)) {
            throw new EpgCacheException("Bad Zip size for " + zipFile + " !");
        }

        String folderPath = dbDirectory;

        ZipExtractor zipExtractor = new ZipExtractor();

        try {
            // Extracts into dbDirectory itself, so the new .sqlite file sits next to the current
            // epgDB.sqlite and the zip.
            zipExtractor.unzip(zipFile, folderPath);
        } catch (IOException ioe) {
            throw new EpgCacheException("Bad Zip file for " + zipFile, ioe);
        }

        //    Check sql size
        File directory = new File(dbDirectory);
        if (!isSqlSizeValid(directory)) {
            throw new EpgCacheException("Bad SQL size for " + zipFile + " !");
        }

        //    Find the extracted sqlite file other than epgDB.sqlite
        File sqlFile = null;
        // Takes the first .sqlite file other than epgDB.sqlite in listing order, which is not
        // sorted.
        File[] fileArray = new File(dbDirectory).listFiles();

        for (File f : fileArray) {
            if ((f.isFile()) && f.getName().endsWith(".sqlite") && !(f.getName().equals("epgDB.sqlite"))) {
                sqlFile = f;
                break;
            }
        }

        ProgramCache.prepareDatabase(config.getApplication(), sqlFile);

        // The version stored at the end comes from the extracted file's name, so "1234.sqlite"
        // records 1234.
        int sqliteId = ZipExtractor.parseIdFromFile(sqlFile);

        //    Remove the current database and the zip files before replacing database file
        boolean renamed = false;
        // For each regular file the gate is awaited and locked; only the epgDB.sqlite iteration
        // deletes the current database and renames the new file into its place while locked, and
        // zip files are deleted after unlocking.
        for (File fileToTest : new File(dbDirectory).listFiles()) {

            if (!fileToTest.isFile()) {
                continue;
            }
            // On bloque le dbhelper, on attend que toutes les taches soient finies ou annulées
            try {
                this.dbHelper.awaitRelease();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before aborting, so the caller can still see the
                // interruption; files handled in earlier iterations stay changed.
                throw new EpgCacheException("Interrupted while waiting for database release", e);
            }

            this.dbHelper.lock();
            if (fileToTest.getName().equals("epgDB.sqlite")) {
                fileToTest.delete();
                renamed = sqlFile.renameTo(new File(folderPath, "epgDB.sqlite"));
            }
            this.dbHelper.unlock();

            if (fileToTest.getName().contains(".zip")) {
                fileToTest.delete();
            }
        }
        //    Rename sql file to epgDB.sqlite
        if (!renamed && !sqlFile.renameTo(new File(folderPath, "epgDB.sqlite"))) {
            throw new EpgCacheException("Cannot rename " + sqlFile + " to epgDB.sqlite !");
        }
        // The version and check timestamp are written only after the new file is in place; every
        // failure above leaves them unchanged.
        EpgPreferences.setLastDbVersion(config.getApplication(), sqliteId);
        EpgPreferences.setLastVersionCheckTs(config.getApplication(), DateUtils.now());
    }

    /**
     * Clear the directory from previous downloaded and older files
     */
    public void clearDirectory(boolean hard) {
        File folder = new File(this.dbDirectory);
        File[] sqlFiles = folder.listFiles();

        if (sqlFiles != null) {
            for (File sqlFile : sqlFiles) {
                if (sqlFile.exists()) {
                    if (hard || (!hard && !sqlFile.getName().equalsIgnoreCase("epgDB.sqlite"))) {
                        sqlFile.delete();
                    }
                }
            }
        }

        if (hard) {
            EpgPreferences.clearVersionPrefs(this.config.getApplication());
        }
    }

    /**
     * Returns a program with no fields set when the object is null or has no "Data"; a missing or
     * non-numeric "Id" makes parseInt throw NumberFormatException, and a missing StartTimeStamp or
     * EndTimeStamp raises JSONException.
     */
    public SFREpgProgram parseProgram(JSONObject jsonObj) throws JSONException {

        SFREpgProgram.ProgramBuilder programBuilder = SFREpgProgram.newBuilder();

        if (jsonObj != null && !jsonObj.isNull("Data")) {

            JSONObject dataObj = jsonObj.getJSONObject("Data");

            programBuilder.withId(Integer.parseInt(dataObj.optString("Id")));

            programBuilder.withIndex(dataObj.optInt("Rating"));
            programBuilder.withType(parseCsaLevel(dataObj.optString("CSA")));
            programBuilder.withVideoQuality(parseVideoQuality(dataObj.optString("Definition")));
            programBuilder.withStatus(parseAudioVersion(dataObj.optString("Version")));

            // Duration is converted from minutes to seconds, so 90 becomes 5400.
            programBuilder.withRank(Integer.valueOf(dataObj.optInt("Duration") * 60));
            programBuilder.withRestartActive(dataObj.optBoolean("IsStartoverable", false));
            // always set to true
            programBuilder.withDetailLevel(SFREpgProgram.DetailLevel.FULL);

            String yearRelease = dataObj.optString("Year");
            // Year is applied only when it is non-empty and not "0" or "1900".
            if (!TextUtils.isEmpty(yearRelease) && !yearRelease.equals("0") && !yearRelease.equals("1900")) {
                programBuilder.withPriority(Integer.parseInt(yearRelease));
            }

            programBuilder.withSubtitle(dataObj.optString("Category"));

            String synopsis = dataObj.optString("Synopsis");
            // optString turns a JSON null into the text "null", so that text is mapped to an empty
            // description.
            programBuilder.withDescription(synopsis.equals("null") ? "" : synopsis);

            String critic = dataObj.optString("Critic");
            critic = critic.equals("null") ? "" : critic;
            if (!TextUtils.isEmpty(critic)) {
                programBuilder.withSummary(critic);
            }

            // Each broadcast entry must have both timestamps as longs, or getLong throws
            // JSONException.
            JSONArray broadcastObj = dataObj.optJSONArray("Broadcasts");
            if (broadcastObj != null) {
                List<Pair<Long, Long>> timeTable = new ArrayList<Pair<Long, Long>>();

                for (int i = 0; i < broadcastObj.length(); ++i) {
                    JSONObject timeTableEntry = broadcastObj.getJSONObject(i);
                    if (timeTableEntry != null) {
                        long startTs = timeTableEntry.getLong("StartTimeStamp");
                        long endTs = timeTableEntry.getLong("EndTimeStamp");
                        timeTable.add(new Pair<Long, Long>(startTs, endTs));

                    }
                }
            }

            JSONArray jsonArray;
            // Directors are added first, tagged "REALISATEUR", then actors tagged "ACTEUR"; a
            // missing array adds nobody.
            ArrayList<ServiceInfo2> persons = new ArrayList<>();

            // Parse all the directors
            jsonArray = dataObj.optJSONArray("Directors");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    persons.add(ServiceInfo2.builder().setFunction("REALISATEUR").setRealName(jsonArray.getString(i)).build());
                }
            }

            // Parse all the actors
            jsonArray = dataObj.optJSONArray("Actors");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    persons.add(ServiceInfo2.builder().setFunction("ACTEUR").setRealName(jsonArray.getString(i)).build());
                }
            }

            programBuilder.withCategories(persons);

            // Both timestamps are multiplied by 1000, so 1700000000 becomes 1700000000000.
            programBuilder.withStartDate(1000 * (dataObj.getLong("StartTimeStamp")));
            programBuilder.withEndDate(1000 * (dataObj.getLong("EndTimeStamp")));
            programBuilder.withTitle(dataObj.optString("Title"));
            String picture = dataObj.optString("Picture");
            // The picture value is treated as a path and prefixed with the image base URL by
            // EpgUrls.getImageUrl.
            if (!TextUtils.isEmpty(picture) && !picture.equalsIgnoreCase("null")) {
                SFRImageInfo.SFRImageInfoBuilder imageBuilder = SFRImageInfo.builder();
                programBuilder.withImageInfo(imageBuilder.setUri(EpgUrls.getImageUrl(picture)).build());
            }

            // optInt gives 0 when the season or episode number is missing.
            programBuilder.setSeasonNumber(dataObj.optInt("SeasonNumber"));
            programBuilder.setEpisodeNumber(dataObj.optInt("EpisodeNumber"));
        }

        return programBuilder.build();
    }

    /**
     * Matching is case-insensitive, and any unknown or empty value falls back to VF.
     */
    private SFRCommonType.AudioVersion parseAudioVersion(String version) {
        if (version.equalsIgnoreCase("VF")) {
            return SFRCommonType.AudioVersion.VF;
        }

        if (version.equalsIgnoreCase("VM")) {
            return SFRCommonType.AudioVersion.VM;
        }

        if (version.equalsIgnoreCase("VO")) {
            return SFRCommonType.AudioVersion.VO;
        }

        if (version.equalsIgnoreCase("VOST")) {
            return SFRCommonType.AudioVersion.VOST;
        }

        return SFRCommonType.AudioVersion.VF;
    }

    /**
     * Only "SD", in any case, maps to SD; every other value, empty included, gives HD.
     */
    private SFRCommonType.VIDEO_QUALITY parseVideoQuality(String definition) {
        if (definition.equalsIgnoreCase("SD")) {
            return SFRCommonType.VIDEO_QUALITY.SD;
        }

        return SFRCommonType.VIDEO_QUALITY.HD;
    }

    /**
     * Accepts "TP", "10", "12", "16" and "18"; anything else is treated as TOUS_PUBLIC.
     */
    private SFRCommonType.AgeRating parseCsaLevel(String csa) {
        if (csa.equalsIgnoreCase("TP")) {
            return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }

        if (csa.equalsIgnoreCase("10")) {
            return SFRCommonType.AgeRating.MOINS_10;
        }

        if (csa.equalsIgnoreCase("12")) {
            return SFRCommonType.AgeRating.MOINS_12;
        }

        if (csa.equalsIgnoreCase("16")) {
            return SFRCommonType.AgeRating.MOINS_16;
        }

        if (csa.equalsIgnoreCase("18")) {
            return SFRCommonType.AgeRating.MOINS_18;
        }

        return SFRCommonType.AgeRating.TOUS_PUBLIC;
    }

    private boolean isZipSizeValid(File zip) {
        if (zip.length() >= 500 * 1024) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the first regular file whose name, split on dots, starts with something other
     * than "epgDB" and has "sqlite" as its second part; it must exceed 3000 * 1024 = 3072000
     * bytes.
     */
    private boolean isSqlSizeValid(File dir) {
        boolean isValid = false;

        File[] files = dir.listFiles();
        File sqlFile;

        for (File f : files) {
            if ((f.isFile())) {
                String[] fileName = f.getName().split("\\.");

                if (fileName.length > 1) {
                    if (!fileName[0].equals("epgDB") && fileName[1].equals("sqlite")) {

                        sqlFile = f;

                        if (sqlFile.length() > 3000 * 1024) {
                            isValid = true;
                        }

                        break;
                    }
                }
            }
        }
        return isValid;
    }
}
