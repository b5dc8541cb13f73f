/*
 * Lets the user pick a recipient on the local network and hands the chosen files to a sending
 * service. onCreate takes the file list either from intent extras or, for a share intent, by
 * resolving the shared URIs to file paths, and in that case also checks on a worker thread that
 * the device has a network address. onResume shows a search progress dialog, calls showEula once,
 * then starts and binds ServizioBroadcast, whose connection passes it the recipient list view and
 * that dialog. onPause dismisses the dialog, sends the service another request and unbinds.
 * Tapping a recipient starts ServizioInvio with the files and the recipient's address and closes
 * the screen.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import it.zab.bert.witransfer.network.WifiAddressFinder;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
import it.zab.bert.witransfer.servizi.ServizioInvio;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityElencoDestinatari extends Activity {
    /**
     * Replaced with a new instance on every resume; onPause unbinds whichever instance is current.
     */
    private BroadcastServiceConnection connection;
    /**
     * Paths of the files to send, passed to ServizioInvio under "da_inviare".
     */
    private ArrayList<String> toSend;
    /**
     * Parent directory of each entry of toSend; every share branch below adds to both lists
     * together, so index i refers to the same file in each.
     */
    private ArrayList<String> currentPaths;
    /**
     * Read by the progress dialog's cancel listener; when false, cancelling the dialog leaves the
     * activity open.
     */
    private boolean finishOnCancel = true;
    private ProgressDialog progressDialog;
    /**
     * Its accepted callback shows the progress dialog again; showEula is called on it only the
     * first time onResume runs.
     */
    private EulaDialog deferredRunner = new EulaDialog();
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the network-check
     * thread run on the UI thread.
     */
    private Handler handler;
    /**
     * Controls whether onResume shows the dialog and binds the service; it is cleared only when a
     * plain-text share with no stream just displays its text.
     */
    private boolean sharePending = true;
    private WifiAddressFinder networkChecker;
    private ListView recipientList;
    private ServizioBroadcast broadcastService;
    /**
     * Set after binding in onResume and tested in onPause before unbinding.
     */
    private boolean bound = false;
    /**
     * Keeps showEula to a single call per activity instance, however many times the activity
     * resumes.
     */
    private boolean initialized = false;

    /**
     * Reads the MediaStore DATA column for the URI through a CursorLoader, whose loadInBackground
     * runs here synchronously on the caller's thread. A null cursor makes the URI's own string the
     * result. A cursor with no first row or a null path shows a toast, finishes the activity and
     * returns null, so callers must check for null. getColumnIndexOrThrow throws if the provider
     * has no such column.
     */
    public String getPathFromUri(Uri uri) {
        String[] colonne = { MediaStore.Images.Media.DATA };
        Cursor cursore;
        CursorLoader cursorLoader;
        String percorso;
        cursorLoader = new CursorLoader(this, uri, colonne, null, null,
                null);
        cursore = cursorLoader.loadInBackground();
        if (cursore != null) {
            int colonna_indice = cursore
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor has no path either.
            percorso = cursore.moveToFirst() ? cursore.getString(colonna_indice) : null;
            cursore.close();
            if (percorso == null) {
                Toast.makeText(this, "No data available !", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        } else
            percorso = uri.toString();
        return percorso;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messaggio_destinatari);
        handler = new Handler();
        networkChecker = new WifiAddressFinder(this);
        finishOnCancel = true;
        setContentView(R.layout.elenco_destinatari);
        recipientList = (ListView) findViewById(R.id.listViewRiceventi);
        Intent intent = getIntent();
        toSend = intent.getStringArrayListExtra("da_inviare");
        currentPaths = intent.getStringArrayListExtra("percorsiAttuali");
        String action = intent.getAction();
        String type = intent.getType();
        // The network check and URI handling run only when the intent has a MIME type and no
        // "da_inviare" list, as with a share intent; otherwise the extras read above are used as
        // they are.
        if (type != null && toSend == null) {
            // hasAddress runs off the main thread, and the alert it may lead to is posted back
            // through handler because dialogs must be built on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!networkChecker.hasAddress()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the progress dialog fires its cancel listener.
                                // Clearing the flag first stops that listener from finishing the
                                // activity while this alert is showing. A text-only share has no
                                // progress dialog.
                                finishOnCancel = false;
                                if (progressDialog != null) progressDialog.cancel();
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                        ActivityElencoDestinatari.this);
                                alertDialog
                                        .setTitle(getString(R.string.connessione_alla_rete_assente));
                                alertDialog
                                        .setMessage(getString(R.string.connettersi_ad_una_rete));
                                alertDialog
                                        .setPositiveButton(
                                                getString(R.string.connetti),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Opens the system Wi-Fi settings; this activity
                                                        // stays open underneath, so the user can come back
                                                        // after connecting.
                                                        Intent intent = new Intent(
                                                                Settings.ACTION_WIFI_SETTINGS);
                                                        startActivity(intent);
                                                    }
                                                });
                                alertDialog.setNegativeButton(
                                        getString(R.string.annulla),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                finish();
                                            }
                                        });
                                alertDialog.create().show();
                            }
                        });

                    }
                }
            }).start();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                Uri toSendUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (toSendUri == null) {
                    // A plain-text share without a stream carries text rather than a file, so the
                    // text is only displayed. sharePending is cleared so onResume starts no
                    // search, and the early return leaves the list without a click listener. Any
                    // other type without a stream closes the screen.
                    if (type.equals("text/plain")) {
                        sharePending = false;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                this);
                        alertDialog.setMessage(intent
                                .getStringExtra(Intent.EXTRA_TEXT));
                        alertDialog.setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        finish();
                                    }
                                });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();
                        return;
                    } else
                        finish();
                    return;
                }
                toSend = new ArrayList<String>();
                currentPaths = new ArrayList<String>();
                if ("text/plain".equals(type)) {
                    File file;
                    try {
                        file = new File(new URI(toSendUri.toString()));
                    } catch (Exception e) {
                        file = new File(toSendUri.toString());
                    }
                    toSend.add(file.toString());
                    currentPaths.add(file.getParent());
                } else {
                    // Non-text types are resolved through the media store. A row with no path is
                    // not queued; getPathFromUri has closed the screen.
                    String percorso = getPathFromUri(toSendUri);
                    if (percorso == null)
                        return;
                    toSend.add(percorso);
                    File file = new File(percorso);
                    currentPaths.add(file.getParent());
                }
                sharePending = true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                    && type != null) {
                ArrayList<Uri> toSendUri = intent
                        .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                toSend = new ArrayList<String>();
                currentPaths = new ArrayList<String>();
                // A URI that gives no file, such as a content URI, ends the whole loop. Entries added
                // before it are kept.
                if ("text/plain".equals(type)) {
                    try {
                        for (Uri uri : toSendUri) {
                            File file = new File(new URI(uri.toString()));
                            toSend.add(file.toString());
                            currentPaths.add(file.getParent());
                        }
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (toSendUri != null) {
                        File file;
                        for (Uri uri : toSendUri) {
                            // A URI with no path is skipped, although getPathFromUri has by then
                            // already shown its toast and finished the activity; paths whose file
                            // does not exist on disk are also left out.
                            String percorso = getPathFromUri(uri);
                            if (percorso == null)
                                continue;
                            file = new File(percorso);
                            if (file.exists()) {
                                toSend.add(percorso);
                                currentPaths.add(file.getParent());
                            }
                        }
                    }
                }
            }
        }
        // Rows must be HashMap<String, String> entries of a SimpleAdapter with keys "ip" and
        // "nome"; any other adapter or row type makes these casts throw.
        recipientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long arg) {
                HashMap<String, String> elementoSelezionato = (HashMap<String, String>) ((SimpleAdapter) adapter
                        .getAdapter()).getItem(position);
                String destinazione = elementoSelezionato.get("ip");
                String nome = elementoSelezionato.get("nome");
                Intent transferService = new Intent(
                        ActivityElencoDestinatari.this, ServizioInvio.class);
                transferService.putExtra("da_inviare", toSend);
                transferService.putExtra("percorsiAttuali", currentPaths);
                transferService.putExtra("ip", destinazione);
                transferService.putExtra("nomeDest", nome);
                // The transfer runs in ServizioInvio after this screen closes, so the lists and
                // the target go along as extras.
                startService(transferService);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog that was handed to the service, sends ServizioBroadcast request 3
        // instead of the 2 sent on resume, then drops the binding made in onResume.
        if (bound) {
            progressDialog.dismiss();
            Intent i = new Intent(this, ServizioBroadcast.class);
            i.putExtra("servizio", 3);
            startService(i);
            unbindService(connection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sharePending) {
            // Built only once; ProgressDialog.show displays it at once as indeterminate, and
            // cancelling it finishes the screen unless finishOnCancel was cleared.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this,
                        getString(R.string.ricerca_destinatari_in_corso),
                        getString(R.string.attendere), true);
                progressDialog.setCancelable(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                if (finishOnCancel)
                                    finish();
                            }
                        });
            }
            if (!initialized) {
                // After acceptance the progress dialog is shown again.
                deferredRunner.setAcceptedListener(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                deferredRunner.showEula(this);
                initialized = true;
            }
            // startService with request 2 runs before bindService, so the service is both started
            // and bound; a fresh connection object is made on every resume.
            Intent i = new Intent(this, ServizioBroadcast.class);
            i.putExtra("servizio", 2);
            connection = new BroadcastServiceConnection();
            startService(i);
            bindService(i, connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    class BroadcastServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder; the service then gets the list view and the progress dialog to work
            // with.
            ServizioBroadcast.LocalBinder binder = (ServizioBroadcast.LocalBinder) service;
            broadcastService = binder.getService();
            broadcastService.setListView(recipientList);
            broadcastService.setProgressDialog(progressDialog);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService, so the
            // reference is cleared only in that case.
            broadcastService = null;

        }

    }
}
