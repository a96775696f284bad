/*
 * An empty class except for a nested enum, so callers compare against these two constants; no code
 * here raises either.
 */
package io.agora.rtc2.extensions;

/**
 * Audio capture of the screen-sharing extension; holds the ways starting a recording can fail.
 */
public class AudioCapture {

    public enum AudioRecordStartErrorCode {
        /** starting the recording threw an exception */
        AUDIO_RECORD_START_EXCEPTION,
        /** the recording state after the start is not "recording" */
        AUDIO_RECORD_START_STATE_MISMATCH,
    }
}
