/*
 * Reads the length-prefixed values and files that StreamSender writes: ints and longs as
 * little-endian bytes, strings as a 4-byte byte count then UTF-8 bytes, and files as an 8-byte
 * length then the raw content. Scalar and string reads always go straight to the source stream.
 * The file body goes through in, which setProgressListener can replace with a ProgressInputStream,
 * so only body bytes count toward progress. pause, resume and cancel are called from another
 * thread while receiveFile runs; they share volatile flags and a semaphore that starts with no
 * permits.
 */
package it.zab.bert.witransfer.io;

import it.zab.bert.witransfer.util.CountingSemaphore;
import it.zab.bert.witransfer.servizi.ServiceNotifier;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * 
 * Dato che i metodi read () e write () di InputStream e OutputStream
 * bloccano il processo fino a che non esaudiscono la richiesta di I/O
 * 
 * Rimaniamo in attesa che il gruppo necessario di byte sia disponibile e li
 * converte nel dato finale necessario.
 * 
 * E' in grado anche di ricevere/salvare l'intero contenuto di un file
 * 
 */
public class StreamReceiver extends ByteEncoder {

	private InputStream source;
	/**
	 * Cleared only by cancel() or by a failed read in receiveFile, and never set back. After that,
	 * every later receiveFile loop ends at once and later readString calls stop short on this
	 * receiver.
	 */
	private volatile boolean running = true;
	/**
	 * Created with 0 permits, so acquire() in the pause loop blocks until resume() or cancel()
	 * releases one.
	 */
	private CountingSemaphore pauseSemaphore;
	private volatile boolean paused = false;
	/**
	 * Starts as the raw source; only receiveFile reads through it, so a progress wrapper sees file
	 * content but never the length prefixes.
	 */
	private InputStream in;
	
	public StreamReceiver (InputStream source)
	{
		this.source = source;
		pauseSemaphore = new CountingSemaphore(0);
		in = this.source;
	}
	
	/**
	 * 
	 * Riprende la ricezione
	 * 
	 * Sblocca il semaforo e azzera il flag 'paused'
	 * 
	 */
	public void resume () {
		// paused is cleared before the release, so the woken loop re-checks, sees false and
		// leaves.
		paused = false;
		pauseSemaphore.release();
	}

	/**
	 * Affects only receiveFile calls that start afterwards; the wrapper reads from the same
	 * source, and calling this again replaces the old wrapper with a fresh count from zero.
	 */
	public void setProgressListener (ServiceNotifier notifier, long totalBytesExpected) {
		in = new ProgressInputStream(source, notifier, totalBytesExpected);
	}

	/**
	 * 
	 * Riceve un file: legge prima la lunghezza (8 byte) e poi il contenuto,
	 * salvandolo in dest.
	 * 
	 * Se la ricezione viene annullata il file ricevuto viene cancellato.
	 * 
	 */
	public void receiveFile (File dest) throws IOException
	{
		// dest is created or truncated before the length arrives, so an invalid length throws with
		// an empty dest already on disk.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		
		// lettura lunghezza
		long totalSize = readLong();
		if (totalSize < 0)
		{
			out.close();
			throw new IOException("Invalid file length: " + totalSize);
		}
		
		// r counts bytes already written; the loop ends when r reaches totalSize or when running
		// turns false. If it ended through cancel(), the code after the loop closes in, which
		// through a ProgressInputStream also closes the source, and deletes dest before closing
		// out.
		long r = 0;
		
		// A read never asks for more than the bytes still owed, so the next value on the stream is
		// not consumed. For 100000 bytes, the first read asks for 65536; if it gets them all,
		// wanted drops to 34464. A length of 0 makes the buffer empty and skips the loop, leaving
		// an empty file.
		int wanted =  65536;
		if (totalSize < wanted)
			wanted = (int)totalSize;
		
		// The pause loop is re-entered before every block, so a pause takes effect between blocks,
		// never in the middle of a read.
		byte[] buffer = new byte[wanted];
		// Evitiamo di essere in loop se serve interrompere la lettura 
		while (r < totalSize && running)
		{
			// attende sul semaforo finché è in pausa: un permesso lasciato da un resume() senza
			// attesa non basta a ripartire
			while (paused && running)
				pauseSemaphore.acquire();
				
			// legge dalla rete quello che serve
			int l = in.read (buffer, 0, wanted);

			// Se non si è riusciti a leggere ciò che serviva si assume
			// che la connessione sia stata persa: il file resta così com'è
			if (l <= 0)
			{
				// cmq segnaliamo che devono bloccarsi le letture
				running = false;
				
				// chiudo lo stream
				out.close();
				
				// solleva un'eccezione per fare uscire dalla lettura nell'iterazione
				throw new SocketException ();
			}
			
			// scrive su disco
			out.write(buffer, 0, l);
			
			// Aggiorna i conteggi
			r += l;
			
			// aggiorna quanto leggere al prossimo giro
			wanted = ((totalSize - r) < wanted) ? (int)(totalSize - r) : wanted;
		}
	
		
		// se la ricezione è stata interrotta anzitempo cancella il file
		if (!running)
		{
			// chiude anche lo stream di input
			in.close();
			
			// cancella la destinazione
			dest.delete();
				
		}
		
		// Chiude il file di output
		out.close();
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
		// Only sets the flag; a receiveFile already blocked in read stays blocked there, and the
		// pause takes hold at the next block.
		paused = true;
	}
	
	/**
	 * 
	 * Stoppa definitivamente l'operazione.
	 * 
	 * NON e' possibile riprenderla successivamente
	 * 
	 */
	public void cancel () {
		// running is set first, so the released thread leaves when it re-checks its loop condition
		// instead of waiting again; a read already blocked on the network is not interrupted by
		// this.
		running = false;
		pauseSemaphore.release(); // nel caso sia bloccato in attesa del semaforo
	}
	
	/**
	 * 
	 * Legge un byte
	 * 
	 * @return L'intero corrispondente al byte letto
	 * @throws IOException Errore di I/O
	 * 
	 */
	public int readByte () throws IOException {
		// Bypasses the progress wrapper; it returns -1 at end of stream, as InputStream.read does.
		return source.read();
	}
	
	/**
	 * 
	 * Rimane in attesa di 4 byte e li converte in un intero (little endian).
	 * 
	 * @return Il valore a 32 bit relativo ai 4 byte ricevuti 
	 * 
	 * @throws IOException Di I/O
	 */
	public int readInt () throws IOException
	{
		
		// Four single-byte reads from the source; each int result is narrowed to a byte.
		byte[] b = new byte[4]; 
		b[0] = (byte)source.read();
		b[1] = (byte)source.read();
		b[2] = (byte)source.read();
		b[3] = (byte)source.read();

		int value = 0;
		for (int i = 0; i < b.length; i++) {
			// The three lower bytes are made unsigned by adding 256, while the top byte keeps its
			// sign so the shift by 24 rebuilds negative values: {0xFF, 0xFF, 0xFF, 0xFF} gives 255
			// + 65280 + 16711680 - 16777216 = -1.
			int n = (b[i] < 0 && i < (b.length - 1)) ? (b[i] + 256) : b[i];
			value += n << (8 * i);
		}
		return value;
	}
	
	
	/**
	 * 
	 * Legge 8 byte e li converte in un long (little endian)
	 * 
	 */
	public long readLong() throws IOException
	{
		long value = 0;
		
		byte[] b = new byte[8]; 
		b[0] = (byte)source.read();
		b[1] = (byte)source.read();
		b[2] = (byte)source.read();
		b[3] = (byte)source.read();
		b[4] = (byte)source.read();
		b[5] = (byte)source.read();
		b[6] = (byte)source.read();
		b[7] = (byte)source.read();

		// Masking with 0xFF makes every byte unsigned, and the shift by 56 puts byte 7 in the sign
		// position: {0x00, 0x01, 0, 0, 0, 0, 0, 0} gives 256, and a top byte of 0x80 gives a
		// negative long.
		for (int i = 0; i < b.length; i++)
			value += ((long)b[i] & 0x00000000000000FFL) << (8 * i);

	    return value;
	}
	
	/**
	 * 
	 * Inizia leggendo la lunghezza della stringa (primi 4 byte)
	 * 
	 * 
	 * @return La stringa ricevuta
	 */
	public String readString () throws IOException
	{
		// The length is a byte count, not a character count; a length of 0 yields an empty string.
		int length = readInt();
		if (length < 0)
			throw new IOException("Invalid string length: " + length);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
		// If cancel() has been called, the loop stops early and decodes what it has gathered,
		// which can be fewer than length bytes.
		for (int i = 0; i < length && running; i++)
		{
			int b = source.read();
			if (b < 0)
				throw new EOFException();
			buffer.write(b);
		}
		// Decoding the whole byte array at once keeps multi-byte UTF-8 characters intact.
		return new String (buffer.toByteArray(), "UTF-8");
	}
	
}
