/*
 * Streams mixed samples to a Java Sound SourceDataLine as 16-bit PCM, in mono or stereo as
 * BufferedFile.stereo says. attach builds the format and a 256-frame byte buffer, setLimit opens
 * and starts the line, execute converts and writes one block, getStatus reports queued frames and
 * release closes the line.
 */
import java.awt.Component;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays 16-bit signed little-endian PCM through a SourceDataLine. attach must run before setLimit and
 * execute, because they use format and buffer.
 */
final class AudioOutput extends AudioDevice {

	private SourceDataLine line;
	private AudioFormat format;
	private int bufferFrames;
	private byte buffer[];

	final void setLimit(int frames) throws LineUnavailableException {
		try {
			try {
				// The line's buffer size is given in bytes: frames times 2 for mono or times 4 for
				// stereo.
				line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
						sourceDataLineClass == null ? (sourceDataLineClass = findClass("javax.sound.sampled.SourceDataLine"))
								: sourceDataLineClass, format,
						frames << (BufferedFile.stereo ? 2 : 1)));
				line.open();
				line.start();
				bufferFrames = frames;
			} catch (LineUnavailableException ex) {
				// On failure the request is retried with DownloadTask.adjust's value until
				// ArrayUtil.checkValue gives 1; then line is cleared and the failure rethrown.
				if (1 != ArrayUtil.checkValue(frames, (byte) -124))
					setLimit(DownloadTask.adjust(frames, 16256));
				else {
					line = null;
					throw ex;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final int getStatus() {
		try {
			// available() counts free bytes and the shift turns them into frames, so 2048 mono
			// frames with 1000 bytes free leave 1548 frames queued.
			return bufferFrames
					- (line.available() >> (!BufferedFile.stereo ? 1 : 2));
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void release() {
		try {
			if (null != line) {
				line.close();
				line = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void execute() {
		int count = 256;
		if (BufferedFile.stereo)
			count <<= 1;
		for (int index = 0; index < count; index++) {
			int sample = samples[index];
			// Clamps to the signed 24-bit range: outside -8388608..8388607 the XOR with the sign
			// gives 0x7fffff when too high and -8388608 when too low.
			if ((sample + 8388608 & ~0xffffff) != 0)
				sample = 0x7fffff ^ sample >> 31;
			// Bits 8 to 23 go out low byte first, so each 24-bit sample becomes its top 16 bits in
			// little-endian order.
			buffer[index * 2] = (byte) (sample >> 8);
			buffer[index * 2 + 1] = (byte) (sample >> 16);
		}
		line.write(buffer, 0, count << 1);
	}

	final void attach(Component component) {
		try {
			Mixer.Info mixer[] = AudioSystem.getMixerInfo();
			if (null != mixer) {
				Mixer.Info infos[] = mixer;
				for (int i = 0; ~i > ~infos.length; i++) {
					Mixer.Info info = infos[i];
					if (info != null) {
						String s = info.getName();
						// the result of this mixer name check is not used
						if (null != s
								&& ~s.toLowerCase().indexOf("soundmax") <= -1) {
						}
					}
				}
			}
			format = new AudioFormat(TexturedSpanB.sampleRate, 16,
					!BufferedFile.stereo ? 1 : 2, true, false);
			buffer = new byte[256 << (BufferedFile.stereo ? 2 : 1)];
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	static Class findClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(classnotfoundexception);
		}
	}

	static Class sourceDataLineClass;

}
