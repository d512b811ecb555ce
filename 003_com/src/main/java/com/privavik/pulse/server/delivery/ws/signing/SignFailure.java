/*
 * Records a signing failure for one agent and decides when that work may be retried. The caller
 * sets the failure time after construction through setFailureAt. shouldRetry then compares that
 * time with the clock and allows a retry only after more than an hour has passed. Equality and
 * hashing use the agent id alone, so two failures from the same agent for different work are
 * equal.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Keeps information about signing failure - to determine whether signing job
 * should be retried or not (should give some delay between retries)
 * <p/>
 */
public class SignFailure {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long TIMEOUT = 60 * 60 * 1000; // 1 hour
    /**
     * Stays 0 until setFailureAt is called, which makes shouldRetry return true at once.
     */
    private long failureAt;
    private final String agentId;
    private ISigningWork work;

    public SignFailure(String agentId, ISigningWork work) {
        this.agentId = agentId;
        this.work = work;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public long getFailureAt() {
        return this.failureAt;
    }

    public void setFailureAt(long failureAt) {
        this.failureAt = failureAt;
    }

    public ISigningWork getWork() {
        return this.work;
    }

    public boolean shouldRetry() {
        boolean result = false;
        long now = System.currentTimeMillis();
        long timeFromFailure = now - this.failureAt;
        // The comparison is strictly greater: a failure recorded at time t is not retried at t +
        // 3,600,000 but is retried at t + 3,600,001.
        if (timeFromFailure > TIMEOUT) {
            // allow retry
            DeliveryLog.io().log(
                    Level.INFO,
                    MessageFormat.format(
                            "Retriying work {0}, source file{1}, failure: {2}",
                            this.work.getId(), this.work.getSourceFile()
                                    .getName(), this));
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        // MessageFormat formats the long with locale grouping, so 1234567 prints as 1,234,567 in
        // an English locale.
        return MessageFormat.format(
                "Signing error, error at: {0}, agent id: {1}", this.failureAt,
                this.agentId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.agentId == null) ? 0 : this.agentId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SignFailure other = (SignFailure) obj;
        if (this.agentId == null) {
            if (other.agentId != null)
                return false;
        } else if (!this.agentId.equals(other.agentId))
            return false;
        return true;
    }

}
