/*
 * Wraps a non-cancelable AlertDialog built from one inflated layout, holding a message, three
 * buttons and an optional checkbox. Each button closes the dialog and then calls the listener set
 * for it, if there is one. The setters return the same instance, so a caller can chain setMessage,
 * the listener setters and show. The checkbox's state is copied into a flag that getApplyToAll
 * reads afterwards.
 */
package it.zab.bert.witransfer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.zab.bertolamidev.witransfer_free.R;

public class PasteChoiceDialog 
{
    private AlertDialog dialog;
    private View.OnClickListener addListener;
	private TextView messageView;
	/**
	 * Mirrors the checkbox and is updated on every check change, so it keeps the last state even
	 * after the dialog is dismissed; it stays false until the user checks the box.
	 */
	private boolean applyToAll = false;
	private CheckBox applyAllCheckBox;
	private Button cancelButton;
	private Button replaceButton;
	private Button addButton;
	private View.OnClickListener replaceListener;
	private View.OnClickListener cancelListener;

    public PasteChoiceDialog(Activity activity) 
    {     
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout = inflater.inflate(R.layout.dialogo_scelta_incolla,
                (ViewGroup) activity.findViewById(R.id.LinearLayoutSceltaIncolla));
        
        messageView = (TextView) mLayout.findViewById(R.id.textViewMessaggioSceltaIncolla);
        
        applyAllCheckBox = (CheckBox) mLayout.findViewById(R.id.checkBoxIncollaApplicaTutto);
        applyAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyToAll = isChecked;
			}
		});
        
        // The checkbox is hidden by default, and only setApplyAllVisible(true) reveals it; a
        // caller that never shows it always reads applyToAll as false.
        applyAllCheckBox.setVisibility(View.GONE);
        
        addButton = (Button)mLayout.findViewById(R.id.buttonIncollaAggiungi);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				// The dialog is dismissed before the callback runs, so the callback finds it
				// already closed; with a null listener the button only closes the dialog. The
				// replace and cancel buttons follow the same order.
				dialog.dismiss();
				if ( addListener != null )
				{
					addListener.onClick(view);
				}
			}
		});
        
        replaceButton = (Button) mLayout.findViewById(R.id.buttonIncollaSostituisci);
        replaceButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				dialog.dismiss();
				if ( replaceListener != null )
				{
					replaceListener.onClick(view);
				}
			}
		});
        
        cancelButton = (Button) mLayout.findViewById(R.id.buttonIncollaAnnulla);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				dialog.dismiss();
				if ( cancelListener != null )
				{
					cancelListener.onClick(view);
				}
			}
		});
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mLayout);
        dialog = builder.create();
        // Back presses and outside taps do not close the dialog, so it ends only through one of
        // the three buttons.
        dialog.setCancelable(false);
    }
    
    public PasteChoiceDialog setOnAddListener(View.OnClickListener listener) 
    {
        addListener = listener;
        return this;
    }

    public PasteChoiceDialog setMessage(String messaggio) 
    {
        messageView.setText(messaggio);
        return this;
    }

    public PasteChoiceDialog setApplyAllVisible(boolean visible) 
    {
    	applyAllCheckBox.setVisibility(visible?View.VISIBLE:View.GONE);
        return this;
    }
    
    /**
     * Meaningful after a button click, since it returns whatever the checkbox listener last set.
     */
    public boolean getApplyToAll()
    {
    	return applyToAll;
    }

    public PasteChoiceDialog show() {
        dialog.show();
        return this;
    }

	public PasteChoiceDialog setOnReplaceListener(View.OnClickListener listener) 
	{
		replaceListener = listener;
		return this;
	}

	public PasteChoiceDialog setOnCancelListener(View.OnClickListener listener) 
	{
		this.cancelListener = listener;
		return this; 
	}
}
