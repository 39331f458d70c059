/*
 * Downloads a zipped EPG SQLite database from the configured URL and installs it as epgDB.sqlite
 * in the given directory. download reads the server's file name from the content-disposition
 * header and parses a version number from it. It fetches only when that number exceeds the stored
 * one; otherwise it throws VersionUpToDateException. It returns the saved zip name. install is
 * then called with that name: it checks the zip and extracted sizes, prepares the extracted
 * database, swaps it in under the DatabaseAccessLock and records the new version. clearDirectory
 * empties the directory and keeps the live database unless forced.
 */
package com.welvelia.android.tv.epg;

import android.content.Context;

import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EpgPreferences;
import com.welvelia.android.tv.epg.cache.DatabaseAccessLock;
import com.welvelia.android.tv.epg.cache.DatabaseException;
import com.welvelia.android.tv.epg.cache.EpgDatabaseHelper;
import com.welvelia.android.tv.model.report.ReportEvent;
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
import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class EpgDbDownloader {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(EpgDbDownloader.class);
    /**
     * Lock guarding the live epgDB.sqlite; install waits on it and holds it while replacing that
     * file.
     */
    private DatabaseAccessLock epgDbManager;
    private Context context;
    private AppEventListenerRegistry callback;
    /**
     * Joined directly with file names, so it must end with a path separator.
     */
    private String dbDirectory;
    private ApiEndpoints config;

    public EpgDbDownloader(Context context, DatabaseAccessLock epgDbManager, AppEventListenerRegistry callback, String dbDirectory, ApiEndpoints config) {
        this.epgDbManager = epgDbManager;
        this.context = context;
        this.callback = callback;
        this.dbDirectory = dbDirectory;
        this.config = config;
    }

    /**
     * Called only when the server reports a positive content length.
     */
    public interface ProgressListener extends EventListener {
        public void onProgress(String filename, int downloaded, int downloadSize, int percentage);
    }

    /**
     * Returns the zip name under dbDirectory that install expects. Errors other than an up-to-date
     * version are reported as failure events and rethrown as EpgException with NO_PROGRAMS.
     */
    public String download(ProgressListener listener) throws VersionUpToDateException, ServiceException {

        InputStream dbStream = null;
        FileOutputStream fileOutput = null;
        OutputStream output = null;
        // Removes leftovers of earlier attempts but keeps the live database, so install later
        // finds only this download's files.
        clearDirectory(false);
        ReportEvent.Builder reportEventBuilder = ReportEvent.builder();
        reportEventBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_DOWNLOAD_EPG_DB);
        String filename;

        try {

            // Download the file and save it in the output folder

            URL url = new URL(config.epgDbUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            // Is -1 when the server sends no length, which turns off progress reporting below.
            int fileLength = urlConnection.getContentLength();

            // Getting zip filename without EPG_DB_URL

            String disposition = urlConnection.getHeaderField("content-disposition");
            // Takes the text after the first "=": "attachment; filename=4521.zip" gives
            // "4521.zip". Without a usable header, a fallback name without digits is used, and it
            // parses to version -1.
            if (disposition != null && disposition.indexOf("=") != -1) {
                String[] contentDispo = disposition.split("=");
                filename = contentDispo[1];
            } else {
                filename = "foobar.zip";
            }

            // Only digits right before the extension count, at the start or after a slash:
            // "4521.zip" gives 4521, while "epg4521.zip" gives -1.
            int version = ZipExtractor.parseVersionFromPath(filename);

            int currentVersion = EpgPreferences.getLastDbVersion(context);

            // Equal or lower versions are not fetched again, but the check time is still saved.
            if (version > currentVersion) {

                // Download the file
                dbStream = new BufferedInputStream(url.openStream(), 4096);

                // Open output stream to app folder
                File outputFile = new File(dbDirectory + filename);
                // The canonical comparison rejects a header name such as "../x.zip" that would
                // resolve outside dbDirectory.
                String canonicalDir = new File(dbDirectory).getCanonicalPath() + File.separator;
                if (!outputFile.getCanonicalPath().startsWith(canonicalDir)) {
                    throw new IOException("EPG DB file outside of target directory: " + filename);
                }
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }
                fileOutput = new FileOutputStream(outputFile);
                output = new BufferedOutputStream(fileOutput);

                int currentLength = 0;
                byte data[] = new byte[1024];
                int count;

                while ((count = dbStream.read(data)) != -1) {
                    currentLength += count;

                    if (fileLength > 0 && listener != null) {

                        // Widened to long before multiplying, because 30,000,000 bytes times 100
                        // would overflow int; 512 of 2048 bytes gives 25.
                        int percent = (int) ((long) currentLength * 100 / fileLength);
                        listener.onProgress(filename, currentLength, fileLength, percent);
                    }

                    output.write(data, 0, count);
                }
                output.flush();

                callback.trackEvent(reportEventBuilder
                        .setKey(ReportEvent.Outcome.SUCCESS)
                        .build());

            } else {

                // Version is up to date, we throw an exception
                EpgPreferences.saveFetchTime(context, EpgPreferences.FetchKey.EPG_DB_VERSION_CHECK);
                throw new VersionUpToDateException();
            }

        } catch (VersionUpToDateException e) {
          // Rethrown unchanged so the generic handler below neither reports it as a failure nor
          // wraps it.
          throw e;
        } catch (MalformedURLException e) {
            callback.trackEvent(reportEventBuilder
                    .setKey(ReportEvent.Outcome.FAILURE)
                    .setThrowable(e)
                    .build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAMS, "Bad EPG DB URL=" + config.epgDbUrl);
        } catch (Exception e) {
            callback.trackEvent(reportEventBuilder
                    .setKey(ReportEvent.Outcome.FAILURE)
                    .setThrowable(e)
                    .build());
            throw new EpgService.EpgException(EpgService.EpgException.EpgErrorCode.NO_PROGRAMS, e);
        } finally {
            // Close failures are ignored; a stream is still null when the method left before
            // opening it, as on an up-to-date version.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // No op
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    // No op
                }
            }
            if (dbStream != null) {
                try {
                    dbStream.close();
                } catch (IOException e) {
                    // No op
                }
            }
        }

        return filename;
    }

    /**
     * Expects the name returned by download. Any exception leaves the stored version unchanged,
     * because the version is saved only at the end.
     */
    public void install(String filename) throws DatabaseException, ServiceException {

        String filepath = dbDirectory + filename;
        File dbFile = null;

        // A missing file has length 0 and so also fails this check.
        if (!isZipSizeValid(new File(filepath))) {
            throw new DatabaseException("Bad Zip size for "+ filepath +" !");
        }

        ZipExtractor ze = new ZipExtractor();

        try {
            ze.unzip(filepath, dbDirectory);
        } catch (IOException e) {
            throw new DatabaseException("Bad Zip file for "+ filepath, e);
        }

        File dbDir = new File(dbDirectory);

        if (!isSqlSizeValid(dbDir)) {
            throw new DatabaseException("Bad SQL size for "+ filepath +" !");
        }

        // Picks the first extracted .sqlite other than the live one, in listFiles order, which is
        // unsorted.
        File[] files = new File(dbDirectory).listFiles();
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".sqlite") && !file.getName().equals("epgDB.sqlite")) {
                dbFile = file;
                break;
            }
        }
        EpgDatabaseHelper.prepareDatabase(context, dbFile);

        // The version comes from the extracted database's own name, not from the zip name.
        int version = ZipExtractor.parseVersionFromFile(dbFile);

        boolean renamed = false;
        files = new File(dbDirectory).listFiles();
        for (File file : files) {

            // We remove old db file.
            if (file.isFile()) {
                try {
                    // Waits until users release the live database; if interrupted, it restores the
                    // interrupt flag and aborts.
                    epgDbManager.awaitIfInUse();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DatabaseException("Interrupted while waiting for " + file + " !", e);
                }

                // Only replacing the live database needs the lock. Removing the zip does not.
                epgDbManager.lock();
                if (file.getName().equals("epgDB.sqlite")) {
                    file.delete();
                    // The old database is deleted first so the new file can take its name.
                    renamed = dbFile.renameTo(new File(dbDirectory, "epgDB.sqlite"));
                }
                epgDbManager.unlock();
                if (file.getName().contains(".zip")) {
                    file.delete();
                }
            }
        }

        // renamed stays false when no live database existed before, as after a forced clear, so
        // the rename happens here; a failed rename aborts before the version is saved.
        if (!renamed && !dbFile.renameTo(new File(dbDirectory, "epgDB.sqlite"))) {
            throw new DatabaseException("Cannot rename " + dbFile + " to epgDB.sqlite !");
        }

        EpgPreferences.setLastDbVersion(context, version);
        EpgPreferences.saveFetchTime(context, EpgPreferences.FetchKey.EPG_DB_VERSION_CHECK);

    }

    /**
     * With isForced false, the live database, matched ignoring case, survives. With true,
     * everything is deleted and the version check is reset. A missing directory makes listFiles
     * return null, and nothing happens.
     */
    public void clearDirectory(boolean isForced) {

        File[] files = new File(dbDirectory).listFiles();

        if (files != null) {
            for (File file : files) {

                // If the file exists we delete it
                if (file.exists()) {
                    if (isForced) {
                        file.delete();
                    } else if (!isForced && !file.getName().equalsIgnoreCase("epgDB.sqlite")) {
                        file.delete();
                    }
                }
            }
        }

        if (isForced) {
            EpgPreferences.resetDbVersionCheck(context);
        }
    }

    // EXCEPTION
    public class VersionUpToDateException extends Exception {
    }


    /**
     * The smallest zip accepted is 500 * 1024 = 512,000 bytes.
     */
    private boolean isZipSizeValid(File zipFile) {

        boolean isValid = false;

        // If its size is equal or higher to 500 ko
        if (zipFile.length() >= 500 * 1024) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Looks only at the first file named like NAME.sqlite other than epgDB.sqlite. It returns true
     * only if that file exceeds 3 * 1000 * 1024 = 3,072,000 bytes, and false when there is no such
     * file.
     */
    private boolean isSqlSizeValid(File dir) {

        boolean isValid = false;

        for (File file : dir.listFiles()) {
            if (file.isFile()) {

                // if sql file name is different from expected mask name
                // we check the size
                String[] nodes = file.getName().split("\\.");
                // For "4521.sqlite" the parts are "4521" and "sqlite"; names without a dot are
                // skipped.
                if (nodes.length > 1 && !nodes[0].equals("epgDB") && nodes[1].equals("sqlite")) {

                    // If its size is higher than 3 000 ko
                    if (file.length() > 3 * 1000 * 1024) {
                        isValid = true;
                    }
                    break;
                }
            }
        }

        return isValid;
    }

    public static class ZipExtractor {

        private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ZipExtractor.class);
        /**
         * Group 2 holds the digits just before the extension, preceded by a slash or the start of
         * the string.
         */
        private static final Pattern VERSION_PATTERN = Pattern.compile("(.*/|^)(\\d+)(.sqlite|.zip)$");

        /**
         * Extracts every entry into outputDir, creating that directory one level deep if missing;
         * files with the same names are overwritten.
         */
        public void unzip(String zipFile, String outputDir) throws IOException {

            File dir = new File(outputDir);

            // create output directory if it doesn't exist
            if (!dir.exists()) {
                dir.mkdir();
            }

            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
            ZipEntry ze = zin.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                String pathFile = outputDir + java.io.File.separator + fileName;

                // Reject entries that would be written outside the output directory
                String canonicalDir = dir.getCanonicalPath() + File.separator;
                if (!new File(pathFile).getCanonicalPath().startsWith(canonicalDir)) {
                    zin.close();
                    throw new IOException("Zip entry outside of target directory: " + fileName);
                }

                if (!ze.isDirectory()) {
                    writeEntry(zin, pathFile);
                } else {
                    new File(pathFile).mkdir();
                }
                // A ZipException while closing an entry is ignored, so the remaining entries are
                // still read.
                try {
                    zin.closeEntry();
                } catch (ZipException e) {
                    // No op
                }
                ze = zin.getNextEntry();
            }
            } finally {
                zin.close();
            }
        }

        /**
         * read returns -1 at the end of the current entry rather than the archive, so this copies
         * exactly one entry.
         */
        private void writeEntry(ZipInputStream zin, String outFile) throws IOException {

            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outFile));

            byte[] buffer = new byte[1024];
            int size;

            try {
                while ((size = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }
            } finally {
                fout.close();
            }
        }

        /**
         * Passes the absolute path, whose directory part the pattern accepts before the digits.
         */
        public static int parseVersionFromFile(File f) {
            String path = f.getAbsolutePath();
            return parseVersionFromPath(path);
        }

        /**
         * Returns -1 when nothing matches; a digit run too large for int makes parseInt throw
         * NumberFormatException.
         */
        public static int parseVersionFromPath(String path) {
            int version = -1;

            Matcher m = VERSION_PATTERN.matcher(path);
            if (m.find()) {
                version = Integer.parseInt(m.group(2));
            }
            return version;
        }
    }
}
