/*
 * Builds a logging exporter for spans. Path, name, byte size and file count come from the
 * femas.trace.export.log.* keys, a built-in default fills any key that is unset, and the first
 * file is opened before the constructor returns.
 */
package com.tencent.femas.otel.exporter.log;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The type Trace logging exporter.
 */
public class TraceLoggingExporter extends LoggingExporter {
  /**
   * The Logger.
   */
  public static final Logger logger = Logger.getLogger(TraceLoggingExporter.class.getName());

  private final String defaultLogPath = "/data/tsf_apm/trace/logs";
  private final String defaultLogName = "trace_log";
  /**
   * A byte limit checked before each batch; together with the default count of 4, it gives five
   * rotating files of about 50 MB each.
   */
  private final Integer defaultLogSize = 50000000;
  private final Integer defaultLogCount = 4;

  public TraceLoggingExporter(ConfigProperties config) {
    // Each lookup yields null only when the key is missing, which is what triggers the fallback
    // value.
    String logPath = config.getString("femas.trace.export.log.path");
    if (null == logPath) {
      logPath = defaultLogPath;
    }

    String logName = config.getString("femas.trace.export.log.name");
    if (null == logName) {
      logName = defaultLogName;
    }

    Integer logSize = config.getInt("femas.trace.export.log.size");
    if (null == logSize) {
      logSize = defaultLogSize;
    }

    Integer logCount = config.getInt("femas.trace.export.log.count");
    if (null == logCount) {
      logCount = defaultLogCount;
    }

    logger.log(Level.FINE, "TraceLoggingExporter: {0}, {1}, {2}, {3}", new Object[]{logPath, logName, logSize, logCount});
    // initConfig must run before initJavaUtilLogger, which builds the file name from the path and
    // name.
    initConfig(logPath, logName, logSize, logCount);

    initJavaUtilLogger();
  }

}
