/*
 * Reads bundled app assets into byte arrays, either whole or as a slice at an offset, through the
 * asset manager of the running MainActivity. Both methods need MainActivity.GetActivity to be set,
 * so they return null before onCreate runs or after onDestroy clears it. Failures are logged
 * through HLLog and reported as null instead of being thrown.
 */
package sg.com.obsavik.monsterraiders;

import java.io.IOException;
import java.io.InputStream;

import sg.com.obsavik.util.HLLog;

public class AssetsManager {

	public static byte[] LoadFile(String szFilename)
	{
		final MainActivity cMain = MainActivity.GetActivity();
		if (cMain == null) {
			HLLog.d("main activity is not initialised");
			return null;
		}
		InputStream cInput = null;
		byte[] rData = null;

		try {
			cInput = cMain.getAssets().open(szFilename);

			// The buffer size comes from available(). An asset that reports zero bytes leaves
			// rData null, so an empty asset and an error look the same to callers.
			int nSize = cInput.available();
			if (nSize > 0) {
				rData = new byte[nSize];
				cInput.read(rData);
				cInput.close();
			}
		} catch (IOException e) {
			HLLog.d("IOException:" + e.getMessage());
			rData = null;
		} finally {
			if (cInput != null) {
				try {
					cInput.close();
				} catch (IOException e) {
					HLLog.d("IOException2:" + e.getMessage());
					// A failed close returns null, discarding any bytes already read.
					return null;
				}
			}
		}

		return rData;
	}

	public static byte[] LoadFileSegment(String szFilename, int nOffset, int nSizeToRead)
	{
		final MainActivity cMain = MainActivity.GetActivity();
		if (cMain == null) {
			HLLog.d("main activity is not initialised");
			return null;
		}
		InputStream cInput = null;
		byte[] rData = null;

		try {
			cInput = cMain.getAssets().open(szFilename);

			int nSize = cInput.available();

			// The slice must fit inside the reported size. For a 100-byte asset, offset 90 with
			// length 10 passes, but length 11 is rejected and returns null.
			if(nSize >= nOffset + nSizeToRead){
				cInput.skip(nOffset);
				rData = new byte[nSizeToRead];
				cInput.read(rData);
				cInput.close();
			}else{
				HLLog.d("buffer overrun: " + nSize + ", " + nOffset + " + " + nSizeToRead + " = " + (nOffset + nSizeToRead));
				cInput.close();
				return null;
			}
		} catch (IOException e) {
			HLLog.d("IOException:" + e);
			rData = null;
		} finally {
			if (cInput != null) {
				try {
					cInput.close();
				} catch (IOException e) {
					HLLog.d("IOException2:" + e);
					return null;
				}
			}
		}

		return rData;
	}
}
