/*
 * Downloads a URL's contents into a byte array by starting a DownloadTask and polling it, sleeping
 * 50 ms after each check that is not ready. When asked, it logs progress messages at 0 and 100.
 * The class also holds a fixed BigInteger and a table of low-bit masks.
 */
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;

final class UrlDownloader {

	static String[] strings;
	static int downloadCount = 0;
	static BigInteger modulus = new BigInteger(
			"7162900525229798032761816791230527296329313291232324290237849263501208207972894053929065636522363163621000728841182238772712427862772219676577293600221789");
	static int[] bitMasks;

	static {
		// bitMasks[n] has the lowest n bits set
		bitMasks = new int[33];
		// Entry 0 stays 0 from the array default. Entry 32 is -1 because all 32 bits set is -1 in
		// two's complement.
		bitMasks[1] = 1;
		bitMasks[2] = 3;
		bitMasks[3] = 7;
		bitMasks[4] = 15;
		bitMasks[5] = 31;
		bitMasks[6] = 63;
		bitMasks[7] = 127;
		bitMasks[8] = 255;
		bitMasks[9] = 511;
		bitMasks[10] = 1023;
		bitMasks[11] = 2047;
		bitMasks[12] = 4095;
		bitMasks[13] = 8191;
		bitMasks[14] = 16383;
		bitMasks[15] = 32767;
		bitMasks[16] = 65535;
		bitMasks[17] = 131071;
		bitMasks[18] = 262143;
		bitMasks[19] = 524287;
		bitMasks[20] = 1048575;
		bitMasks[21] = 2097151;
		bitMasks[22] = 4194303;
		bitMasks[23] = 8388607;
		bitMasks[24] = 16777215;
		bitMasks[25] = 33554431;
		bitMasks[26] = 67108863;
		bitMasks[27] = 134217727;
		bitMasks[28] = 268435455;
		bitMasks[29] = 536870911;
		bitMasks[30] = 1073741823;
		bitMasks[31] = 2147483647;
		bitMasks[32] = -1;
	}

	static final byte[] downloadBytes(URL url, boolean showProgress, int check) throws IOException {
		int flag = client.controlFlag;
		try {
			downloadCount++;
			DownloadTask task = new DownloadTask(NetConfig.platform, url, 2000000);

			// The task is already created when a check other than 17110 makes the method return
			// null.
			if (check != 17110) {
				return null;
			}
			int waitFlag;
			if (showProgress) {
				SoundThread.logMessage("", false, 0);
				if (flag != 0) {
					waitFlag = 0;
				} else {
					waitFlag = 1;
				}
			} else {
				waitFlag = 1;
			}
			// poll until the download is ready, sleeping between checks
			while (true) {
				if (waitFlag != 0) {
					// When awaitReady returns false, the loop goes to the 50 ms sleep and then
					// tries again. A null fetch result becomes an IOException.
					if (!task.awaitReady(10000)) {
						waitFlag = 0;
						continue;
					}
					PacketBuffer result = task.fetch((byte) 60);
					if (result == null) {
						throw new IOException("Couldn't download file");
					}
					if (showProgress) {
						SoundThread.logMessage("", false, 100);
					}
					// The 100 progress message is logged only after a successful fetch.
					return result.toByteArray((byte) -127);
				}
				ThreadUtil.sleep(50L, 11);
				waitFlag = 1;
			}
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception,
							new StringBuffer("ha.A(").append(url != null ? "{...}" : "null").append(',')
									.append(showProgress).append(',').append(check).append(')').toString());
		}
	}
}
