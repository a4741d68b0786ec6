// Stand-in for the JTnef TNEF reader: reads a winmail.dat file through Apache POI's HMEF.
package com.mirrorworlds.lifestreams.mail.tnef;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hmef.HMEFMessage;

/**
 * Opens a TNEF (winmail.dat) file as a {@link TnefMessage}.
 */
public class JTnef {

	public static TnefMessage createTnefMessage(String filename) throws IOException {
		try (InputStream in = new FileInputStream(filename)) {
			return new TnefMessage(new HMEFMessage(in));
		}
	}
}
