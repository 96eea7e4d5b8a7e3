/*
 * Writes a servlet response as UTF-8 plain-text TCL. execute sets the content type and encoding,
 * writes the header and opens the body, then runs the request runner. A failure sets status 500
 * and writes a TCL error block, using a wrapper chosen by exception type. The finally block closes
 * the body and writes a footer with elapsed time, on success and on failure alike.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.expand_utils.TCLHelper;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

/**
 * The TCLWriter class extends the ResponseWriter class and writes the response in TCL format.
 * When it exits, it makes sure that all TCL tags opened get closed.
 */
public class TCLWriter
    extends ResponseWriter {
    
    /**
     * Taken once in the constructor; start, end and the error blocks all write through its out
     * stream.
     */
    private final HttpOutputParam output;
    
    public TCLWriter(CVServletParam cvServletParam, RequestRunner requestRunner) {
        super(cvServletParam, requestRunner);
        output = this.cvServletParam.getOutputParam();
    }
    
    protected void start() {
        TCLHelper.writeHeader(output.out);
        TCLHelper.beginBody(output.out);
    }
    
    protected void end() {
        TCLHelper.endBody(output.out);
        TCLHelper.beginFooter(output.out);
        TCLHelper.writeElapsedTime(output.out, cvServletParam.getElapsedTimeMillis());
        TCLHelper.endFooter(output.out);
    }
    
    @Override
    public void execute() {
        // Checked only when assertions are enabled, so callers must pick this writer only for the
        // tcl format.
        assert FormatQuery.tcl.equals(cvServletParam.getOutputParam().format);
        output.setContentType("text/plain");
        output.setCharacterEncoding("UTF-8");
        try {
            start();
            requestRunner.run();
        } catch (FederatedSearchException e) {
            output.setStatus(500);
            Log.logger.debug("[{}][{}]", cvServletParam.id, className, e);
            TCLHelper.beginError(output.out);
            e.writeTCL(output.out);
            TCLHelper.endError(output.out);
        } catch (SearchClientException e) {
            output.setStatus(500);
            Log.logger.debug("[{}][{}]", cvServletParam.id, className, e);
            TCLHelper.beginError(output.out);
            new CloudviewException(e).writeTCL(output.out);
            TCLHelper.endError(output.out);
        } catch (Exception e) {
            output.setStatus(500);
            Log.logger.debug("[{}][{}]", cvServletParam.id, className, e);
            TCLHelper.beginError(output.out);
            new CVServletException(e).writeTCL(output.out);
            TCLHelper.endError(output.out);
        } finally {
            // Runs after the error block too, so the footer always follows the opened body.
            end();
        }
    }
}
