/*
 * Tests the audio path. SoundMixer adds queued Sources into int frames shifted left by 16.
 * NodeList.createDevice returns an AudioOutput writing the WAV file named by the soundFile
 * property, or a SinkOutput when soundFile names a folder and a Platform is given. Sample-rate
 * limits and the sound thread's error handling are checked as well. Each test starts from mono at
 * 22050 with no sound thread, because these settings are static.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundTest {
	@TempDir
	File folder;

	@BeforeEach
	void monoWithoutASoundThread() {
		BufferPool.setSampleRate((byte) -46, 22050, false, 0);
		BufferUtil.soundThread = null;
	}

	@Test
	void mixerSumsItsSourcesIntoTheFramesUntilEachEnds() {
		SoundMixer mixer = new SoundMixer();
		// Trace: the first source gives 1, 2, 3 from frame 0. The second adds 20, 30, 40 (three
		// samples from index 1). The sums 21, 32, 43 are shifted left by 16, and the fourth frame
		// stays 0.
		mixer.enqueueSource(new Source(0, new byte[] { 1, 2, 3 }, 0, 3), 0, 3);
		mixer.enqueueSource(new Source(0, new byte[] { 10, 20, 30, 40, 50 }, 0, 5), 1, 3);
		int[] frames = new int[4];
		mixer.mix(frames, 0, 4);
		assertArrayEquals(new int[] { 21 << 16, 32 << 16, 43 << 16, 0 }, frames);
		mixer.mix(frames = new int[4], 0, 4);
		// Both sources were used up, so a second mix is silent.
		assertArrayEquals(new int[4], frames, "both sources have left the mixer");
	}

	@Test
	void pumpFillsTheDeviceToItsCapacity() {
		File wav = new File(folder, "out.wav");
		System.setProperty("soundFile", wav.getPath());
		AudioDevice device = NodeList.createDevice(null, (byte) -32, null, 1024, 0);
		assertInstanceOf(AudioOutput.class, device);
		// The device reports 2048 frames of capacity for the 1024 asked for.
		assertEquals(2048, device.capacity);
		device.mixer = new SoundMixer();
		((SoundMixer) device.mixer).enqueueSource(new Source(0, new byte[] { 64 }, 0, 1), 0, 1);
		device.pump(-1634);
		// The WAV header takes 44 bytes and each mono 16-bit frame 2, so one pump must write at
		// least a full capacity of frames.
		assertTrue(wav.length() - 44 >= 2 * 2048, "frames written: " + (wav.length() - 44) / 2);
		assertTrue(device.getStatus() > 1024);
	}

	@Test
	void noLineOpensSoTheHelpersSinkTakesOver() throws Exception {
		// soundFile names a folder, which cannot be opened as a file, so the helper's sink is
		// used.
		System.setProperty("soundFile", folder.getPath());
		AudioDevice device = NodeList.createDevice(new Platform(new File(folder, "cache")),
				(byte) -32, null, 1024, 0);
		assertInstanceOf(SinkOutput.class, device);
		device.pump(-1634);
		assertTrue(device.getStatus() > device.capacity / 2);
	}

	@Test
	void sampleRateOutOfRangeIsRejected() {
		assertThrows(WrappedException.class, () -> BufferPool.setSampleRate((byte) -46, 7999, true, 0));
		assertThrows(WrappedException.class, () -> BufferPool.setSampleRate((byte) -46, 48001, true, 0));
		// The rejected calls leave the earlier mono 22050 setting in place.
		assertEquals(22050, TexturedSpanB.sampleRate);
		assertFalse(BufferedFile.stereo);
	}

	@Test
	void anExceptionInASoundPassIsReportedAndEndsTheThread() {
		SoundThread thread = new SoundThread();
		// A device whose getStatus throws, so the thread's first pass fails.
		thread.slots[0] = new AudioDevice() {
			int getStatus() {
				throw new IllegalStateException("device gone");
			}
		};
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured to read the report and put back in finally, even if run throws.
		System.setOut(new PrintStream(printed));
		try {
			thread.run();
		} finally {
			System.setOut(out);
		}
		// The report names the AudioDevice.pump frame and the cause, and running ends false.
		assertTrue(printed.toString().contains(" AudioDevice.pump:"), printed.toString());
		assertTrue(printed.toString().contains(" | java.lang.IllegalStateException: device gone"), printed.toString());
		assertFalse(thread.running);
	}
}
