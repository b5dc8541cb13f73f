/*
 * Shows a non-cancelable progress dialog with a title, a bar and a percentage label. setMax sets
 * both the bar's range and the divisor for the percentage, so it must be called before
 * setProgress. The stop button opens a second, confirmation dialog: confirming calls the cancel
 * listener and then closes the progress dialog, while the negative button closes only the
 * confirmation. dismiss closes both dialogs, so a confirmation still open when the work ends does
 * not stay on screen.
 */
package it.zab.bert.witransfer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.zab.bertolamidev.witransfer_free.R;

public class ProgressDialog2 
{
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView percentView;
    private Button cancelButton;
    private View.OnClickListener cancelListener;
    private int maxProgress;
    /**
     * A new confirmation dialog is created on each stop click and kept here so dismiss can close
     * the latest one; it is null until the first click.
     */
    private AlertDialog confirmDialog;

    public ProgressDialog2(final Activity activity) 
    {     
    	final Context context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayoutSalvataggio = inflater.inflate(R.layout.dialogo_progress_incolla,
                (ViewGroup) activity.findViewById(R.id.id_layout_incolla));
        
        titleView = (TextView) mLayoutSalvataggio.findViewById(R.id.textViewTitoloIncolla);
        progressBar = (ProgressBar) mLayoutSalvataggio.findViewById(R.id.progressBarIncolla);
        percentView = (TextView) mLayoutSalvataggio.findViewById(R.id.textViewPercentualeIncolla);
        cancelButton = (Button) mLayoutSalvataggio.findViewById(R.id.buttonInterrompiIncolla);

        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(final View clickedView) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.confermare_l_interruzione));
				builder.setPositiveButton(context.getString(R.string.conferma), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
				        if (cancelListener != null) {
				        	// The listener receives the stop button's view and runs before the
				        	// progress dialog is dismissed.
				        	cancelListener.onClick(clickedView);
				        }
				        ProgressDialog2.this.dialog.dismiss();
					}
				});    	
				builder.setNegativeButton(context.getString(R.string.annulla), null);
				confirmDialog = builder.create();
				confirmDialog.show();
			}
		});
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(mLayoutSalvataggio);
        dialog = builder.create();
        dialog.setCancelable(false);
    }

    public ProgressDialog2 setProgress(long progress) 
    {
        progressBar.setProgress((int)progress);
        // Float division keeps the fraction: progress 250 with max 1000 gives 0.25 * 100 = 25,
        // shown as "25 %". The result is truncated toward zero, so 999 of 1000 shows 99.
        int percentuale = (int) (( (float)progress / maxProgress) * 100);
        
        percentView.setText(percentuale + " %");
        return this;
    }
    
    public ProgressDialog2 setOnCancelListener(View.OnClickListener listener) 
    {
        cancelListener = listener;
        return this;
    }

    public ProgressDialog2 setTitle(String title) 
    {
        titleView.setText(title);
        return this;
    }

    public void dismiss() 
    {
        dialog.dismiss();
        if ( confirmDialog != null )
        {
        	confirmDialog.dismiss();
        }
    }

    public ProgressDialog2 show() {
        dialog.show();
        return this;
    }

	public ProgressDialog2 setMax(long max) 
	{
		progressBar.setMax((int)max);
		// Both values are narrowed to int, so the bar and the percentage always use the same
		// maximum.
		this.maxProgress = (int) max;
		return this; 
	}
}
