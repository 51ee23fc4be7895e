/*
 * Holds an encoded voice clip, its duration and its byte waveform.
 */
package app.gartevia.android.ui.chat

class VoiceRecording(val audio: ByteArray, val durationMs: Long, val waveform: ByteArray)
