/*
 * Wraps an OutputStream and counts bytes as they are written. It reports a rounded-up whole
 * percentage of the expected total to ServiceNotifier.updateProgress(100, percent), and only when
 * that percentage grows. Closing it closes the wrapped stream.
 */
package it.zab.bert.witransfer.io;

import it.zab.bert.witransfer.servizi.ServiceNotifier;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

	private OutputStream out;
	private long bytesWritten;
	private ServiceNotifier notifier;
	
	private long bytesPerPercent = 0;
	private int percent = 0;
	private long lastPercent = 0;
	
	public ProgressOutputStream (OutputStream out, ServiceNotifier notifier, long totalBytes) {
		super();
		this.out = out;
		bytesWritten = 0;
		this.notifier = notifier;
		// With fewer than 100 expected bytes this is 0, which makes percentOf return 0 and
		// silences all reports.
		bytesPerPercent = (totalBytes / 100);
	}
	
	/**
	 * Ceiling of dimension / bytesPerPercent: a total of 2000 gives 20 bytes per percent, so 41
	 * written bytes report 2 + 1 = 3.
	 */
	private int percentOf (long dimension)
	{
		if ( bytesPerPercent > 0)
			return ((int)(dimension / bytesPerPercent)) + ( ((int)(dimension % bytesPerPercent) > 0) ? 1 : 0);
		else
			return 0;
	}
	
	private void report () {
		percent = percentOf(bytesWritten);
		if (percent > lastPercent)
		{
			notifier.updateProgress(100, percent);
			lastPercent = percent;
		}
	}
	
	@Override
	public void close() throws IOException {
		out.close();
		super.close();
	}

	@Override
	public void write(int oneByte) throws IOException {
		bytesWritten++;
		out.write(oneByte);
		report ();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		bytesWritten += buffer.length;
		out.write(buffer);
		report ();
	}
	
	@Override
	public void write(byte[] buffer, int off, int len) throws IOException {
		// Counts len rather than buffer.length, so only the slice actually passed on is added.
		bytesWritten += len;
		out.write(buffer, off, len);
		report ();
	}
	
}
