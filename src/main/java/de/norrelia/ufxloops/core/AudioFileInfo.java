/*
 * Holds what probing learned about one audio file and the trim settings later applied to it, plus
 * the integer status codes the loader sets and returns.
 */
package de.norrelia.ufxloops.core;

public final class AudioFileInfo {

    static final int SUCCESS = 0;
    static final int FILE_OPEN_FAILED = 1;
    static final int FILE_FORMAT_INVALID = 2;
    static final int FILE_TOO_LARGE = 3;
    static final int START_ABOVE_END = 4;
    static final int START_SEQ_SUCCESS = 5;
    static final int FILE_TYPE_INVALID = 6;
   
    public String fileName; 
    public int sampleRate;
    public int channels;
    public String format;
    public float duration; // in seconds
    /**
     * Starts as SUCCESS (0) until probing reports a failure.
     */
    public int status = 0;
    public double startTime;
    public int startOffset;
    public double endTime;
    public int endOffset;
    public int targetRate;
    public int loopMode;
    
    AudioFileInfo() {
    }
}
