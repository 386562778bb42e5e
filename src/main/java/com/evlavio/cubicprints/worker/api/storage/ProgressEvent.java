/*
 * Progress report given to listeners: a description and a numeric progress.
 */
package com.evlavio.cubicprints.worker.api.storage;

public interface ProgressEvent {
    String getDescription();

    Double getProgress();
}
