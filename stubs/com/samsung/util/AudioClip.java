/*
 * Stand-in for the phone's own audio class, a device API that no registry serves. It makes no
 * sound: it only checks that the named clip is there and writes one line for each play.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
	private final String name;

	public AudioClip(int type, String filename) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(filename);
		if (in == null) {
			throw new IOException("Audio clip not found: " + filename);
		}
		in.close();
		name = filename;
	}

	public void play(int loop, int volume) {
		System.out.println("AudioClip " + name + " loop " + loop + " volume " + volume);
	}
}
