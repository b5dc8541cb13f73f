/*
 * Counting semaphore built on one monitor: acquire takes a permit or waits on lock until release
 * adds one, and release wakes a single waiter. StreamSender and StreamReceiver create it with 0
 * permits to park a paused transfer.
 */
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
 *  - i permits aumentano di 1
 *  - se ci sono Thread in attesa ne sveglia uno, che consuma quel permesso
 * 
 */
public class CountingSemaphore {

	// Variabili di stato
	private volatile int permits;
	/**
	 * Counts threads inside the wait loop; release calls notify only when this is above zero.
	 */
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
		// Every read and write of permits and waiting happens under lock, so the two counts stay
		// consistent between threads.
		synchronized(lock) {
			// se ci sono permessi lo consuma 
			if (permits > 0)
				permits--;
			else {
				// se non ce ne sono si mette in attesa finché un release() ne rende uno:
				// un risveglio senza permesso o un'interruzione non bastano, e l'interruzione
				// resta segnata sul Thread
				boolean interrupted = false;
				// conteggia tale attesa
				waiting++;
				// Rechecked after every wakeup: a thread entering acquire without waiting can take
				// the new permit first, and the woken thread then waits again.
				while (permits == 0)
					try {
						lock.wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				waiting--;
				// The loop exits only with permits above 0, so this decrement never drives it
				// negative.
				permits--;
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * 
	 * Rimette in disponibilità un permesso.
	 * 
	 * E sveglia un Thread in attesa, se c'è.
	 * 
	 */
	public void release () {
		synchronized(lock) {
			// il permesso è contato anche per chi è in attesa, così due release() prima che
			// questo si risvegli non ne perdono uno
			permits++;
			// c'è qualcuno in attesa
			if (waiting > 0) {
				// sveglia uno dei Thread in attesa, che consuma il permesso
				lock.notify();
			}
		}
	}

	
}
