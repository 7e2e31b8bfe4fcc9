/*
 * Read-only view of call logs split into placed, received and missed lists, plus their total.
 */
package com.oblezo.android.ucdc.xsi.data;

import java.util.List;

public interface CallLogsInterface {
    
    public abstract List<CallLogsEntry> getPlaced();
    public abstract List<CallLogsEntry> getReceived();
    public abstract List<CallLogsEntry> getMissed();
    
    public int getNumberOfRecords();

}
