/*
 * A ListView that adds no behaviour. Its two-argument constructor lets a layout inflate it from
 * XML.
 */
package it.zab.bert.witransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * La lista dei file del gestore di invio (listViewInvio in file_manager_invio).
 */
public class Lista extends ListView {

	public Lista(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
