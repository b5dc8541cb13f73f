package it.zab.bert.witransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * La lista dei file del gestore di invio (listViewInvio in file_manager_invio).
 */
public class Lista extends ListView {

	public Lista(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Lista(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Lista(Context context) {
		super(context);
	}

}
