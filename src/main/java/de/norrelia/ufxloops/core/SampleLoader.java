/*
 * Picks a decoder for an audio file by type or file-name suffix and probes its rate, channels and
 * duration into an AudioFileInfo. That info is then used in one of three ways: to decode PCM into
 * a Sample, to write a trimmed, down-sampled, channel-selected copy through a temp file, or to
 * derive four start-sequence fingerprints for a Recording. The reading and writing methods depend
 * on probeFile having filled the info. They read sampleRate, channels, duration and status from it
 * and only proceed when status is SUCCESS or FILE_TOO_LARGE. Each of them opens its own decoder,
 * and maxDuration and tempFileCounter are static state shared by all calls.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SampleLoader {
	
	/**
	 * Suffix for temp file names; writeTrimmedSample bumps it after each file it creates, so names
	 * run "~temp1", "~temp2" and so on.
	 */
	public static int tempFileCounter = 1;

    /**
     * Limit in seconds: probeFile flags longer files as FILE_TOO_LARGE, and writeTrimmedSample
     * refuses to write untrimmed files or trimmed spans beyond it.
     */
    public static int maxDuration = 30;
    
    /**
     * Directory where writeTrimmedSample creates its temp files.
     */
    public static final String samplesDirectory;

    static {
        // The application data directory is read before AppSession.getInstance() runs, so this part
        // of the path does not depend on that call.
        StringBuilder builder = new StringBuilder(SampleUtils.getAppDataDir().toString()).append("/");
        AppSession.getInstance();
        // Resolves to the application data directory followed by /uFXloops/internal/samples.
        samplesDirectory = builder.append("uFXloops/internal/samples").toString();
    }
    
    /**
     * Takes effect for later probeFile and writeTrimmedSample calls; infos probed earlier keep the
     * status they already have.
     */
    public static void setMaxDuration(int maxDurationInSeconds) {
        maxDuration = maxDurationInSeconds;
    }


    /**
     * Returns null when the file is missing, unreadable or a directory, or when neither type nor
     * suffix is recognised. Decoder constructors are not guarded here, and callers treat an
     * IllegalArgumentException from them as an invalid format.
     */
    private static SampleProcessor openDecoder(String fileName, String type) {
        File fp = new File(fileName);
        if (!fp.exists() || !fp.canRead() || fp.isDirectory()) {
            
            return null;
        }
        // A recognised type wins over the suffix, so a .wav file can be opened as mp3; an unknown
        // type such as "flac" falls through to the suffix checks.
        if (type != null) {
            if (type.equalsIgnoreCase("mp3")) {
                return new Mpg123Decoder(fileName);
            } else if (type.equalsIgnoreCase("wav")
                       || type.equalsIgnoreCase("aif")
                       || type.equalsIgnoreCase("aiff")) {
                return new WavFileReader(fileName);
            } else if (type.equalsIgnoreCase("ogg")) {
                return new VorbisDecoder(fileName);
            }
        }
        // Suffix tests are case sensitive and only match all-lower or all-upper forms, so "a.Mp3"
        // yields null; they also match without a dot, e.g. "demomp3".
        if (fileName.endsWith("mp3") || fileName.endsWith("mpa")
            || fileName.endsWith("mp4") || fileName.endsWith("MP3")
            || fileName.endsWith("MPA") || fileName.endsWith("MP4")) {
            return new Mpg123Decoder(fileName);
        } else if (fileName.endsWith("ogg") || fileName.endsWith("OGG")) {
            return new VorbisDecoder(fileName);
        } else if (fileName.endsWith("wav") || fileName.endsWith("aif")
                   || fileName.endsWith("wave") || fileName.endsWith("aiff")
                   || fileName.endsWith("WAV") || fileName.endsWith("AIF") 
                   || fileName.endsWith("WAVE") || fileName.endsWith("AIFF")) {
            return new WavFileReader(fileName);
        }
        return null;
    }

    /**
     * Builds an info from known properties without opening the file; status stays SUCCESS and the
     * trim fields stay zero.
     */
    public static AudioFileInfo createFileInfo(String filename, String type,
                                    float duration, int channels, int sampleRate) {
        AudioFileInfo info = new AudioFileInfo();
        info.fileName = filename;
        info.duration = duration;
        info.channels = channels;
        info.sampleRate = sampleRate;
        info.format = type;
        return info;
    }

    /**
     * Never returns null: failures are reported through status. After FILE_TYPE_INVALID,
     * sampleRate holds the decoder's error code instead of a rate.
     */
    public static AudioFileInfo probeFile(String filename) {
        AudioFileInfo info = new AudioFileInfo();
        info.fileName = filename;
        info.format = null;
        SampleProcessor sp = null;
        // The suffix decides which decoder is tried first; "raw2" files are treated as ogg, and
        // unknown suffixes default to wav.
        if (filename.endsWith("mp3") || filename.endsWith("mpa")
            || filename.endsWith("mp4") || filename.endsWith("MP3")
            || filename.endsWith("MPA") || filename.endsWith("MP4")) {
            info.format = "mp3";
        } else if (filename.endsWith("ogg") || filename.endsWith("OGG")
        		|| filename.endsWith("raw2")) {
            info.format = "ogg";
        } else if (filename.endsWith("wav") || filename.endsWith("wave")
                   || filename.endsWith("WAV") || filename.endsWith("WAVE")) {
            info.format = "wav";
        } else if (filename.endsWith("aif") || filename.endsWith("aiff")
                   || filename.endsWith("AIF") || filename.endsWith("AIFF")) {
            info.format = "aif";
        } else {
        	info.format = "wav";
        }
        boolean success;
        try {
            sp = openDecoder(filename, info.format);
            success = (sp != null);
            if (!success) {
                // The file is missing, unreadable or a directory, or its suffix is not recognised;
                // no other decoder is tried for this status.
                info.status = AudioFileInfo.FILE_OPEN_FAILED;
            }
        } catch (ErrorCodeException e) {
        	info.status = AudioFileInfo.FILE_TYPE_INVALID;
        	// Reports the decoder's error code through sampleRate.
        	info.sampleRate = e.getCode();
        	success = false;
        } catch (IllegalArgumentException e) {
        	// assume a bad format
            info.status = AudioFileInfo.FILE_FORMAT_INVALID;
            success = false;
        }
    	// Only FILE_FORMAT_INVALID leads to the fallbacks below; FILE_OPEN_FAILED and
    	// FILE_TYPE_INVALID return at once.
    	if (info.status != AudioFileInfo.SUCCESS) {
    		if (info.status != AudioFileInfo.FILE_FORMAT_INVALID) {
    			return info;
    		}
    		// Each fallback skips the decoder family already tried; wav and aif share
    		// WavFileReader, so neither is retried with it. Example: for "x.mp3", if the mp3
    		// decoder throws, ogg is tried next, and if VorbisDecoder accepts the file, format
    		// becomes "ogg".
    		boolean mp3 = "mp3".equals(info.format);
    		boolean ogg = "ogg".equals(info.format);
    		boolean wav = "wav".equals(info.format) || "aif".equals(info.format); 
    		
    		if (!mp3) {
	    		try {
	    			sp = openDecoder(filename, "mp3");
	    			// success is set as soon as openDecoder returns without throwing, which also
	    			// stops the later fallbacks from running.
	    			success = true;
	    			info.format = "mp3";
	    		} catch (IllegalArgumentException e) {
	    		}
    		}
    		if (!ogg && !success) {
    			try {
    				sp = openDecoder(filename, "ogg");
    				success = true;
    				info.format = "ogg";
    			} catch (IllegalArgumentException e) {
    			}
    		}
    		if (!wav && !success) {
    			try {
    				sp = openDecoder(filename, "wav");
    				success = true;
    				info.format = "wav";
    			} catch (IllegalArgumentException e) {
    			}
    		}
    		// No decoder accepted the file, so status stays FILE_FORMAT_INVALID.
    		if (!success) {
    			return info;
    		}
    	}
        int sampleRate = sp.getSampleRate();
        int channels = sp.getChannels();
        double duration = sp.getDuration();
        // The decoder is reset after reading its properties; a file longer than the limit is
        // imported in chunks.
        sp.reset();
        // Overwrites FILE_FORMAT_INVALID when a fallback decoder was accepted.
        info.status = AudioFileInfo.SUCCESS;
        // Example: with maxDuration 30, a 45.2 s file comes back FILE_TOO_LARGE but with all
        // properties filled, so the readers still accept it.
        if (duration > maxDuration) {
        	info.status = AudioFileInfo.FILE_TOO_LARGE;
        }
        info.sampleRate = sampleRate;
        info.duration = (float) duration;
        info.channels = channels;
        return info;
    }

    /**
     * Fingerprints the start of the audio. It skips a loud lead-in, then turns up to 256
     * rise-or-fall comparisons of consecutive values into four sequences of 64 bits each on the
     * recording. Returns 0 once all four are full, START_SEQ_SUCCESS if the audio ends first, or a
     * failure status.
     */
    public static int encodeStartSequences(AudioFileInfo info, Recording sb) {
        SampleProcessor sp;
        int sampleRate;
        int channels;
        int numSamples;
        try {
        	// Opens the file by the recording's type rather than by info.format.
        	sp = openDecoder(info.fileName, sb.getType());
            if (sp == null) {
                return AudioFileInfo.FILE_OPEN_FAILED;
            }
        } catch (IllegalArgumentException e) {
            return AudioFileInfo.FILE_FORMAT_INVALID;
        }
        sampleRate = info.sampleRate;
        channels = info.channels;
        double seconds = info.duration;
        // Example: 11025 Hz, 1.5 s, stereo gives 33075 values, rounded up to 33076 so the count
        // covers whole frames.
        numSamples = (int) (sampleRate * (seconds * channels));
        if (channels == 2) {
            if (numSamples % 2 != 0) {
                // make sure its even
                numSamples += 1;
            }
        }
        // Any other status, such as FILE_FORMAT_INVALID, is returned without decoding.
        if (info.status == AudioFileInfo.SUCCESS || info.status == AudioFileInfo.FILE_TOO_LARGE) {
            // Stored before any decoding, so the recording gets this estimate even if decoding
            // finds fewer values.
            sb.setNumSamples(numSamples);
            int toRead;
            int samplesLoaded;
            short[] samples;
            // This state is kept across the 1024-value chunks, so the lead-in and the bit count
            // carry on from one chunk into the next.
            short left = 0;
            short prevLeft = 0;
            short right = 0;
            short prevRight = 0;
            int leadLength = 0;
            short lastNonZero = 0;
            boolean leadInFound = false;
            // Bits written so far; stereo adds two per frame, so the count stays even and lands
            // exactly on 64, 128, 192 and 256.
            short count = 0;
            do {
                toRead = 1024;
                samples = new short[toRead];
                samplesLoaded = sp.processSamples(samples);
                int pos = 0;
                while (pos < samplesLoaded) {
                    // Stereo values arrive interleaved left then right, so pos steps by channels
                    // and samples[pos + 1] is the right value.
                    left = samples[pos];
                    // Only values louder than 1000 count toward the lead-in; quieter ones neither
                    // add to it nor reset it.
                    if (!leadInFound && Math.abs(left) > 1000) {
	                    // sum up the loud samples at the head until the lead-in threshold is reached
	                    if (left > 0) {
	                    	leadLength += left;
	                    } else {
	                    	leadLength -= left;
	                    }
	                }
                	
                    if (channels == 2) {
                        right = samples[pos + 1];
                        if (!leadInFound && Math.abs(right) > 1000) {
    	                    // sum up the loud samples at the head until the lead-in threshold is reached
    	                    if (right > 0) {
    	                    	leadLength += right;
    	                    } else {
    	                    	leadLength -= right;
    	                    }
    	                }
                    }
                    // Example: a stereo lead-in of constant 5000 adds 10000 per frame and passes
                    // 100000 on the 11th frame, which is then already encoded.
                    if (leadLength > 100000) {
                    	leadInFound = true;
                    }
                    // Skipped frames don't update prevLeft or prevRight, so the first encoded
                    // frame is compared against 0.
                    if (!leadInFound) {
                    	// skip everything before the lead-in
                    	pos += channels;
	                	continue;	
	                }
                    
                    // Counts quiet samples. The counter is only cleared after 64 of them, not on a
                    // loud sample, so quiet samples add up across the whole file.
                    if (Math.abs(left) < 10 && ++lastNonZero > 63) {
                    	// a long run of near-silent samples restarts the sequence count
                    	lastNonZero = 0;
                    	// The sequence values on the recording are not cleared here, so bits after
                    	// this reset shift into startSeq1 on top of the earlier ones.
                    	count = 0;
                    } else if (count < 64) {
                        // A rise gives bit 1, an equal or falling value gives 0; bits shift in
                        // from the right, so the first bit ends up highest.
                        if (left > prevLeft) {
                            sb.setStartSeq1((sb.getStartSeq1() << 1) + 1);
                        } else {
                            sb.setStartSeq1(sb.getStartSeq1() << 1);
                        }
                        count++;
                        if (channels == 2) {
                            if (right > prevRight) {
                                sb.setStartSeq1((sb.getStartSeq1() << 1) + 1);
                            } else {
                                sb.setStartSeq1(sb.getStartSeq1() << 1);
                            }
                            count++;
                        }
                    } else if (count < 128) {
                        if (left > prevLeft) {
                            sb.setStartSeq2((sb.getStartSeq2() << 1) + 1);
                        } else {
                            sb.setStartSeq2(sb.getStartSeq2() << 1);
                        }
                        count++;
                        if (channels == 2) {
                            if (right > prevRight) {
                                sb.setStartSeq2((sb.getStartSeq2() << 1) + 1);
                            } else {
                                sb.setStartSeq2(sb.getStartSeq2() << 1);
                            }
                            count++;
                        }

                    } else if (count < 192) {
                        if (left > prevLeft) {
                            sb.setStartSeq3((sb.getStartSeq3() << 1) + 1);
                        } else {
                            sb.setStartSeq3(sb.getStartSeq3() << 1);
                        }
                        count++;
                        if (channels == 2) {
                            if (right > prevRight) {
                                sb.setStartSeq3((sb.getStartSeq3() << 1) + 1);
                            } else {
                                sb.setStartSeq3(sb.getStartSeq3() << 1);
                            }
                            count++;
                        }
                    } else if (count < 256) {
                        if (left > prevLeft) {
                            sb.setStartSeq4((sb.getStartSeq4() << 1) + 1);
                        } else {
                            sb.setStartSeq4(sb.getStartSeq4() << 1);
                        }
                        count++;
                        if (channels == 2) {
                            if (right > prevRight) {
                                sb.setStartSeq4((sb.getStartSeq4() << 1) + 1);
                            } else {
                                sb.setStartSeq4(sb.getStartSeq4() << 1);
                            }
                            count++;
                        }
                    } else {
                    	// all four sequences are filled
                    	return 0;	
                    }
                    // Also runs after a quiet-run reset, so that frame becomes the baseline for
                    // the next comparison.
                    prevLeft = left;
                    if (channels == 2) {
                        prevRight = right;
                    }
                    pos += channels;
                }
            } while (samplesLoaded == toRead);
            sp.reset();
        } else {
            return info.status;
        }
        return AudioFileInfo.START_SEQ_SUCCESS;
    }


    /**
     * Decodes the file into one array sized from the probed duration and stores it, with the
     * channel count, on the sample. For mp3 the size comes instead from a full decoding pass.
     */
    public static int readIntoSample(AudioFileInfo info, Sample sample) {
        SampleProcessor sp;
        int sampleRate;
        int channels;
        int toRead;
        int samplesRead = 0;
        int numSamples;
        try {
            sp = openDecoder(info.fileName, info.format);
            if (sp == null) {
                return AudioFileInfo.FILE_OPEN_FAILED;
            }
        } catch (IllegalArgumentException e) {
            // assume a bad format
            return AudioFileInfo.FILE_FORMAT_INVALID;
        }
        sampleRate = info.sampleRate;
        channels = info.channels;
        double seconds = info.duration;
        numSamples = (int) (seconds * channels * sampleRate);
        if (channels == 2) {
            if (numSamples % 2 != 0) {
                //make sure its even
                numSamples += 1;
            }
        }
        if (sp instanceof Mpg123Decoder) {
			// count the samples by decoding the whole file
			toRead = 1000; // chunk size we want to read
            // Counts every value the decoder yields in 1000-value chunks, and a short chunk ends
            // the pass. Example: 2500 values arrive as 1000, 1000 and 500, giving 2500.
            numSamples = 0;
            short[] samples;
            do {
            	samples = new short[toRead];
                int samplesLoaded = sp.processSamples(samples);
                numSamples += samplesLoaded;
                if (samplesLoaded >= toRead) {
                	continue;
                }
            	break;
            } while(true);
            String s = "Determined numSamples via READ: " + numSamples;
            sp.reset();
            sp = openDecoder(info.fileName, info.format);
        }
        // Only SUCCESS and FILE_TOO_LARGE infos are read; the duration limit itself does not stop
        // loading here.
        if (info.status == AudioFileInfo.SUCCESS || info.status == AudioFileInfo.FILE_TOO_LARGE) {
            info.startOffset = 0;
            info.endOffset = 0;
        	// toRead counts bytes: each chunk holds toRead / 2 values, 1024 by default.
        	toRead = 2048;
        	short[] pcmData = new short[numSamples];
            int samplesLoaded;
            do {
                int remaining = numSamples;
            	if (remaining <= 0) {
            		break;
            	}
            	// remaining is the full array length, so this only shrinks the chunk when the
            	// whole array is smaller than 1024 values; e.g. 600 values are read as a single
            	// 600-value chunk.
            	if (remaining * 2 - toRead < 0) {
            		toRead = remaining * 2;
            	}
            	short[] tempSamples = new short[toRead / 2];
                samplesLoaded = sp.processSamples(tempSamples);
                // Stops once the array is full, copying only what fits. Example: 2500 values read
                // in 1024-value chunks take 1024, 1024, then 452 of the third chunk.
                if (samplesRead + samplesLoaded > pcmData.length) {
                	System.arraycopy(tempSamples, 0, pcmData, samplesRead, pcmData.length - samplesRead);
                	break;
                }
                System.arraycopy(tempSamples, 0, pcmData, samplesRead, samplesLoaded);
                samplesRead += samplesLoaded;
            } while (samplesLoaded == toRead / 2);
            sp.reset();
            sample.setNumChannels(channels);
            sample.setPcmData(pcmData);
            sample.setFilename("mmj");
        } else {
            return info.status;
        }
        return AudioFileInfo.SUCCESS;
    }
    
    /**
     * Works like readIntoSample but always constructs a VorbisDecoder directly, without
     * openDecoder's file checks. It ignores info.format, does no counting pass and leaves the
     * sample's filename unchanged.
     */
    public static int readVorbisIntoSample(AudioFileInfo info, Sample sample) {
    	int sampleRate;
        int channels;
        int toRead;
        int samplesRead = 0;
        int numSamples;
        String fileName = info.fileName;
        SampleProcessor sp;
        try {
            sp = new VorbisDecoder(fileName);
        } catch (IllegalArgumentException e) {
        	return AudioFileInfo.FILE_FORMAT_INVALID;
        }
        sampleRate = info.sampleRate;
        channels = info.channels;
        double seconds = info.duration;
        numSamples = (int) (seconds * channels * sampleRate);
        if (channels == 2) {
            if (numSamples % 2 != 0) {
                //make sure its even
                numSamples += 1;
            }
        }
        if (info.status == AudioFileInfo.SUCCESS || info.status == AudioFileInfo.FILE_TOO_LARGE) {
            info.startOffset = 0;
            info.endOffset = 0;
        	toRead = 2048;
        	short[] pcmData = new short[numSamples];
            int samplesLoaded;
            do {
                int remaining = numSamples;
            	if (remaining <= 0) {
            		break;
            	}
            	if (remaining * 2 - toRead < 0) {
            		toRead = remaining * 2;
            	}
            	short[] tempSamples = new short[toRead / 2];
                samplesLoaded = sp.processSamples(tempSamples);
                if (samplesRead + samplesLoaded > pcmData.length) {
                	System.arraycopy(tempSamples, 0, pcmData, samplesRead, pcmData.length - samplesRead);
                	break;
                }
                System.arraycopy(tempSamples, 0, pcmData, samplesRead, samplesLoaded);
                samplesRead += samplesLoaded;
            } while (samplesLoaded == toRead / 2);
            sp.reset();
            sample.setNumChannels(channels);
            sample.setPcmData(pcmData);
        } else {
            return info.status;
        }
        return AudioFileInfo.SUCCESS;
    }
    
    /**
     * Trims the audio to startFrac..endFrac in seconds, picks or mixes channels, drops frames down
     * to the target rate, and writes the result as big-endian 16-bit PCM to a temp file that is
     * then loaded into the sample. Returns SUCCESS, FILE_TOO_LARGE, START_ABOVE_END or an open or
     * probe failure, and only SUCCESS means the sample was reloaded.
     */
    public static int writeTrimmedSample(AudioFileInfo info, 
                           double startFrac, double endFrac,
                           Sample sample, int pan, 
                           int futureTargetSampleRate) throws IOException {

        int sampleRate;
        int channels;
        int targetSampleRate = futureTargetSampleRate; 
        int numSamplesOut;
        int result = AudioFileInfo.SUCCESS;
        // pan selects the channel handling: 0 keeps both channels, 1 keeps left, 2 keeps right,
        // and 3 mixes down to mono.
        int loopMode = pan;
        SampleProcessor sp;
        String fileName = info.fileName;
        // Rates are only lowered: asking for 48000 on a 44100 Hz file keeps 44100, so the drop
        // ratio below is never negative.
        if (info.sampleRate < targetSampleRate) {
        	targetSampleRate = info.sampleRate;
        }
        if (info.channels == 1) {
        	// mono input always uses loop mode 0
        	loopMode = 0;
        }
        // Recorded on info before the decoder opens, so these values are kept even when the method
        // returns a failure.
        info.startTime = startFrac; 
        info.endTime = endFrac;
        info.targetRate = targetSampleRate;
        info.loopMode = loopMode;
        try {
            sp = openDecoder(fileName, info.format);
            if (sp == null) {
                return AudioFileInfo.FILE_OPEN_FAILED;
            }
        } catch (IllegalArgumentException e) {
            // assume a bad format
            return AudioFileInfo.FILE_FORMAT_INVALID;
        }
        sampleRate = info.sampleRate;
        channels = info.channels;
        double duration = info.duration;
        int numSamplesIn = (int) (channels * duration * sampleRate);
        if (channels == 2) {
            if (numSamplesIn % 2 != 0) {
                //make sure its even
                numSamplesIn += 1;
            }
        }
        // As in readIntoSample, mp3 sizes come from a full counting pass followed by a freshly
        // opened decoder.
        if (sp instanceof Mpg123Decoder) {
			// count the samples by decoding the whole file
			int toRead = 1000; // chunk size we want to read
            numSamplesIn = 0;
            short[] samples;
            do {
            	samples = new short[toRead];
                int samplesLoaded = sp.processSamples(samples);
                numSamplesIn += samplesLoaded;
                if (samplesLoaded >= toRead) {
                	continue;
                }
            	break;
            } while(true);
            String s = "Determined numSamples via READ: " + numSamplesIn;
            sp.reset();
            sp = openDecoder(fileName, info.format);
        }

        
        if (info.status == AudioFileInfo.SUCCESS || info.status == AudioFileInfo.FILE_TOO_LARGE) {
            boolean doTrim;
            // Both values are seconds. If both are zero or negative, nothing is trimmed; an
            // endFrac of 0 or beyond the duration means the file's end.
            if (startFrac > 0 || endFrac > 0) {
                if (endFrac > duration) {
                    endFrac = duration;
                }
                if (endFrac == 0) {
                    endFrac = duration;
                }
                if (startFrac > duration) {
                    //start above end, throw away
                    return AudioFileInfo.START_ABOVE_END;
                }
                if (startFrac >= endFrac) {
                    //start above end, throw away
                    return AudioFileInfo.START_ABOVE_END;
                }
                // Example: start 0 with an end equal to the duration trims nothing.
                if (startFrac > 0 || endFrac != duration) {
                    doTrim = true;
                } else {
                    doTrim = false;
                }
            } else {
                doTrim = false;
            }
            int trimStartOffset = 0;
            int trimTailOffset = 0;
            if (doTrim) {
                if (startFrac > 0) {
                    // Seconds are turned into whole frames before being multiplied by channels, so
                    // offsets always fall on a frame boundary.
                    trimStartOffset = (int) (sampleRate * startFrac) * channels;
                }
            }
            if (doTrim) {
                if (trimStartOffset > 0 || endFrac != duration) {
                    trimTailOffset = (int) (sampleRate * endFrac) * channels;
                    trimTailOffset = (trimTailOffset > numSamplesIn ? numSamplesIn : trimTailOffset);
                    // Example: 44100 Hz stereo from 1.5 s to 3.0 s gives offsets 132300 and
                    // 264600, and 132300 values out.
                    numSamplesOut = (trimTailOffset - trimStartOffset);
                    // Rounded up to even for every channel count, mono included.
                    if (numSamplesOut % 2 != 0) {
                        numSamplesOut += 1;
                    }
                    if (numSamplesOut <= 0) {
                        return AudioFileInfo.START_ABOVE_END;
                    }
                } else {
                    trimTailOffset = 0;
                    numSamplesOut = numSamplesIn;
                }
            } else {
                trimTailOffset = 0;
                numSamplesOut = numSamplesIn;
            }
            info.startOffset = trimStartOffset;
            info.endOffset = trimTailOffset;
            // Picking or mixing one channel of stereo halves the output; continuing the example
            // with pan 1 and a 22050 Hz target gives 66150, then 33075.
            int outputChannels = (loopMode > 0 && channels == 2 ? 1 : channels);
            numSamplesOut /= (loopMode > 0 && channels == 2 ? 2 : 1);
            if (targetSampleRate != sampleRate) {
                // The float product is truncated, and only stereo output is rounded up to even.
                numSamplesOut = (int) (numSamplesOut * ((float) targetSampleRate / (float) sampleRate));
                if (outputChannels == 2) {
                    if (numSamplesOut % 2 != 0) {
                        numSamplesOut += 1;
                    }
                }
            }
            // Checked against the trimmed span, not the file duration: a 10 s cut from a 60 s file
            // is written when maxDuration is 30.
            if (doTrim && endFrac - startFrac > maxDuration) {
                result = AudioFileInfo.FILE_TOO_LARGE;
                sample.setNumChannels(channels);
            } else if (doTrim || !(info.duration > maxDuration)) {
                // Uses the shared tempFileCounter, so each call writes a new name.
                String filename = "~temp" + tempFileCounter;
                sample.setFilename(filename);
                File file = new File(samplesDirectory, filename);
                tempFileCounter++;
                OutputStream ostream = new FileOutputStream(file);
                int toWrite = 2048;
                int samplesRead;
                int totalWritten = 0;
                // Fraction of source frames to drop: 44100 to 22050 gives 0.5, so the accumulator
                // reaches 1.0 on every second frame and that frame is skipped.
                double ratio = 1.0 - (double) targetSampleRate / sampleRate;
                if (ratio < 0) {
                    ratio = 0;
                }
                double skipAccu = 0.0;
                // skip the values before the trim start
                int toSkip = trimStartOffset;
                // Discards the values before the trim start in chunks of up to 2048; a short read
                // means the decoder ran out.
                while (toSkip > 0) {
                    short[] skipped = new short[Math.min(toSkip, 2048)];
                    int skippedCount = sp.processSamples(skipped);
                    toSkip -= skippedCount;
                    if (skippedCount < skipped.length) {
                        break;
                    }
                }
                do {
                    int remaining = numSamplesOut - totalWritten;
                    if (remaining <= 0) {
                        break;
                    }
                    // toWrite is in bytes and equals twice the values read. When one stereo
                    // channel is picked or mixed, each output value uses two input values, so the
                    // last chunk is capped at remaining * 4 bytes.
                    if (loopMode > 0 && channels == 2) {
                        if (remaining * 4 - toWrite < 0) {
                            toWrite = remaining * 4;
                        }
                    }
                    else if (remaining * 2 - toWrite < 0) {
                        toWrite = remaining * 2;
                    }
                    short[] samples = new short[toWrite / 2];
                    samplesRead = sp.processSamples(samples);
                    int index = 0;
                    // Output never exceeds input, so toWrite bytes always hold the chunk.
                    byte[] bytes = new byte[toWrite];
                    short left = 0;
                    short right = 0;
                    // The frame is read before the rate check, so dropped frames still advance i.
                    for (int i = 0; i < samplesRead; i += channels) {
                        left = samples[i];
                        if (channels == 2) {
                            right = samples[i + 1];
                        }
                        if (targetSampleRate < sampleRate) {
                            skipAccu += ratio;
                            if (skipAccu >= 1.0) {
                                skipAccu = skipAccu - 1.0;
                                continue;
                            }
                        }
                        // loop mode 3 mixes both channels down to mono
                        if (loopMode == 3 && channels != 1) {
                            // The sum is computed as int, so it cannot overflow a short before
                            // halving; bytes go out high byte first.
                            short monodata = (short) ((left + right) / 2);
                            bytes[index] = (byte) (monodata >> 8);
                            bytes[index + 1] = (byte) (monodata & 0xFF);
                            index += 2;
                        } else {
                            // Left is kept for mono input and for modes 0 and 1, right for stereo
                            // modes 0 and 2, so stereo mode 0 writes left then right.
                            if (channels == 1 || loopMode == 0 || loopMode == 1) {
                                bytes[index] = (byte) ((left) >> 8);
                                bytes[index + 1] = (byte) (left & 0xFF);
                                index += 2;
                            }
                            if (channels == 2 && (loopMode == 0 || loopMode == 2)) {
                                bytes[index] = (byte) (right >> 8);
                                bytes[index + 1] = (byte) (right & 0xFF);
                                index += 2;
                            }
                        }
                    } // finished for loop
                    // Dropped frames leave the buffer part-filled, so only the first index bytes
                    // are written; totalWritten counts 16-bit values.
                    if (index == bytes.length) {
                        ostream.write(bytes);
                        totalWritten += bytes.length / 2;
                    } else {
                        byte[] bytes2 = new byte[index];
                        System.arraycopy(bytes, 0, bytes2, 0, bytes2.length);
                        ostream.write(bytes2);
                        totalWritten += bytes2.length / 2;
                    }
                } while (samplesRead == toWrite / 2);
                
                ostream.close();
                sp.reset();
                // Uses the output channel count, which is 1 when a stereo channel was picked or
                // mixed.
                sample.setNumChannels(outputChannels);
                sample.clearPcmCache();
                // The temp file keeps its name on the sample until loadPcmData has run, and is
                // deleted only afterwards.
                sample.loadPcmData();
                if (sample.getCachedOriginalPCMData() != null) {
                	sample.getCachedOriginalPCMData();
                }
                
                // clean up the temp file
                File delFile = new File(samplesDirectory, sample.getFilename());
                delFile.delete();
                sample.setFilename(null);
            } else {
                // An untrimmed file longer than maxDuration is not written; only the input channel
                // count is set on the sample.
                result = AudioFileInfo.FILE_TOO_LARGE;
                sample.setNumChannels(channels);
                String s = "file too large, numSamplesOut = " + numSamplesOut;
            }
        } else {
            // Probe failures are returned as they are.
            return info.status;
        }
        return result;
    }
}
