/*
 * An immutable record of one server message with optional monitoring details. toString gives the
 * single-line form that the sync collector logs.
 */
package syncapi;

import com.ixlalix.operations.sync.thrift.MonitoringOperationsTO;

import app.model.LogLevel;

/**
 * A message the server sent during a sync.
 */
public class LogEntry {
    public final LogLevel level;
    public final String text;
    public final String monitoringObject;
    public final MonitoringOperationsTO monitoringOperation;
    public final Long monitoringTimestamp;
    public final String technicaldetails;

    public LogEntry(LogLevel level, String text, String monitoringObject, MonitoringOperationsTO monitoringOperation, Long monitoringTimestamp, String technicaldetails) {
        this.level = level;
        this.text = text;
        this.monitoringObject = monitoringObject;
        this.monitoringOperation = monitoringOperation;
        this.monitoringTimestamp = monitoringTimestamp;
        this.technicaldetails = technicaldetails;
    }

    @Override
    public String toString() {
        // The bracketed part appears only when monitoringObject is set, and inside it a missing
        // operation or timestamp prints as null. For example, level L, text t, no monitoring
        // object and details d print as "L t: d".
        return level + " " + text + (monitoringObject != null ? " [" + monitoringObject + " " + monitoringOperation + " " + monitoringTimestamp + "]" : "")
                + (technicaldetails != null ? ": " + technicaldetails : "");
    }
}
