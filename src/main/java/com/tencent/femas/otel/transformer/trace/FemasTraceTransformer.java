package com.tencent.femas.otel.transformer.trace;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.opentelemetry.sdk.trace.data.SpanData;

/**
 * The type Femas trace transformer.
 */
public interface FemasTraceTransformer {
  /**
   * Gets name.
   *
   * @return the name
   */
  String getName();

  /**
   * Generate data data.
   *
   * @param spanData the span data
   * @return the data
   */
  String generateData(SpanData spanData) throws JsonProcessingException;

  /**
   * Clear.
   */
  void clear();
}
