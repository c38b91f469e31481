package com.tencent.femas.otel.transformer.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.opentelemetry.sdk.metrics.data.MetricData;

import java.util.List;

/**
 * The type Femas metrics transformer.
 */
public interface FemasMetricsTransformer {
  /**
   * Gets name.
   *
   * @return the name
   */
  String getName();

  /**
   * Generate data data.
   *
   * @param metricData the metric data
   * @return the data
   */
  List<String> generateData(MetricData metricData) throws JsonProcessingException;

  /**
   * Clear.
   */
  void clear();
}
