/*
 * Extends the shared Log class with the servlet's log file locations under catalina.base and with
 * ways to read that file back. writeLog prints lines of the servlet log that contain both a user
 * name and an endpoint name. logWriter builds a writer that splits text into lines, parses each
 * line with LOG_PARSER, and passes through only lines whose user field is in a given collection.
 * copyLog streams the whole servlet log file through that writer.
 */
package com.lanvebex.cv.misc;

import com.lanvebex.federated_search.utils.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class Log extends com.lanvebex.federated_search.utils.Log
{
  public static final AtomicLong request_id = new AtomicLong();

  /**
   * Matches one log line: a timestamp with comma-separated milliseconds, four bracketed fields, an
   * upper-case level, a dash and the message. Group 3 is the second bracketed field, which
   * logWriter compares with the user list.
   */
  private static final Pattern LOG_PARSER = Pattern.compile("^([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2},[0-9]{3})\\W*\\[([^\\x5D]*)\\]\\[([^\\x5D]*)\\]\\[([^\\x5D]*)\\]\\[([^\\x5D]*)\\]\\W*([A-Z]*)\\W*-\\W*(.*)");

  public static final Logger logger = com.lanvebex.federated_search.utils.Log.logger;
  public static final Logger startup = com.lanvebex.federated_search.utils.Log.startup;
  private static final String cvservletlogPath = "${catalina.base}/logs/CVServlet.log";
  private static final String cvstartuplogPath = "${catalina.base}/logs/CVServlet_startup.log";
  public static final String cvservletlog = "CVServlet.log";
  public static final String cvservletstartuplog = "CVServlet_startup.log";
  
  public static Logger logger(Class<?> cls) {
    return getLogger(cls);
  }
  
  /**
   * Uses String.format, so placeholders are %s-style rather than SLF4J {}. The message is
   * formatted even when the level is disabled.
   */
  public static void startup(String format, Object... args) {
    startup.info(String.format(format, args));
  }

  public static void startupTrace(String format, Object... args) {
    startup.trace(String.format(format, args));
  }
  
  public static String getOutputDirectory() {
    return StringUtils.expandSystemProperties("${catalina.base}/logs");
  }
  public static String getOutputStartupFile() {
    return StringUtils.expandSystemProperties(cvstartuplogPath);
  }

  public static String getOutputFile() {
    return StringUtils.expandSystemProperties(cvservletlogPath);
  }

  /**
   * Prints only lines that contain both endpointName and userName as plain substrings. The file is
   * closed here, but out is only flushed, so the caller keeps ownership of it.
   */
  public static void writeLog(String userName, String endpointName, PrintStream out) throws IOException {
    try(final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getOutputFile()), StandardCharsets.UTF_8));) {
      String line;
      while((line = br.readLine()) != null) {
        if(!line.contains(endpointName)) {
          continue;
        } else if(!line.contains(userName)) {
          continue;
        }
        out.println(line);
      }
    }
    out.flush();
  }

  public static PrintWriter logWriter(OutputStream cleaned, final Collection<String> listUser) throws UnsupportedEncodingException {
    // The anonymous FilterWriter collects characters until a newline and then decides on the whole
    // line at once.
    PrintWriter logWriter = new PrintWriter(new FilterWriter(new OutputStreamWriter(cleaned, StandardCharsets.UTF_8)) {
      final StringBuilder buffer = new StringBuilder();
      // Carries the last decision forward. A line that does not match LOG_PARSER, such as a
      // stack-trace line, is kept or dropped like the last line that did match. Lines that come
      // before the first match are dropped.
      boolean recognized = false;
      final void flushBuffer() throws IOException {
        String current = buffer.toString();
        Matcher matcher = Log.LOG_PARSER.matcher(current);
        if(matcher.matches()) {
          final MatchResult result = matcher.toMatchResult();
          final String user = result.group(3);
          // A null listUser keeps every line that parses.
          recognized = listUser == null || listUser.contains(user);
        }
        if(recognized) {
          out.write(current);
          // The newline is never buffered, so each kept line gets exactly one "\n" written here.
          out.write("\n");
        }
        buffer.setLength(0);
      };
      @Override
      public void write(int c) throws IOException {
        if(c == '\n') {
          flushBuffer();
        } else {
          buffer.append((char)c);
        }
      }
      @Override
      public void write(char cbuf[], int off, int len) throws IOException {
        for(int i = 0; i < len; i++) {
            write(cbuf[off + i]);
        }
      }
      @Override
      public void write(String str, int off, int len) throws IOException {
        for(int i = 0; i < len; i++) {
            write(str.charAt(off + i));
        }
      }
      @Override
      public void flush() throws IOException {
        // A final line without a trailing newline is still decided on flush or close rather than
        // lost.
        if(buffer.length() > 0) flushBuffer();
        out.flush();
      }
      @Override
      public void close() throws IOException {
        if(buffer.length() > 0) flushBuffer();
        // Closing the returned writer also closes the wrapped output stream.
        out.close();
      }
    });
    return logWriter;
  }

  /**
   * Streams the servlet log through logWriter. The flush pushes out a last partial line. The
   * writer is left unclosed, so cleaned stays open for the caller, while the file reader is closed
   * by the try block.
   */
  public static void copyLog(OutputStream cleaned, final Collection<String> listUser) throws IOException {
    try(final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getOutputFile()), StandardCharsets.UTF_8));) {
      PrintWriter logWriter = logWriter(cleaned, listUser);
      IOUtils.copy(br, logWriter);
      logWriter.flush();
    }
  }
}
