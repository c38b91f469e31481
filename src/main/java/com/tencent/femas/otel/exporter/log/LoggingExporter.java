/*
 * Writes batches of already-formatted strings to rolling log files, one string per line. Each
 * subclass constructor shown calls initConfig to store the path, name, size limit and count, then
 * initJavaUtilLogger to create the directory and open the first file. export then checks the
 * current file's size before each batch, moves to the next file index when the file is over the
 * limit, and writes and flushes every non-null entry. The open file, its writer and the index
 * belong to each instance and export changes them, while the main-class hash is static and shared
 * by all subclasses.
 */
package com.tencent.femas.otel.exporter.log;

import com.tencent.femas.otel.exporter.FemasExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Logging exporter.
 */
public abstract class LoggingExporter implements FemasExporter {
  public static final Logger logger = Logger.getLogger(LoggingExporter.class.getName());
  /**
   * Static, so every exporter shares it. Each initConfig recomputes it from the JVM's
   * sun.java.command property, and it goes into the file prefix, so processes started with
   * different commands get different file names.
   */
  private static int HASH_MAIN_CLASS;
  /**
   * Each exporter keeps its own path, name, size and count, set by its initConfig call.
   */
  private String logPath;
  private String logName;
  private Integer logSize;
  private Integer logCount;

  /**
   * Index of the file being written. It runs from 0 up to logCount inclusive before wrapping back
   * to 0, so with logCount 4 the files are .0 through .4, five in all.
   */
  private int currentFileIndex = 0;
  private File currentFile = null;
  private String filePrefix = "";

  /**
   * The Log file output stream.
   */
  FileOutputStream logFileOutputStream;

  /**
   * The Log buffered writer.
   */
  BufferedWriter logBufferedWriter;


  void initConfig(String logPath, String logName, Integer logSize, Integer logCount) {
    this.logPath = logPath;
    this.logName = logName;
    this.logSize = logSize;
    this.logCount = logCount;

    Object mainClass = System.getProperties().get("sun.java.command");
    HASH_MAIN_CLASS = Math.abs(Objects.hash(mainClass));
  }


  /**
   * Init java logger.
   */
  void initJavaUtilLogger() {
    try {
      File tracingDir = new File(logPath);
      if (!tracingDir.exists()) {
        if (!tracingDir.mkdirs()) {
          logger.log(Level.WARNING, "[LOG EXPORT]init java logger dir failed");
          return;
        }
      }
      currentFileIndex = 0;
      // The directory, name, hash and start time in milliseconds are joined with no separator
      // between the hash and the time. Because the prefix is fixed here, later rollovers reuse it
      // and only the index suffix changes.
      filePrefix = logPath + File.separator + logName + "." + HASH_MAIN_CLASS + System.currentTimeMillis();
      clearCurrentFile();
    } catch (Exception ex) {
      logger.log(Level.WARNING, "[LOG EXPORT]init java logger file failed", ex);
      if (null != logBufferedWriter) {
        try {
          logBufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void clearCurrentFile() throws IOException {
    // Opens the file for the current index from scratch. The empty write clears content left from
    // an earlier pass through the same index, and the new stream and writer replace the fields
    // that export writes through.
    currentFile = new File(filePrefix + "." + currentFileIndex + ".log");
    FileWriter fileWriter = new FileWriter(currentFile);
    fileWriter.write("");
    fileWriter.flush();
    fileWriter.close();

    logFileOutputStream = new FileOutputStream(currentFile);
    logBufferedWriter = new BufferedWriter(new OutputStreamWriter(logFileOutputStream));
  }

  private void closeCurrentFile() throws IOException {
    // Closing the buffered writer flushes any pending text before the underlying stream is closed.
    logBufferedWriter.close();
    logFileOutputStream.close();
  }

  private void checkFileSizeAndRollover() throws IOException {
    // Checked once per export call, before writing, so a file can pass logSize by up to one batch.
    // For example, with logSize 50000000 a file at 49,999,990 bytes still takes the whole next
    // batch.
    if (currentFile.length() > logSize) {
      closeCurrentFile();
      if (currentFileIndex >= logCount) {
        currentFileIndex = 0;
      } else {
        currentFileIndex++;
      }
      clearCurrentFile();
    }
  }

  @Override
  public void export(List<String> spanList) {
    // Without a log file, which initJavaUtilLogger could not open, there is nowhere to write.
    if (null == spanList || spanList.isEmpty() || null == logBufferedWriter) {
      return;
    }

    try {
      checkFileSizeAndRollover();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Each span is followed by a line separator and flushed at once, so earlier lines reach the
    // file even if a later write throws.
    spanList.forEach(spanData -> {
      if (null != spanData) {
        try {
          logBufferedWriter.write(spanData);
          logBufferedWriter.newLine();
          logBufferedWriter.flush();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });

  }

  @Override
  public String getName() {
    // Both subclasses inherit this, so the metrics and trace exporters report the same name.
    return "logging";
  }
}
