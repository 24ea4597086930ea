/*
 * Plain settings object with an enabled flag and four integers, whose defaults are a thread count
 * of 2, a timeout of 10 seconds, a retry delay of 20 and a quality of 80 percent.
 */
package com.htc.mirrorlinkserver.tmserver;

public class QualityConfig {

    private boolean enabled = false;
    private int threadCount = 2;
    private int timeoutSeconds = 10;
    private int retryDelay = 20;
    private int qualityPercent = 80;

    public QualityConfig() {
    }

    /**
     * Copies all five fields, so the copy can change without touching other; other must be
     * non-null.
     */
    public QualityConfig(QualityConfig other) {
        enabled = other.enabled;
        threadCount = other.threadCount;
        timeoutSeconds = other.timeoutSeconds;
        retryDelay = other.retryDelay;
        qualityPercent = other.qualityPercent;
    }

    /**
     * The setters store any value without range checks, e.g. a negative count is kept as given.
     */
    public void setThreadCount(int v) {
        threadCount = v;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setTimeoutSeconds(int v) {
        timeoutSeconds = v;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setRetryDelay(int v) {
        retryDelay = v;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setQualityPercent(int v) {
        qualityPercent = v;
    }

    public int getQualityPercent() {
        return qualityPercent;
    }
}
