/*
 * Writes the framing that StreamReceiver reads: little-endian ints and longs, strings as a 4-byte
 * byte count plus UTF-8 bytes, and files as an 8-byte length followed by the content in blocks of
 * up to 64 KiB. Every write is flushed at once. Scalars and strings always go straight to the raw
 * stream; only file content passes through output, which setProgressListener can turn into a
 * ProgressOutputStream. pause, resume and cancel are called from another thread while sendFile
 * loops.
 */
package it.zab.bert.witransfer.io;

import it.zab.bert.witransfer.util.CountingSemaphore;
import it.zab.bert.witransfer.servizi.ServiceNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Spedisce i byte di un intero o della stringa sullo stream di output
 * 
 * E' in grado anche di inviare un intero file
 * 
 */
public class StreamSender extends ByteEncoder {

	private OutputStream out;
	private volatile boolean running = true;
	private CountingSemaphore pauseSemaphore;
	private volatile boolean paused = false;
	/**
	 * Points at out until setProgressListener wraps it; the wrapper writes into the same out, so
	 * the length prefix and the content keep their order on the wire.
	 */
	private OutputStream output;
	
	public StreamSender (OutputStream out)
	{
		this.out = out;
		pauseSemaphore = new CountingSemaphore(0);
		output = this.out;
	}
	
	/**
	 * 
	 * Riprende l'invio
	 * 
	 * Sblocca il semaforo e azzera il flag 'paused'
	 * 
	 */
	public void resume () {
		paused = false;
		pauseSemaphore.release();
	}
	
	/**
	 * 
	 * Setta il listener per aggiornare l'avanzamento
	 * 
	 * @param notifier Il listener da notificare
	 * @param totalBytesExpected I byte totali da inviare
	 */
	public void setProgressListener (ServiceNotifier notifier, long totalBytesExpected) {
		// predisponiamo il wrapper del processo di invio
		// che verifica quanti byte sono stati trasferiti
		// e aggiorna l'avanzamento
		output = new ProgressOutputStream(out, notifier, totalBytesExpected);
	}
	
	/**
	 * 
	 * Spedisce la lunghezza e poi l'intero file in blocchi da 64k
	 * 
	 */
	public void sendFile (File source) throws IOException
	{
		// The length is taken from the file once, before any content, and bypasses the progress
		// wrapper; an empty file sends only this 8-byte zero.
		writeLong(source.length());

		byte[] buffer = new byte[65536];
		InputStream in = new FileInputStream(source);
		int l;
		// The block is read before running is tested. A cancel seen at the loop condition skips
		// the block just read, while a cancel that ends a pause still lets the block in hand be
		// written before the loop stops. A pause is honoured after a block is read and before it
		// is written.
		while ((l = in.read(buffer)) > 0 && running)
		{
			// attende sul semaforo finché è in pausa: un permesso lasciato da un resume() senza
			// attesa non basta a ripartire
			while (paused && running)
				pauseSemaphore.acquire();
			
			output.write(buffer, 0, l);
			// Each block is flushed at once, so the receiver sees it without waiting for later
			// blocks.
			output.flush();
		}
		
		// chiude lo stream se l'invio è stato fermato prima della fine normale
		if (!running)
			output.close();
		
		// chiude sempre lo stream di input
		in.close();
	}
	
	public void sendString (String text) throws IOException
	{
		// The prefix is the UTF-8 byte count, not the character count: "è" sends 2, matching what
		// readString consumes.
		byte[] buffer = text.getBytes("UTF-8");
		writeInt(buffer.length);
		out.write(buffer);
		out.flush();
	}
	
	
	/**
	 * 
	 * Mette in pausa l'operazione.
	 * 
	 * Lo fa con un semplice flag.
	 * 
	 * La ripresa va fatta successivamente con un resume ()
	 * 
	 */
	public void pause () {
		// Takes hold at the next block; a write already in progress finishes first.
		paused = true;
	}

	
	/**
	 * 
	 * Scrive 1 byte sullo stream di output
	 * 
	 * @param value Il byte da inviare
	 * @throws IOException di I/O
	 */
	public void writeByte (int value) throws IOException
	{
		out.write(value);
		out.flush();
	}
	
	/**
	 * 
	 * Spedisce un long (a 64 bit)
	 * 
	 */
	public void writeLong (long value) throws IOException
	{
		byte[] buffer = longToBytes(value);
		out.write(buffer);
		out.flush();
	}
	
	/**
	 * 
	 * Stoppa definitivamente l'operazione.
	 * 
	 * NON e' possibile riprenderla successivamente
	 * 
	 */
	public void cancel () {
		// The cleared flag is permanent: every later sendFile on this sender stops after its first
		// read and closes output.
		running = false;
		pauseSemaphore.release(); // nel caso sia bloccato in attesa del semaforo
	}
	
	
	
	
	public void writeInt (int value) throws IOException
	{
		byte[] buffer = intToBytes(value);
		out.write(buffer);
		out.flush();
	}
	
	
	
	
}
