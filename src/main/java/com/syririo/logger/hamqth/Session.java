/*
 * Holds a lookup session id and any login error, with an expiry time set 59 minutes after the
 * object is created.
 */
package com.syririo.logger.hamqth;

import com.syririo.logger.data.LogEntry;

import java.util.Calendar;

public class Session {
    public String sessionId = "";
    public String error = "";
    public String expiresAt;
    public  Session(String sessionId,String error){
        this.sessionId = sessionId;
        this.error = error;
        Calendar today = Calendar.getInstance();
        today.add(Calendar.MINUTE,59);
        expiresAt = LogEntry.ISO_DATE_TIME.format(today.getTime());
    }
}
