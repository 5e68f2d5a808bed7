// Stands in for the trace service's upload config, as the log SDK hands it over.
package com.usertrace.cdo.usertrace.domain.dto;

public class UserTraceConfigDto {
    private final long traceId;
    private final long beginTime;
    private final long endTime;
    private final int force;

    public UserTraceConfigDto(long traceId, long beginTime, long endTime, int force) {
        this.traceId = traceId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.force = force;
    }

    public long getTraceId() { return traceId; }
    public long getBeginTime() { return beginTime; }
    public long getEndTime() { return endTime; }
    public int getForce() { return force; }
}
