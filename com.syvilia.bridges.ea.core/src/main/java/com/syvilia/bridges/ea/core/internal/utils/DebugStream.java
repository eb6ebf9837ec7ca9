package com.syvilia.bridges.ea.core.internal.utils;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A print stream for debug mode that starts each printed line with the time and the calling class,
 * method and line, e.g. "10:15:02.123 [EAConnection.reconnect:185] message".
 */
public final class DebugStream extends PrintStream {

	private static boolean active = false;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private boolean lineStart = true;

	/**
	 * Replaces System.out and System.err by debug streams; later calls do nothing.
	 */
	public static synchronized void activate() {
		if (active) {
			return;
		}
		active = true;
		System.setOut(new DebugStream(System.out));
		System.setErr(new DebugStream(System.err));
	}

	private DebugStream(PrintStream target) {
		super(target, true);
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		int start = off;
		for (int i = off; i < off + len; i++) {
			if (lineStart) {
				writePrefix();
				lineStart = false;
			}
			if (buf[i] == '\n') {
				super.write(buf, start, i + 1 - start);
				start = i + 1;
				lineStart = true;
			}
		}
		if (start < off + len) {
			super.write(buf, start, off + len - start);
		}
	}

	@Override
	public synchronized void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	private void writePrefix() {
		final byte[] prefix = (timeFormat.format(new Date()) + " [" + getCaller() + "] ").getBytes();
		super.write(prefix, 0, prefix.length);
	}

	/**
	 * The first frame outside this class and the java.* / sun.* print machinery.
	 */
	private static String getCaller() {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			final String className = element.getClassName();
			if (className.equals(DebugStream.class.getName()) || className.startsWith("java.")
					|| className.startsWith("sun.") || className.startsWith("jdk.")) {
				continue;
			}
			final String simpleName = className.substring(className.lastIndexOf('.') + 1);
			return simpleName + "." + element.getMethodName() + ":" + element.getLineNumber();
		}
		return "?";
	}
}
