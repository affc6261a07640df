import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device, which this machine does not have: a javax.sound mixer provider
 * (registered in META-INF/services) whose mixer hands out SourceDataLines, so AudioOutput runs
 * unchanged. A line takes the bytes written and plays them off at its format's rate, so that
 * available() frees up as time passes; when the system property soundFile names a file, it writes
 * them there as WAV. Only the members that AudioOutput and AudioSystem call are answered.
 */
public final class SoundDevice extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Sound device stand-in", "stubs", "Plays into a WAV file", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class<?>[] { Mixer.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "isLineSupported":
						return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
					case "getMaxLines":
						return AudioSystem.NOT_SPECIFIED;
					case "getLine":
						return Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class<?>[] { SourceDataLine.class },
								new Output((DataLine.Info) args[0]));
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * One line: the format and buffer size that it was asked for, the time when what was written
	 * has played, and the WAV file.
	 */
	static final class Output implements InvocationHandler {
		private final AudioFormat format;
		private final int bufferBytes;
		private final double bytesPerSecond;
		private long due;
		private RandomAccessFile wav;

		Output(DataLine.Info info) {
			format = info.getFormats()[0];
			bufferBytes = info.getMaxBufferSize();
			bytesPerSecond = format.getFrameRate() * format.getFrameSize();
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			switch (method.getName()) {
			// Any format and buffer size given to open are ignored; those from getLine's
			// DataLine.Info apply.
			case "open":
				String name = System.getProperty("soundFile");
				try {
					if (name != null) {
						wav = new RandomAccessFile(name, "rw");
						wav.setLength(0);
						wav.write(header(0));
					}
				} catch (IOException e) {
					throw new LineUnavailableException(e.toString());
				}
				return null;
			case "start":
				return null;
			case "available":
				return (int) Math.max(0, bufferBytes - queued());
			// Never blocks, even past the buffer size, unlike a javax.sound line, which blocks
			// until the bytes fit.
			case "write":
				int length = (Integer) args[2];
				due = Math.max(due, System.nanoTime()) + (long) (length * 1e9 / bytesPerSecond);
				if (wav != null) {
					wav.seek(wav.length());
					wav.write((byte[]) args[0], (Integer) args[1], length);
					wav.seek(0);
					wav.write(header((int) wav.length() - 44));
				}
				return length;
			case "close":
				if (wav != null)
					wav.close();
				wav = null;
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}

		private long queued() {
			return (long) (Math.max(0, due - System.nanoTime()) * bytesPerSecond / 1e9);
		}

		private byte[] header(int dataLength) {
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(0x46464952).putInt(36 + dataLength).putInt(0x45564157).putInt(0x20746d66).putInt(16);
			header.putShort((short) 1).putShort((short) format.getChannels()).putInt((int) format.getSampleRate());
			header.putInt((int) bytesPerSecond).putShort((short) format.getFrameSize()).putShort((short) format.getSampleSizeInBits());
			header.putInt(0x61746164).putInt(dataLength);
			return header.array();
		}
	}
}
