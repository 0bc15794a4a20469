/*
 * Appends each log entry the JavaLogEngine reports to files named prefix-volume-page.log, starting
 * a new page whenever the open file reaches the configured page size. The constructor reads
 * directory, prefix, page size and quota from configuration and scans existing files to rebuild
 * the volume map and byte total before registering its observer. Each entry passes through
 * writeEntryToFile, which opens a page lazily via openFileStream, counts bytes through
 * TrackedOutputStream and closes the page once it is full. Opening a page first deletes the oldest
 * pages until the total fits the quota.
 */
package com.melvarix.common.modules.filelogwriter;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Entry;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.logging.Severity;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileLogWriter {

  private final Logger logger;

  /**
   * Set false by a failed setup or a failed page open and never set true again, after which every
   * entry is dropped.
   */
  private boolean enabled;

  private File logDirectory;

  private String logPrefix;

  private String logFileFormatString;

  private Pattern logFilePattern;

  private FileOutputStream fileOutputStream;

  private PrintStream filePrintStream;

  private TrackedOutputStream trackedOutputStream;

  private LogVolume currentVolume;

  /**
   * Raised by each entry's bytes and lowered by each file the quota pass deletes.
   */
  private long allVolumesBytes;

  /**
   * Sorted by volume number, so iteration visits the oldest volume first, which is the order the
   * quota pass deletes in.
   */
  private final TreeMap<Long, LogVolume> allVolumes = new TreeMap<>();

  /**
   * A negative page size or quota, which is both the default and what an unparsable setting
   * yields, means no limit.
   */
  private long pageSize = -1L;

  private long storageQuota = -1L;

  private final JavaLogEngine.Observer loggerObserver = new JavaLogEngine.Observer() {
    @Override
    public void onLogEntryWrite(final Entry entry) {
      writeEntryToFile(entry);
    }

  };

  @Inject
  public FileLogWriter(
      final AtsConfiguration atsConfiguration,
      final CoreLogger coreLogger,
      final JavaLogEngine logger) {
    this.logger = coreLogger.createCategoryLogger("FileLogWriter");
    enabled = true;
    try {
      logDirectory = new File(atsConfiguration.getProperty(
          "ats.log.file.path", "."));
      if (!logDirectory.exists()) {
        logDirectory.mkdirs();
      } else if (!logDirectory.isDirectory()) {
        this.logger.error().mesg("ats.log.file.path configuration does not reference a directory")
        .tag("config", logDirectory)
        .end();
        enabled = false;
      }
      logPrefix = atsConfiguration.getProperty("ats.log.file.prefix", "ats");
      // The prefix is quoted in the file pattern, so it must not end the quote early
      final String specialStr = "\\E";
      if (logPrefix.contains(specialStr)) {
        logPrefix = "ats";
      }
      logFileFormatString = logPrefix + "-%d-%d.log";
      logFilePattern = Pattern.compile("\\Q" + logPrefix + "\\E-(\\d+)-(\\d+)\\.log");
      for (final File existingFile : logDirectory.listFiles()) {
        final Matcher matcher = logFilePattern.matcher(existingFile.getName());
        if (matcher.matches()) {
          final long volumeNo = Long.parseLong(matcher.group(1));
          final int volumeIdx = Integer.parseInt(matcher.group(2));
          final long fileSize = existingFile.length();
          // Each volume keeps one range from its lowest to its highest page index, gaps included:
          // ats-3-2.log then ats-3-5.log give start 2, count 4, and a later ats-3-0.log widens it
          // to start 0, count 6.
          final LogVolume existingVolume = allVolumes.get(volumeNo);
          if (existingVolume == null) {
            // First instance of this volume
            final LogVolume newVolume = new LogVolume(volumeNo);
            newVolume.pageStart = volumeIdx;
            newVolume.pageCount = 1;
            allVolumes.put(volumeNo, newVolume);
          } else {
            if (volumeIdx < existingVolume.pageStart) {
              existingVolume.pageCount += existingVolume.pageStart - volumeIdx;
              existingVolume.pageStart = volumeIdx;
            } else if (volumeIdx >= existingVolume.pageStart + existingVolume.pageCount) {
              existingVolume.pageCount = volumeIdx - existingVolume.pageStart + 1;
            }
          }
          allVolumesBytes += fileSize;
        }
      }

      try {
        pageSize = Long.parseLong(atsConfiguration.getProperty(
            "ats.log.file.pagesize", "-1"));
      } catch (final NumberFormatException nfEx) {
        pageSize = -1L;
      }

      try {
        storageQuota = Long.parseLong(atsConfiguration.getProperty(
            "ats.log.file.quota", "-1"));
      } catch (final NumberFormatException nfEx) {
        storageQuota = -1L;
      }
    } catch (final Throwable t) {
      this.logger.error().mesg("Unable to init").err(t).end();
      enabled = false;
    }
    if (enabled) {
      logger.addObserver(loggerObserver);
      this.logger.info().mesg("init")
      .tag("directory", logDirectory)
      .tag("prefix", logPrefix)
      .tag("pageSize", pageSize)
      .tag("quota", storageQuota)
      .end();
    }
  }

  private void writeEntryToFile(final Entry entry) {
    if (!enabled) {
      return;
    }
    if (filePrintStream == null) {
      enabled = this.openFileStream();
    }

    if (!enabled) {
      return;
    }

    // The change in the tracked count is the size of this entry, which feeds the running total
    // below.
    final long beforeBytes = trackedOutputStream.getBytesWritten();
    entry.writeToStream(filePrintStream);
    final long afterBytes = trackedOutputStream.getBytesWritten();

    // Syncing the file descriptor pushes FATAL entries to the storage device before the call
    // returns.
    if (entry.getSeverity() == Severity.FATAL) {
      try {
        fileOutputStream.getFD().sync();
      } catch (final IOException ioEx) {
        // Doesn't matter if this fails. We tried.
      }
    }

    allVolumesBytes += (afterBytes - beforeBytes);
    final long localPageSize = pageSize;
    // The check follows the write, so a page can overrun the size by one entry; a page size of 0
    // gives each entry its own file.
    if (localPageSize >= 0 && afterBytes >= localPageSize) {
      // We've hit the limit of this file. Time to close out the volume and open a new one.
      filePrintStream.close();
      try {
        trackedOutputStream.close();
      } catch (final IOException ioEx) {
        // Doesn't matter if this fails
      }
      try {
        fileOutputStream.close();
      } catch (final IOException ioEx) {
        // Doesn't matter if this fails
      }
      // Nulling the streams is what makes the next entry reach openFileStream and start the next
      // page.
      filePrintStream = null;
      trackedOutputStream = null;
      fileOutputStream = null;
    }

  }

  /**
   * The quota is enforced only here, when a page opens, so usage can exceed it while a page fills.
   */
  private boolean openFileStream() {
    // If we're using too much space, clear out old files
    if (storageQuota >= 0L && allVolumesBytes > storageQuota) {
      final Iterator<LogVolume> it = allVolumes.values().iterator();
      boolean quotaMet = false;
      while (!quotaMet && it.hasNext()) {
        final LogVolume volume = it.next();
        // Pages are taken from the low end of each volume; a missing file or a failed delete still
        // advances pageStart, so a file that fails to delete keeps its bytes counted and is not
        // tried again.
        while (!quotaMet && volume.pageCount > 0) {
          final File candidate = new File(logDirectory,
              String.format(logFileFormatString, volume.volumeNo, volume.pageStart));
          if (candidate.exists()) {
            final long candidateSize = candidate.length();
            if (candidate.delete()) {
              allVolumesBytes -= candidateSize;
              if (allVolumesBytes <= storageQuota) {
                quotaMet = true;
              }
            } else {
              logger.warning().mesg("Failed to delete old log file")
              .tag("Path", candidate)
              .end();
            }
          }
          ++volume.pageStart;
          --volume.pageCount;
        }
        // Keeping the current volume mapped lets its numbering continue: start 0, count 3, fully
        // deleted, becomes start 3, count 0, so the next page is 3.
        if (volume.pageCount == 0 && volume != currentVolume) {
          it.remove();
        }
      }
    }

    // One volume is started per instance: existing volumes 3 and 7 give volume 8, and an empty map
    // gives 0.
    if (currentVolume == null) {
      // We've started a new run, our current volume is last in sort order, add 1.
      final Map.Entry<Long, LogVolume> lastVolumeEntry = allVolumes.lastEntry();
      final long lastVolumeNo = (lastVolumeEntry != null ? lastVolumeEntry.getKey() + 1L : 0L);
      currentVolume = new LogVolume(lastVolumeNo);
      currentVolume.pageStart = 0;
      currentVolume.pageCount = 0;
      allVolumes.put(currentVolume.volumeNo, currentVolume);
    }
    // The index pageStart + pageCount is the slot after the last page, and opening the stream
    // truncates any file already at that name.
    final File newLogFile = new File(logDirectory,
        String.format(logFileFormatString, currentVolume.volumeNo, currentVolume.pageStart
            + currentVolume.pageCount));
    try {
      fileOutputStream = new FileOutputStream(newLogFile);
      trackedOutputStream = new TrackedOutputStream(fileOutputStream);
    } catch (final IOException ioEx) {
      logger.error().mesg("Failed to open file for write")
      .tag("Path", newLogFile)
      .err(ioEx)
      .end();
      return false;
    }
    filePrintStream = new PrintStream(trackedOutputStream);
    ++currentVolume.pageCount;

    return true;
  }

  private static class LogVolume {
    final long volumeNo;

    int pageStart;

    int pageCount;

    private LogVolume(final long volumeNo) {
      this.volumeNo = volumeNo;
    }
  }

}
