/*
 * Wraps an InputStream and counts the bytes that pass through each read. It turns the count into a
 * whole percentage of the expected total and calls ServiceNotifier.updateProgress(100, percent)
 * only when that percentage rises. Closing it closes the wrapped stream.
 */
package it.zab.bert.witransfer.io;

import it.zab.bert.witransfer.servizi.ServiceNotifier;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {

	private InputStream in;
	private long bytesRead;
	private ServiceNotifier notifier;
	private long bytesPerPercent = 0;
	private int percent = 0;
	private long lastPercent = 0;
	
	public ProgressInputStream (InputStream source, ServiceNotifier notifier, long totalBytesToRead) {
		super();
		in = source;
		bytesRead = 0;
		this.notifier = notifier;
		// Integer division: a total under 100 bytes gives 0 here, and percentOf then always
		// returns 0, so no progress is ever reported.
		bytesPerPercent = (totalBytesToRead / 100);
	}
	
	/**
	 * Rounds up to the next whole percent: with a total of 1000, bytesPerPercent is 10, and 15
	 * bytes read give 1 + 1 = 2. Reading past the expected total gives values above 100.
	 */
	private int percentOf (long dimension)
	{
		if ( bytesPerPercent > 0)
			return ((int)(dimension / bytesPerPercent)) + ( ((int)(dimension % bytesPerPercent) > 0) ? 1 : 0);
		else
			return 0;
	}
	
	private void report () {
		percent = percentOf(bytesRead);
		// lastPercent keeps the highest value sent, so repeated reads inside the same percent make
		// no call.
		if (percent > lastPercent)
		{
			notifier.updateProgress(100, percent);
			lastPercent = percent;
		}
	}
	
	@Override
	public void close() throws IOException {
		in.close();
		super.close();
	}

	@Override
	public int read () throws IOException {
		int b = in.read();
		// conta un byte letto (non il suo valore)
		if (b >= 0)
			bytesRead++;
		report ();
		return b;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int b = in.read(buffer);
		bytesRead += b;
		report ();
		return b;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int b = in.read(buffer, offset, length);
		bytesRead += b;
		report ();
		return b;
	}
	
	
}
