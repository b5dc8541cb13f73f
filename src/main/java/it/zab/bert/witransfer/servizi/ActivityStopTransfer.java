package it.zab.bert.witransfer.servizi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import it.zab.bertolamidev.witransfer_free.R;

/**
 * Chiede se interrompere la ricezione o l'invio in corso.
 */
public class ActivityStopTransfer extends Activity {
    private Class<?> serviceClass = null;
    private int transferId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        transferId = intent.getIntExtra("id", -1);
        // id dispari: ricezione, id pari: invio
        int parity = transferId % 2;
        if (parity < 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (parity == 1) {
            serviceClass = ServizioRicezione.class;
            builder.setTitle(getString(R.string.interrompere_la_ricezione));
        } else if (parity == 0) {
            serviceClass = ServizioInvio.class;
            builder.setTitle(getString(R.string.interrompere_l_invio));
        }

        // op 2 asks the service to cancel the transfer.
        builder.setPositiveButton(getString(R.string.interrompi), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // invia richiesta di cancellazione
                Intent interruptionIntent = new Intent(ActivityStopTransfer.this, serviceClass);
                interruptionIntent.putExtra("id", transferId);
                interruptionIntent.putExtra("op", 2);
                startService(interruptionIntent);
                finish();
            }
        });
        // op 1 asks the service to go on with the transfer.
        final DialogInterface.OnClickListener goOn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // invia richiesta di proseguimento
                Intent resumeIntent = new Intent(ActivityStopTransfer.this, serviceClass);
                resumeIntent.putExtra("id", transferId);
                resumeIntent.putExtra("op", 1);
                startService(resumeIntent);
                finish();
            }
        };
        builder.setNegativeButton(getString(R.string.continua), goOn);
        // Back or a tap outside the question goes on with the transfer, as "continua" does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goOn.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        if (serviceClass == null) return;

        builder.setIcon(R.mipmap.ic_launcher);

        // op 0, the pause, reaches the service as soon as the question opens, before the user
        // answers. The buttons then send 2 or 1 for the same id.
        Intent pauseIntent = new Intent(this, serviceClass);
        pauseIntent.putExtra("id", transferId);
        pauseIntent.putExtra("op", 0);
        startService(pauseIntent);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
