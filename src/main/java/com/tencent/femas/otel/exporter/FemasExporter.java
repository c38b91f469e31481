package com.tencent.femas.otel.exporter;

import java.util.List;

/**
 * The exporter interface.
 */
public interface FemasExporter{

    /**
     * Gets name.
     *
     * @return the name
     */
    String getName();

    /**
     * Export.
     *
     * @param spanList the span list
     */
    void export(List<String> spanList);
}
