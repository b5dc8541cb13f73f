/*
 * Shows the limit message with two buttons: one closes the screen, the other opens an app-store
 * listing through a market: URI.
 */
package it.zab.bert.witransfer.servizi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.zab.bertolamidev.witransfer_free.R;

public class ActivityMessaggioLimite extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaggio_limite);
        ((Button) findViewById(R.id.buttonCancelLimite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button) findViewById(R.id.buttonAcquistaOnline)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme needs an installed store app to handle it, or startActivity
                // throws ActivityNotFoundException.
                intent.setData(Uri.parse("market://details?id=com.example.witransfer_pro"));
                startActivity(intent);
            }
        });
    }
}
