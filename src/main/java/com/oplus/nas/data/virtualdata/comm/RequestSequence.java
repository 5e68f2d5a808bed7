package com.oplus.nas.data.virtualdata.comm;

/**
 * Process-wide counter of the slave's network-info requests; callers create the instance and step
 * the sequence under the class lock.
 */
public final class RequestSequence {
    public static RequestSequence sInstance;
    public int sequence;
}
