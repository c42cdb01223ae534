/*
 * Process-wide holder for an ACRA ErrorReporter that appends tagged debug lines to crash reports
 * as numbered custom-data entries.
 */
package com.garlelor.andronewsapp.model;

import org.acra.ErrorReporter;

public class ACRACustomReport {

    private static              ACRACustomReport mInstance         = null;
    /**
     * Shared counter that produces the keys debug_1, debug_2 and so on, so entries never overwrite
     * each other.
     */
    private static int customReportLine = 1;
    private                     ErrorReporter   mErrorReporter     = null;

    public static ACRACustomReport getInstance() {
        if( mInstance == null ) {
            mInstance = new ACRACustomReport();
        }

        return mInstance;
    }

    public ErrorReporter getErrorReporter() {
        return mErrorReporter;
    }

    public void setErrorReporter( ErrorReporter errorReporter ){
        mErrorReporter = errorReporter;
    }

    public void addToReport(String tag, String content){
        String mCurrentLine = "debug_"+Integer.toString(customReportLine);

        // Without a reporter the line is dropped and the counter is not advanced, so the numbering
        // has no gaps.
        if( getErrorReporter() != null ){
            getErrorReporter().putCustomData(mCurrentLine, tag+"-->"+content);
            customReportLine++;
        }
    }


}
