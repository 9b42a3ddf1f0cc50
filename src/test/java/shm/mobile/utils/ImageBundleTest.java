package shm.mobile.utils;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** getImage passes over the images before the one asked for, whatever a skip call moves. */
public class ImageBundleTest {
	@Test
	public void findsALaterImageInAStreamWhoseSkipMovesOneByteAtATime() throws Exception {
		// a 3-byte record, then an empty one (null)
		byte[] bundle = { 0, 3, 0x7f, 0x7f, 0x7f, 0, 0 };
		ByteArrayInputStream in = new ByteArrayInputStream(bundle) {
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
		assertNull(ImageBundle.getImage(in, 1, false));
	}
}
