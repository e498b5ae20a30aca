package org.tellanor.map;

import java.io.IOException;
import java.io.InputStream;

import org.tellanor.util.Const;

/**
 * Passes reads through to the wrapped stream and reports progress to the parent map.
 */
public class StreamCounter extends InputStream implements Const{

  /** Inputstream to read from */
  private InputStream input;

  /** Number of bytes read since last step */
  private long received = 0;

  /** Total number of bytes read */
  private long receivedTot = 0;

  /** Number of bytes that cause current step */
  private long nextStep = 0;

  private int stepThreshold;

  /**
   * Complete size of the stream or 0 if unknown __or undefined__.
   */
  private long completeSize = 0;

  private String cur = "";

  private String curTxt = null;
  private Carte parent = null;
  public String url = null;


  /**
   * Constructs StreamCounter
   * @param input InputStream to read from
   * @param stepThreshold number of bytes
   * @param parent map that receives progress messages
   */
  StreamCounter(InputStream input, int stepThreshold, Carte parent) {
    // A null stream fails here rather than on the first read.
    if (input == null) {
      throw new NullPointerException();
    }
    this.input = input;
    this.stepThreshold = stepThreshold;
    this.parent = parent;
  }

  long getReceived(){
    return receivedTot;
  }

  /**
   * Resets the per-item count, but not the running total. The size text uses one decimal above 20
   * KB, so 1572864 gives "1.5 MB"; between 1 KB and 20 KB it uses whole KB; below that, bare
   * bytes.
   */
  void setCounter(long complete, String name){
    received = 0;
    nextStep = 0;
    completeSize = complete;
    cur = name;
    if (complete > 1048576){
      curTxt = (int)(complete * 10 / 1048576) / 10.f + " MB";
    }
    else
    if (complete > 20480){
      curTxt = (int)(complete * 10 / 1024) / 10.f + " KB";
    }
    else
    if (complete > 1024){
      curTxt = complete / 1024 + " KB";
    }
    else{
      curTxt = String.valueOf(complete);
    }
  }

  /**
   * Checks if current step is greater than threshold
   */
  void checkStep(int hasRead) {
    // End of stream (-1) and empty reads leave the counts unchanged.
    if (hasRead > 0) {
      received += hasRead;
      receivedTot += hasRead;

      if (parent != null) {
        if (completeSize > 0L){
          // Percentage of the current item, for example 524288 of 2097152 bytes gives 25. A
          // message goes out only when the value rises by at least one point over the previous
          // read.
          long rcv = received * 100 / completeSize;

          if (rcv - nextStep >= 1){
            String txt = rcv+"% of "+curTxt+cur;
            parent.broadcastMessage(StatusListener.SP_BYTES, txt);
          }
          nextStep = rcv;
        }
        else{
          // nextStep is set only when a message goes out, so this compares against the total at
          // the last message, not against the previous read's total.
          if (received - nextStep >= stepThreshold) {
            parent.broadcastMessage(StatusListener.SP_BYTES, ""+received+cur);
            nextStep = received;
          }
        }
      }
    }
  }

  public int read() throws IOException {
    int r = input.read();
    checkStep(r < 0 ? 0 : 1);
    return r;
  }

  public int read(byte[] b) throws IOException {
    int stepSize = input.read(b);
    checkStep(stepSize);
    return stepSize;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int stepSize = input.read(b, off, len);
    checkStep(stepSize);
    return stepSize;
  }

  public long skip(long n) throws IOException {
    long r = input.skip(n);
    // The skipped count is narrowed to int before it is counted.
    checkStep(new Long(r).intValue());
    return r;
  }

  public int available() throws IOException {
    return input.available();
  }

  public void close() throws IOException {
    input.close();
  }

  public void mark(int limit) {
    input.mark(limit);
  }

  public void reset() throws IOException {
    input.reset();
  }

  public boolean markSupported() {
    return input.markSupported();
  }
}
