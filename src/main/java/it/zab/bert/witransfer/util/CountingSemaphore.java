package it.zab.bert.witransfer.util;

/**
 * 
 * Semplice semaforo a conteggio.
 * 
 * acquire()
 *  - se permits è > 0 ne viene consumato uno e l'esecuzione continua
 *  - altrimenti il Thread resta in attesa fino a un release()
 * 
 * release()
 *  - se ci sono Thread in attesa ne sveglia uno
 *  - altrimenti i permits aumentano di 1
 * 
 */
public class CountingSemaphore {

	// Variabili di stato
	private volatile int permits;
	private volatile int waiting;

	/** object used to hold threads while waiting on the semaphore */
	private final Object lock;
	
	
	public CountingSemaphore (int permits) {
		this.permits = permits;
		waiting = 0;
		lock = new Object ();
	}
	
	/**
	 * 
	 * Consuma un permesso (se presenti).
	 * 
	 * Mette in uno stato bloccato altrimenti.
	 * 
	 */
	public void acquire () {
		synchronized(lock) {
			// se ci sono permessi lo consuma 
			if (permits > 0)
				permits--;
			else {
				// se non ce ne sono si mette in attesa
				try {
					// conteggia tale attesa
					waiting++;
					lock.wait();
					waiting--;
				} catch (InterruptedException e) {
					waiting--;
				}
			}
		}
	}

	/**
	 * 
	 * Rimette in disponibilità un permesso.
	 * 
	 * Oppure sveglia un Thread in attesa.
	 * 
	 */
	public void release () {
		synchronized(lock) {
			// c'è qualcuno in attesa
			if (waiting > 0) {
				// sveglia uno dei Thread in attesa
				lock.notify();
			} else
				permits++;
		}
	}

	
}
