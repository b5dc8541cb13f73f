/*
 * Keeps the Android Context handed to its constructor in a private field for the lifetime of the
 * holder.
 */
package it.zab.bert.witransfer.common;

import android.content.Context;

/**
 * 
 * Mantiene il Context dell'applicazione
 * 
 */
public class ContextHolder {

	private Context context;
	
	public ContextHolder(Context context) {
		this.context = context;
	}
	
}
