package it.zab.bert.witransfer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.zab.bert.witransfer.home.ActivityFileManagerInvioHome;
import it.zab.bert.witransfer.model.FileTypeClassifier;
import it.zab.bert.witransfer.model.IconProvider;
import it.zab.bert.witransfer.network.WifiAddressFinder;
import it.zab.bert.witransfer.servizi.ServizioBroadcast;
import it.zab.bert.witransfer.util.CountingSemaphore;
import it.zab.bert.witransfer.util.FileUtils;
import it.zab.bert.witransfer.util.MediaScanNotifier;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Gestore filesystem per l'invio di un file tramite wi-fi
 */

public class ActivityFileManagerInvio extends AppCompatActivity {
	/** Classe interna per rappresentare un lock **/
	class PreviewLock {}
	/** true se la ricezione e' attiva **/
	protected static boolean receiving=false;
	/**true se il servizio e' bounded**/
	private boolean bound=false;
	/**singleton shared preferences**/
	private static SharedPreferences sharedPrefs;
	/**la lista dei file**/
	private Lista listView;
	/**eventuale task di paste in corso**/
	private FileTransferTask pasteTask;
	/**l'adapter della lista**/
	private FileSelectAdapter adapter;
	/**modalita' di selezione***/
	private ActionMode actionMode=null;
	/**notificatore di scansione media***/
	private MediaScanNotifier mediaScanner;
	/**file attuale***/
	public File currentDir;
	/**root dei file**/
	private File storageRoot;
	/**lista dei file **/
	private ArrayList <FileTypeClassifier.FileItem> files=null;
	/**classe di supporto per determinare il tipo del file**/
	private FileTypeClassifier fileTypeDetector=new FileTypeClassifier();
	/**classe di supporto per avere icone associate al tipo del file**/
	private IconProvider iconCache;
	/**il layout del path***/
	private LinearLayout pathLayout;
	/**lo scroll del path**/
	private ScrollOrizzontale pathScroll;
	/**item di menu**/
	private MenuItem renameMenuItem,saveHereMenuItem,pasteMenuItem;
	/**item di menu**/
	public MenuItem visibleMenuItem;
	/**posizione di scroll salvata della lista**/
	private int savedScrollPos;
	/**posizione di scroll sup salvata della lista**/
	private int savedScrollTop;
	/**thread che calcola le thumb**/
	private Thread previewThread;
	/**loader thumb**/
	private ThumbnailLoader previewLoader;
	/**handler principale**/
	public static Handler mainHandler;
	/**lock critico delle preview**/
	private PreviewLock previewLock;
	/**indice della prossima preview da fare**/
	private volatile int previewIndex;
	/**conteggio delle preview da calcolare**/
	private volatile int pendingPreviews;
	/**primo item visibile sulla lista**/
	private int firstVisible;
	/**ultimo item visibile dalla lista**/
	private int lastVisible;
	/**conteggio dei file**/
	private int fileCount;
	/**connection al servizio di broadcast**/
	protected ServiceConnection serviceConnection;
	/**il servizio broadcast connesso**/
	protected ServizioBroadcast broadcastService;
	/**overlay preview video**/
	private Drawable playOverlay;
	/**verifica della connessione di rete**/
	private WifiAddressFinder connectivity;
	/**
	 * Callback per controllare la modalita' di selezione
	 */
	private ActionMode.Callback actionModeCallback=new ActionMode.Callback(){
		/*
		 * Disattiva la modalita' di selezione
		 *
		 * @see android.view.ActionMode.Callback#onDestroyActionMode(android.view.ActionMode)
		 */
		@Override
        public void onDestroyActionMode(ActionMode mode){
			// Clears every selection, so leaving selection mode leaves no row marked.
			actionMode=null;
			final int count=adapter.getCount();
			for (int i=0;i<count;i=i+1){
				adapter.setSelected(i,false);
			}
			adapter.notifyDataSetChanged();
			unlockOrientation();
		}
		/*
		 * Aggiorna l'action bar a seconda degli elementi selezionati
		 *
		 * @see android.view.ActionMode.Callback#onPrepareActionMode(android.view.ActionMode, android.view.Menu)
		 */
		@Override
        public boolean onPrepareActionMode(ActionMode mode,Menu menu){
			return false;
		}
		/*
		 * Attiva la modalita' di selezione
		 *
		 * @see android.view.ActionMode.Callback#onCreateActionMode(android.view.ActionMode, android.view.Menu)
		 */
		@Override
        public boolean onCreateActionMode(ActionMode mode,Menu menu){
			mode.getMenuInflater().inflate(R.menu.context_menu,menu);
			renameMenuItem=menu.findItem(R.id.action_rinomina);
			saveHereMenuItem=menu.findItem(R.id.action_salva_qui);
			// Both items start hidden. The selection listener set in refreshList shows them only
			// when exactly one path is selected.
			saveHereMenuItem.setVisible(false);
			renameMenuItem.setVisible(false);
			// Stays locked until onDestroyActionMode unlocks it.
			lockOrientation();
			return true;
		}
		/*
		 * Esegue le azioni dei menu secondari
		 *
		 * @see android.view.ActionMode.Callback#onActionItemClicked(android.view.ActionMode, android.view.MenuItem)
		 */
		@Override
        public boolean onActionItemClicked(ActionMode mode,MenuItem item){
			int itemId=item.getItemId();
			if (itemId==R.id.action_tutto){
				toggleSelectAll();
				return true;
			}
			if (itemId==R.id.action_invia){
				sendSelection();
				return true;
			}
			if (itemId==R.id.action_condividi){
				shareSelection();
			}else{
				if (itemId==R.id.action_rinomina){
					showRenameDialog();
				}else{
					if (itemId==R.id.action_copia){
						copySelection();
						actionMode.finish();
						return true;
					}
					if (itemId==R.id.action_taglia){
						cutSelection();
						actionMode.finish();
						return true;
					}
					if (itemId==R.id.action_elimina){
                        confirmDelete();
						actionMode.finish();
						// Ending the mode unlocks the orientation; the delete question keeps it
						// locked, as confirmDelete does.
						lockOrientation();
						return true;
					}
					if (itemId==R.id.action_salva_qui){
						saveAsReceiveFolder();
					}
					return false;
				}
			}
			// Only share and rename reach this line; every other item has returned above.
			actionMode.finish();
			return false;
		}
	};

	/**
	 * Definizione della classe di connessione al servizio
	 */
	class BroadcastConnection implements ServiceConnection{
		/*
		 * Prende il servizio collegato e dichiara questa classe all'interno
		 * del servizio
		 *
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 * android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name,IBinder service){
			ServizioBroadcast.LocalBinder binder=(ServizioBroadcast.LocalBinder)service;
			broadcastService=binder.getService();
			// Hands this activity to the bound service.
			broadcastService.setFileManager(ActivityFileManagerInvio.this);
		}
		/*
		 * Annulla la connessione al servizio
		 *
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name){
			broadcastService=null;
		}
	}

	/**
	 * Contiene le variabili statiche di appoggio
	 *
	 */
	protected static abstract class ClipboardState{
		/** percorso sorgente del file da trasferire **/
		public static String sourceDir;
		/** array contenente i percorsi dei file da inserire nel clipboard **/
		public static ArrayList <String> paths;
		/**
		 * se e' true la modalita' copia/incolla e' di tipo copia
		 * altrimenti di tipo taglia
		 */
		public static boolean copyMode;
	}
	/**
	 * Signature di refresh dell'adapter
	 */
	class Refresher implements Runnable{
		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Runnable#run()
		 */
		@Override
        public void run(){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Task per l'eliminazione dei file
	 *
	 */
	class DeleteTask extends AsyncTask <ArrayList <String>,Void,Void>{
		/** dialog **/
		private ProgressDialog progress;
		/** true il task e' in attivita' **/
		private volatile boolean active=true;
		/** se e' true il task e' stato interrotto **/
		private volatile boolean interrupted=false;
		/**lock dell'attesa della eliminazione**/
		private CountingSemaphore pauseGate=new CountingSemaphore(0);
		/**
		 * Elimina i file in background
		 */
		@Override
		protected Void doInBackground(ArrayList <String>...params){
			return deleteFiles(params);
		}
		/**
		 * Chiude la progress e aggiorna la lista
		 */
		@Override
		protected void onPostExecute(Void result){
			finishDelete(result);
		}
		/**
		 * finalizza la progress
		 *
		 * @param result
		 */
		protected void finishDelete(Void result){
			super.onPostExecute(result);
			progress.setCancelable(true);
			progress.cancel();
			// The orientation locked in confirmDelete is released through the media scanner
			// callback, not directly here. flush runs the callback, so it is set first.
			mediaScanner.setCallback(new Runnable(){
				public void run(){
					unlockOrientation();
				}
			});
			mediaScanner.flush();
			refreshList();
		}
		/**
		 * esegue veramente l'eliminazione
		 *
		 * @param params
		 * @return
		 */
		protected Void deleteFiles(ArrayList <String>...params){
			if (params!=null){
				if (params[0]!=null){
					for (final String path:params[0]){
						if (!active){
							break;
						}
						if (interrupted){
							// Pausing happens only between top-level paths. The semaphore starts
							// at 0, so the worker waits here until a button of the confirm dialog
							// releases it.
							pauseGate.acquire();
						}
						deleteRecursive(new File(path));
					}
				}
			}
			return null;
		}
		/**
		 * Elimina un file o una cartella
		 *
		 * @param f
		 */
		public boolean deleteRecursive(File f){
			// Returns false without deleting when stopped or when a directory cannot be listed, so
			// that directory and its contents stay. It returns true whenever it reaches delete(),
			// whatever delete() reports.
			if (!active){
				return false;
			}
			if (f.isDirectory()){
				final File[] list=f.listFiles();
				if (list==null){
					return false;
				}
				for (final File child:list){
					if (!active){
						return false;
					}
					// A child is reported to the media scanner once its own recursion returns
					// true.
					if (deleteRecursive(child)){
						mediaScanner.addFile(child);
					}
				}
			}
			f.delete();
			mediaScanner.addFile(f);
			return true;
		}
		/**
		 * Crea il dialog
		 */
		@Override
		protected void onPreExecute(){
			active=true;
			progress=new ProgressDialog(ActivityFileManagerInvio.this);
			progress.setTitle(getString(R.string.eliminazione_in_corso));
			progress.setButton(ProgressDialog.BUTTON_POSITIVE,getString(R.string.interrompi),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						// Pressing a dialog button dismisses the progress dialog, so the cancel
						// branch below shows it again.
						interrupted=true;
						final AlertDialog.Builder alert=new AlertDialog.Builder(ActivityFileManagerInvio.this);
						alert.setTitle(getString(R.string.interrompere_l_eliminazione));
						alert.setPositiveButton(getString(R.string.interrompi),new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								// Stops the loop and the recursion at their next check of active, and
								// lets a worker that waits between paths see it.
								active=false;
								interrupted=false;
								pauseGate.release();
							}
						});
						final DialogInterface.OnClickListener goOn=new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								// Cleared before the release, or the woken worker can stop again at
								// the next path and wait for good.
								interrupted=false;
								pauseGate.release();
								progress.show();
							}
						};
						alert.setNegativeButton(getString(R.string.annulla),goOn);
						// Back or a tap outside the question goes on with the delete, as annulla does.
						alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog){
								goOn.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
							}
						});
						alert.create().show();
					}
				});
			progress.show();
			super.onPreExecute();
		}
	}

	/**
	 * Collezione delle uri degli elementi selezionati da inviare
	 *
	 */
	private class UriCollector{
		/**
		 * array delle uri
		 */
		private ArrayList <Uri> uris;
		/**
		 * (ri)popola l'array degli uri
		 *
		 * @param paths
		 */
		public UriCollector(String...paths){
			uris=new ArrayList <Uri>();
			for (final String path:paths){
				collect(new File(path));
			}
		}
		/**
		 * aggiunge l'uri
		 *
		 * @param file
		 */
		private void collect(File file){
			// Regular files are added and directories are walked, skipping any that cannot be
			// listed. Paths that are neither are dropped.
			if (file.isFile()){
				uris.add(Uri.fromFile(file));
			}else{
				if (file.isDirectory()){
					File[] files;
					files=file.listFiles();
					if (files!=null){
						for (final File fl:files){
							collect(fl);
						}
					}
				}
			}
		}
		/**
		 * ritorna l'array degli uri
		 *
		 * @return
		 */
		public ArrayList <Uri> getUris(){
			return uris;
		}
	}

	/**
	 * Operazione in caso di conflitto di nome del file su destinazione.
	 */
	public enum ConflictChoice{
		sostituisci,aggiungi,annulla;
	}

	/**
	 * Task di generazione preview
	 *
	 */
	class ThumbnailLoader implements Runnable{
		/**
		 * altezza della riga di preview in px indipendenti dalla densita
		 */
		private float rowHeight=getResources().getDimension(R.dimen.altezza_riga);
		/**
		 * densita del dispositivo
		 */
		private float density=getResources().getDisplayMetrics().density;
		/**lo stato del thread**/
		private boolean running=true;
		/*
		 * Loop che genera le miniature
		 *
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run(){
			FileTypeClassifier.FileItem item;
			ArrayList <FileTypeClassifier.FileItem> source;
			// This is a circular scan. The index wraps modulo fileCount and items already marked
			// are skipped, so the loop ends only after pendingPreviews items have been handled. It
			// starts at the saved scroll position and the scroll listener moves it, so the rows on
			// screen get thumbnails first.
			while (running&&pendingPreviews>0){
				/* ripetere l'estrazione **/
				synchronized (previewLock){
					// A list rebuilt empty since the check above has nothing left to load.
					if (pendingPreviews<=0) break;
					// previewIndex can be past the end if the list was rebuilt shorter; the first
					// item is used instead.
					if (previewIndex<files.size())
						item=files.get(previewIndex);
					else
						item=files.get(0);
					source=files;
					// refreshList starts the loader only when it counted at least one file.
					previewIndex= (previewIndex+1)%fileCount;
				}
				// selected doubles as the "already processed" mark for this scan.
				if (!item.selected){
					try {
						switch (item.type){
						case immagine:
							try {
								Bitmap bitmap=decodeThumbnail(item.file.getAbsolutePath());
								if (bitmap!=null){
									BitmapDrawable icon=new BitmapDrawable(bitmap);
									item.icon=new BitmapDrawable(Bitmap.createScaledBitmap(icon.getBitmap(),
										(int)(rowHeight*density),(int)(rowHeight*density),true));
									refreshVisible();
								}
							}catch (Exception exception) {}
							break;
						case video:
							try {
								Bitmap bitmap=ThumbnailUtils.createVideoThumbnail(item.file.getAbsolutePath(),
									Thumbnails.MICRO_KIND);
								if (bitmap!=null){
									BitmapDrawable icon=new BitmapDrawable(bitmap);
									Drawable[] inset=new Drawable[2];
									inset[0]=new BitmapDrawable(Bitmap.createScaledBitmap(icon.getBitmap(),
										(int)(rowHeight*density),(int)(rowHeight*density),true));
									// The play overlay is drawn over the scaled frame as a second
									// layer.
									inset[1]=playOverlay;
									item.icon=new LayerDrawable(inset);
									refreshVisible();
								}
							}catch (Exception exception){}
							break;
						case apk:
							try {
								PackageManager pm=getPackageManager();
								PackageInfo info=pm.getPackageArchiveInfo(item.file.getAbsolutePath(),
									PackageManager.GET_ACTIVITIES);
								// getPackageArchiveInfo leaves the source paths unset; pointing
								// them at the archive lets loadIcon read the icon from the file. A
								// null info or an icon that is not a BitmapDrawable throws here,
								// and the catch keeps the type icon set in refreshList.
								String sourceDir=item.file.getPath();
								ApplicationInfo appInfo=info.applicationInfo;
								if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
									appInfo.sourceDir=sourceDir;
									appInfo.publicSourceDir=sourceDir;
								}
								BitmapDrawable icon=(BitmapDrawable)appInfo.loadIcon(getPackageManager());
								Bitmap bitmap=icon.getBitmap();
								// The icon is scaled 5 px smaller than the other thumbnails.
								item.icon=new BitmapDrawable(Bitmap.createScaledBitmap(bitmap,
									(int)(rowHeight*density-5),(int)(rowHeight*density-5),true));
								refreshVisible();
							} catch (Exception exception){}
							break;
						default:
							break;
						}
					}finally {
						// This sits in finally so that a failing decode still marks the item and
						// lowers the counter. Otherwise the loop would keep coming back to it.
						item.selected=true;
						// An item of a list that refreshList has replaced since is not counted
						// against the new list's count.
						synchronized (previewLock){
							if (source==files)
								pendingPreviews=pendingPreviews-1;
						}
					}
				}
			}
			// Clearing previewThread lets the next refreshList start a new loader. refreshList
			// starts none while this is non-null.
			refreshVisible();
			previewLoader=null;
			previewThread=null;
		}
		/**
		 * Crea la thumb del file
		 *
		 * @param path
		 * @return
		 */
		private Bitmap decodeThumbnail(String path){
			final int max=100;
			BitmapFactory.Options options=new BitmapFactory.Options();
			// The first decode reads only the dimensions and allocates no pixels. The second
			// decode below uses the computed sample size.
			options.inJustDecodeBounds=true;
			final File file=new File(path);
			int size=1;
			if (file.exists()){
				BitmapFactory.decodeFile(path,options);
				if (options.outHeight>0){
					// True when the height is at least as far from 100 px as the width; that side
					// drives the sample size.
					Boolean height=Math.abs(options.outHeight-max)<Math.abs(options.outWidth-max)
						?false:true;
					// Sampling starts only when height times width times two reaches 16384. A
					// 64x64 image gives 8192 and is decoded at full size; a 100x100 image gives
					// 20000.
					if (options.outHeight*options.outWidth*2>=16384){
						// The sample size is the largest power of two not above the chosen side
						// divided by 100. For a 4000x3000 image the width is farther from 100, so
						// 4000/100=40, log2(40)=5.32, floor 5, size 32, decoded at about 125x93.
						// When the chosen side is under 100 px the integer division gives 0,
						// Math.log(0) is negative infinity, the power is 0, and BitmapFactory
						// treats any sample size of 1 or less as 1.
						size= (int)Math.pow(2,Math.floor(Math.log(height?options.outHeight/max:options.outWidth/max)/
							Math.log(2)));
						options.inSampleSize=size;
					}
					options.inJustDecodeBounds=false;
					options.inTempStorage=new byte[16*32];
					return BitmapFactory.decodeFile(path,options);
				}else{
					return null;
				}
			}else{
				return null;
			}
		}
		/**
		 * Aggiorna la vista visibile
		 */
		private void refreshVisible(){
			// previewIndex has already moved past the item just done. A refresh is posted only
			// when it is within three rows of the visible range. The adapter is notified through
			// listView.post because this runs on the loader thread.
			if (! ((previewIndex>=firstVisible-3)&&(previewIndex<=lastVisible+3)))
					return;
			listView.post(new Refresher());
		}
	}

	/**
	 * Apre la home passando la root dei file
	 */
	private void openHome() {
		final Intent intento=new Intent(this,ActivityFileManagerInvioHome.class);
		intento.putExtra("percorso_attuale",storageRoot.toString());
		intento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intento);
	}

	/**
	 * (deseleziona)seleziona tutti gli elementi della lista
	 */
	private void toggleSelectAll(){
		// A folder that could not be listed has no rows to select.
		if (adapter==null){
			return;
		}
		// Selects every row unless all are already selected, in which case it clears them all.
		final boolean select= !adapter.allSelected();
		if (actionMode==null){
			actionMode=startSupportActionMode(actionModeCallback);
		}
		if (adapter!=null){
			final int count=adapter.getCount();
			for (int i=0;i<count;i=i+1){
				adapter.setSelected(i,select);
			}
			// After clearing, nothing is selected and the mode is closed.
			if (!adapter.hasSelection()){
				actionMode.finish();
			}
			adapter.notifyDataSetChanged();
		}
		adapter.startSizeCalculation();
	}

	/**
	 * Mostra un dialog per aprire le impostazioni wi-fi o di rete
	 */
	private void showWifiChooser(){
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setItems(new String[]{getString(R.string.reti_wifi),
				getString(R.string.impostazioni_di_rete)},
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					Intent intent;
					switch (which){
					case 0:
						intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						return;
					case 1:
						intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
						return;
					}
				}
			});
		builder.create().show();
	}

	/**
	 * Condivide uno o piu elementi della lista
	 *
	 */
	private void shareSelection(){
		final ArrayList <String> sendList=adapter.getSelectedPaths();
		if (sendList==null)
			return;
		// Directories are expanded recursively to their files, so folders with no files give no
		// URIs.
		final UriCollector collector=new UriCollector(sendList.toArray(new String[0]));
		final Intent intent=new Intent();
		ArrayList <Uri> uris;
		uris=collector.getUris();
		final int size=uris.size();
		intent.setType("*/*");
		// One URI uses ACTION_SEND, several use ACTION_SEND_MULTIPLE, and none shows the
		// empty-folder toast.
		if (size==1){
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM,uris.get(0));
		}else{
			if (size>1){
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
			}else{
				final Toast toast=Toast.makeText(this,getString(R.string.la_cartella_e_vuota),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.NO_GRAVITY,0,0);
				toast.show();
				return;
			}
		}
		startActivity(Intent.createChooser(intent,getString(R.string.condividi_tramite)));
	}

	/**
	 * No network present
	 */
	private void showNoNetworkDialog() {
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.connessione_alla_rete_assente));
		builder.setItems(new String[]{getString(R.string.connetti),
		getString(R.string.impostazioni_di_rete),getString(R.string.annulla)},
		new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				Intent intent;
				// The indexes follow the item order: 0 Wi-Fi settings, 1 network settings, 2
				// cancel.
				switch (which){
				case 0:
					intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
					break;
				case 1:
					intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					break;
				case 2:
					return;				default:
					return ;
				}
				startActivity(intent);
			}
		});
		builder.create().show();
	}

	/**
	 * Cambia lo stato di ricezione
	 */
	private void toggleReceiving(){
		// Runs off the UI thread; every UI change is posted through mainHandler.
		new Thread(){
			public void run(){
				if (connectivity.hasAddress()){
					receiving= !receiving;
					final Intent intent=new Intent(ActivityFileManagerInvio.this,ServizioBroadcast.class);
					setReceivingState(receiving);
					if (receiving){
						/* mostra il timer della ricezione **/
						mainHandler.post(new Runnable(){
							public void run(){
								// TIMER is read as a string with default "3" and is only shown as
								// text.
								final String minutes=sharedPrefs.getString("TIMER","3");
								final Toast toast=Toast.makeText(ActivityFileManagerInvio.this,
									getString(R.string.ricezione_attivata_per)+" "+minutes+" "+getString(R.string.minuti),
									Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
								toast.show();
							}
						});
						// The service gets 0 on the turn-on path and 1 on the turn-off path.
						// Binding follows the start only when turning on.
						intent.putExtra("servizio",0);
						startService(intent);
						bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
					}else{
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								/* mostra un messaggio se la ricezione e' stata disattivata **/
								final Toast toast=Toast.makeText(ActivityFileManagerInvio.this,
									getString(R.string.ricezione_disattivata), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}
						});
						intent.putExtra("servizio",1);
						startService(intent);
					}
				}else{
					mainHandler.post(new Runnable(){
						public void run() {
							// Without an address the receiving flag is left unchanged and the icon
							// is reset to off.
							visibleMenuItem.setIcon(R.mipmap.ic_ricevi);
							showNoNetworkDialog();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Esegue il paste dei file selezionati
	 */
	private void startPaste(){
		// Pastes into currentDir. The orientation stays locked from the task's start callback to
		// its finish callback.
		pasteTask=new FileTransferTask(mainHandler,this,currentDir);
		pasteTask.setStartedCallback(new Runnable(){
			public void run(){
				lockOrientation();
			}
		});
		pasteTask.setFinishedCallback(new Runnable(){
			public void run(){
				unlockOrientation();
			}
		});
		pasteTask.runTransfer();
	}

	/**
	 * Mostra il dialog per la rinomina del file o della cartella selezionata
	 */
	private void showRenameDialog(){
		AlertDialog.Builder alert;
		// Acts on the first selected path; the menu item is shown only when exactly one path is
		// selected.
		final File selected=new File(adapter.getSelectedPaths().get(0));
		final String name=selected.getName();
		alert=new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.rinomina)+"  "+FileUtils.stripExtension(name));
		alert.setMessage(getString(R.string.digitare_il_nuovo_nome));
		final EditText input=new EditText(this);
		input.setSingleLine();
		alert.setView(input);
		alert.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton){
					File finalFile=null;
					// For files the old extension is kept: typing "mare" for "foto.jpg" gives
					// "mare.jpg"; a file with no extension gets none. Folders take the typed name as it is.
					if (selected.isFile()){
						String extension=FileUtils.getExtension(selected);
						finalFile=new File(selected.getParent()+File.separator+input.getText().toString()+
							(extension==null?"":"."+extension));
					}else{
						finalFile=new File(selected.getParent()+File.separator+input.getText().toString());
					}
					AlertDialog.Builder alert;
					AlertDialog resultDialog;
					// An existing target is never overwritten; the rename is refused with a
					// message.
					if (finalFile.exists()){
						alert=new AlertDialog.Builder(ActivityFileManagerInvio.this);
						alert.setMessage(getString(R.string.file)+" "+finalFile.getName()+" "+
							getString(R.string.esistente_impossibile_rinominare)).setCancelable(false).setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,int id){
										dialog.cancel();
                                    }
								});
						resultDialog=alert.create();
						resultDialog.show();
					}else{
						if (selected.renameTo(finalFile)){
							refreshList();
						}else{
							alert=new AlertDialog.Builder(ActivityFileManagerInvio.this);
							alert.setMessage(getString(R.string.impossibile_rinominare)+"\n"+getString(R.string.nome_non_valido)).setCancelable(false).setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
							resultDialog=alert.create();
							resultDialog.show();
						}
					}
				}
			});
		alert.setNegativeButton(getString(R.string.annulla),null);
		final AlertDialog inputDialog=alert.show();
		inputDialog.getWindow().setSoftInputMode(
			android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The field is filled after show and selected to the end, so typing replaces the base
		// name.
		input.setText(FileUtils.stripExtension(name));
		input.extendSelection(input.getText().length());
	}

	/**
	 * Taglia l'elemento selezionato
	 */
	private void cutSelection(){
		adapter.moveSelected();
	}

	/**
	 * Conferma la cancellazione dei file selezionati
	 */
	private void confirmDelete(){
		final ArrayList <String> toDelete=adapter.getSelectedPaths();
		// A null or empty selection shows a message and starts nothing.
		if ((toDelete==null)||(toDelete.size()<=0)){
			new AlertDialog.Builder(ActivityFileManagerInvio.this).
			setTitle(getString(R.string.nessun_file_selezionato)).setMessage(getString(R.string.selezionarne_almeno_uno)).
				setPositiveButton(getString(R.string.ok),null).show();
			return;
		}
		// Locked here. The cancel button unlocks, and the confirm path unlocks when the delete
		// task finishes.
		lockOrientation();
		final AlertDialog.Builder builder=new AlertDialog.Builder(ActivityFileManagerInvio.this);
		builder.setTitle(getString(R.string.elimina)).
		setMessage(getString(R.string.eliminare_i_file_selezionati)).
		setPositiveButton(getString(R.string.elimina),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					new DeleteTask().execute(toDelete);
					dialog.cancel();
				}
			}).
		setIcon(R.mipmap.ic_action_discard).
		setNegativeButton(getString(R.string.annulla),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					dialog.cancel();
					unlockOrientation();
				}
			}).create().show();
	}

	/**
	 * Crea una nuova cartella chiedendo il nome
	 */
	private void showNewFolderDialog(){
		AlertDialog.Builder alert;
		alert=new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.digitare_nome_cartella));
		final EditText input=new EditText(this);
		input.setSingleLine();
		alert.setView(input);
		alert.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton){
					final String dirName=input.getText().toString().trim();
					// A name that is empty after trimming is ignored with no message.
					if (dirName.length()<=0) {
						return;
					}
					final File finalFile=new File(currentDir+File.separator+dirName);
					if (!finalFile.mkdir()) {
						final Toast toast=Toast.makeText(ActivityFileManagerInvio.this,
							getString(R.string.impossibile_creare_la_cartella),Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL,1,1);
						toast.show();
					} else {
						refreshList();
					}
				}
			});
		alert.setNegativeButton(getString(R.string.annulla),null);
		AlertDialog inputDialog=alert.show();
		inputDialog.getWindow().setSoftInputMode(
			android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Cartella di salvataggio impostata dalle preferenze
	 */
	private void openReceived() {
		Intent intent;
		intent=new Intent(this,ActivityFileManagerInvio.class);
		intent.putExtra("percorso",PreferenceManager.getDefaultSharedPreferences(this).
			getString("PERCORSO_SALVATAGGIO",ActivityPreferenze.defaultSavePath(this)));
		startActivity(intent);
	}

	/**
	 * Open guide
	 */
	private void openGuide() {
		startActivity(new Intent(this, ActivityGuida.class));
	}

	/**
	 * Impostazioni
	 */
	private void openSettings() {
		Intent intent;
		intent=new Intent(this,ActivityPreferenze.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Select starting from this item
	 *
	 * @param v
	 * @return
	 */
	private boolean beginSelection(final View v){
		if (actionMode==null) {
			actionMode=startSupportActionMode(actionModeCallback);
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
		 * Costruisce il bottone di upo componente del path
		 *
		 * @param text
		 * @return
		 */
		private Button makePathButton(String text){
			final Button button=new Button(this);
			button.setText(text);
			button.setBackgroundResource(R.drawable.path_cartella);
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v){
					// The tag is the button's index in pathLayout. The path is rebuilt by joining
					// the texts of buttons 0..index, with a separator after every inner button;
					// the first button is "/" and supplies the leading one. With buttons
					// "/","storage","emulated","0", clicking "emulated" gives "/storage/emulated".
					final int current=(Integer)button.getTag();
					final StringBuilder sb=new StringBuilder();
					String path;
					for (int i=0;i<=current;i=i+1){
						sb.append("" +((Button)pathLayout.getChildAt(i)).getText());
						if ((i>0)&&(i<current)){
							sb.append(File.separator);
						}
					}
					path=sb.toString();
					if (path.compareTo(currentDir.getAbsolutePath())!=0){
						final Intent intent=new Intent(
							ActivityFileManagerInvio.this,ActivityFileManagerInvio.class);
						intent.putExtra("percorso",path);
						// A path as long as the storage root is taken as the root itself, and
						// CLEAR_TOP drops the folder instances stacked above it.
						if (path.length()==storageRoot.getAbsolutePath().length()){
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						}
						startActivity(intent);
					}
				}
			});
			return button;
		}

	/**
	 * Costruisce o aggiorna la barra del path
	 *
	 * @param absolutePath
	 */
	private void rebuildPathBar(final String absolutePath){
		// split takes a regular expression; with "/" as the separator it splits literally.
		final String[] folders=absolutePath.split(File.separator);
		pathLayout.removeAllViews();
		Button button;
		// "/".split("/") yields an empty array, so the root alone would get no button; this branch
		// adds it.
		if (((absolutePath.length()==1)) && (absolutePath.compareTo(File.separator)==0)){
			button=makePathButton(File.separator);
			button.setTag(pathLayout.getChildCount());
			pathLayout.addView(button);
		}
		for (String folder:folders){
			// The empty leading element of an absolute path becomes the "/" button. For example,
			// "/storage/0" gives "/","storage","0".
			if (folder.length()==0) {
				folder=File.separator;
			}
			button=makePathButton(folder);
			button.setTag(pathLayout.getChildCount());
			pathLayout.addView(button);
		}
		pathScroll.scrollFullyTo(View.FOCUS_RIGHT);
	}
	/**
	 * Crea i canali di notifica
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannels() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final CharSequence name = getString(R.string.nome_canale_notifiche);
			final String description = getString(R.string.descrizione_canale_notifiche);
			final int importance = NotificationManager.IMPORTANCE_DEFAULT;
			final NotificationChannel channel = new NotificationChannel(getString(R.string.id_canale_notifiche), name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// Creating a channel whose id already exists does not change its importance, so this
			// can run on every onCreate.
			notificationManager.createNotificationChannel(channel);
			// Create the NotificationChannel
			final String progressId = "transfer_progress";
			final CharSequence progressName = "Transfer progress";
			final String descProgress = "Transfer in progress";
			final int progressImportance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel progressChannel =
			new NotificationChannel(progressId, progressName, progressImportance);
			progressChannel.setDescription(descProgress);
			// Disabilita il suono per questo canale
			progressChannel.setSound(null,null);
			notificationManager.createNotificationChannel(progressChannel);
		}
	}

	/**
	 * Imposta la cartella selezionata come cartella di ricezione
	 */
	private void saveAsReceiveFolder(){
		final File selected=new File(adapter.getSelectedPaths().get(0));
		final String name=selected.getName();
		final AlertDialog.Builder alert=new AlertDialog.Builder(this);
		// Only a writable folder can be chosen.
		if (selected.canWrite()){
			alert.setMessage(getString(R.string.impostare)+" "+name+" "+getString(R.string.come_cartella_ricezione));
			alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener(){
					public void onClick(final DialogInterface dialog,
						final int whichButton){
						final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(
							ActivityFileManagerInvio.this);
						final SharedPreferences.Editor ed=prefs.edit();
						// Stored under PERCORSO_SALVATAGGIO, the key that openReceived reads;
						// commit writes it synchronously.
						ed.putString("PERCORSO_SALVATAGGIO",selected.getAbsolutePath());
						ed.commit();
						final Toast toast=Toast.makeText(ActivityFileManagerInvio.this,name+" "+
							getString(R.string.impostata_ricezione),Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			alert.setNegativeButton(getString(R.string.annulla),
					null);
			final Dialog receivingDialog=alert.create();
			receivingDialog.show();
		}else{
			final Toast toast=Toast.makeText(this,name+" "+getString(R.string.accesso_negato),
				Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.NO_GRAVITY,0,0);
			toast.show();
		}
	}

	/**
	 * Options menu.
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.file_manager_invio_actions,menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Lock orientation
	 */
	void lockOrientation(){
		final Configuration conf = getResources().getConfiguration();
		final int oldOrientation = conf.orientation;
		setRequestedOrientation(oldOrientation);
	}

	/**
	 * Unlock orientation
	 *
	 */
	void unlockOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Restituisce il path attuale
	 */
	public String getCurrentPath() {
		return currentDir.getAbsolutePath();
	}

	/**
	 * termina l'activity
	 */
	@Override
	public Intent getSupportParentActivityIntent(){
		// Up just closes this folder instance; returning null starts no parent activity.
		finish();
		return null;
	}

	/**
	 *abilita il pannello di
	 * paste
	 * @param visible
	 */
	public void setPasteVisible(boolean visible){
		// pasteMenuItem is set in onPrepareOptionsMenu, so this needs the menu to be prepared
		// first.
		pasteMenuItem.setVisible(visible);
	}

	/**
	 * ritorna la cartella di partenza
	 *
	 * @return
	 */
	protected File getStartDir(){
		// The launching intent must carry "percorso"; a missing extra makes the File constructor
		// throw NullPointerException.
		return new File(getIntent().getStringExtra("percorso"));
	}



	/**
	 * Imposta il contatore del progresso
	 *
	 * @param selectedFiles
	 * @param selectedFolders
	 * @param selectedBytes
	 */
	public void updateProgress(final int selectedFiles,final int selectedFolders,final long selectedBytes){
		// Posted so that it can be called from worker threads.
		mainHandler.post(new Runnable(){
			public void run(){
				if (actionMode!=null){
					actionMode.setSubtitle(FileUtils.formatSize(selectedBytes));
					actionMode.setTitle(selectedFiles+" "+getString(R.string.file_lowercase)+" - "+
						selectedFolders+" "+getString(R.string.cartelle));
				}
			}
		});
	}

	/**
	 * Stato momentaneo della copia
	 *
	 * @param status
	 */
	public void setStatus(final String status){
		// Not posted, so unlike updateProgress it must be called on the main thread.
		if (actionMode!=null){
			actionMode.setSubtitle(" ");
			actionMode.setTitle(status);
		}
	}

	/**
	 * (re)Crea la lista
	 */
	protected void refreshList(){
		File[] fileList=null;
		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Hidden files are listed only when FILE_NASCOSTI is on.
		if (prefs.getBoolean("FILE_NASCOSTI",false)){
			fileList=currentDir.listFiles();
		}else{
			fileList=currentDir.listFiles(new FileFilter(){
				public boolean accept(File file){
					return !file.isHidden();
				}
			});
		}
		int count=0;
		// listFiles returns null for an unreadable path or one that is not a directory. In that
		// case the previous list and adapter stay as they are.
		if (fileList!=null){
			FileTypeClassifier.FileItem file;
			ArrayList <FileTypeClassifier.FileItem> list=new ArrayList <FileTypeClassifier.FileItem>();
			savedScrollPos=listView.getFirstVisiblePosition(); 							// salva la scroll position corrente
			for (int i=0;i<fileList.length;i=i+1){
				String extension=FileUtils.getExtension(fileList[i]);
				// Checked in the order image, video, apk; the first match sets the type, and
				// anything else is altro.
				if (fileTypeDetector.isImage(fileList[i])){
					file=new FileTypeClassifier.FileItem(fileList[i],FileTypeClassifier.FileType.immagine,iconCache.getIcon(extension));
				}else{
					if (fileTypeDetector.isVideo(fileList[i])){
						file=new FileTypeClassifier.FileItem(fileList[i],FileTypeClassifier.FileType.video,iconCache.getIcon(extension));
					}else{
						if (fileTypeDetector.isApk(fileList[i])){
							file=new FileTypeClassifier.FileItem(fileList[i],FileTypeClassifier.FileType.apk,iconCache.getIcon(extension));
						}else{
							file=new FileTypeClassifier.FileItem(fileList[i],FileTypeClassifier.FileType.altro,iconCache.getIcon(extension));
						}
					}
				}
				list.add(file);
				count=count+1;
			}
			// A new adapter is built on every refresh, so selections are dropped. The scroll
			// position saved above is restored, and the loader index restarts from it. The loader
			// sees the new list only once it is complete and sorted, with its whole count.
			adapter=new FileSelectAdapter(this,R.layout.list_item,list);
			listView.setAdapter(adapter);
			listView.setSelection(savedScrollPos);
			synchronized (previewLock){
				files=list;
				fileCount=count;
				pendingPreviews=count;
				previewIndex=savedScrollPos;
			}
			adapter.setSelectionListener(new Runnable(){
				public void run(){
					if (adapter!=null){
						final ArrayList <String> files=adapter.getSelectedPaths();
						if (files!=null){
							renameMenuItem.setVisible(files.size()==1);
							// Only a folder can be the receive folder.
							saveHereMenuItem.setVisible(files.size()==1&&new File(files.get(0)).isDirectory());
						}
					}
				}
			});
			if (PreferenceManager.getDefaultSharedPreferences(this).
					getBoolean("CARICA_ANTEPRIME",true)){
				// Only one loader runs at a time; one that is still running goes on over the new list.
				if ((fileCount>0)&&(previewThread==null)){
					previewLoader=new ThumbnailLoader();
					previewThread=new Thread(previewLoader);
					previewThread.start();
				}
			}
		}
	}

	/**
	 * Initialize the component
	 */
	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mediaScanner=new MediaScanNotifier(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created on the main thread, so posted tasks run on the UI thread. The static field is
		// replaced by each new instance.
		mainHandler=new Handler();
		connectivity=new WifiAddressFinder(this);
		setContentView(R.layout.file_manager_invio);
		createNotificationChannels();
		sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		serviceConnection=new BroadcastConnection();
		iconCache=new IconProvider(this);
		savedScrollTop=0;
		playOverlay=getResources().getDrawable(R.mipmap.ic_play_overlay);
		previewLock=new PreviewLock();
		previewIndex=0;
		pendingPreviews=0;
		fileCount=0;
		/** setup del path bar **/
		pathLayout=(LinearLayout)findViewById(R.id.linearLayoutPath);
		pathScroll=(ScrollOrizzontale)findViewById(R.id.scrollOrizzontale);
		pathScroll.setVerticalScrollBarEnabled(false);
		pathScroll.setHorizontalScrollBarEnabled(false);
		/** setup della lista **/
		listView=(Lista)findViewById(R.id.listViewInvio);
		listView.setChoiceMode(Lista.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view,int firstVisibleItem,
									int visibleItemCount,int totalItemCount){
				synchronized (previewLock){
					// Moves the loader's next index to one row above the first visible row, so
					// thumbnails follow the scroll. This runs under previewLock because the loader
					// reads and advances the index inside the same lock.
					if (firstVisibleItem>0) {
						previewIndex=firstVisibleItem-1;
					}else {
						previewIndex=firstVisibleItem;
					}
					firstVisible=listView.getFirstVisiblePosition();
					lastVisible=listView.getLastVisiblePosition();
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState){

			}
		});
		listView.setOnItemClickListener(new Lista.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,
				long id){
				if (actionMode==null){
					// In normal mode the file is looked up by the index stored on the row icon's
					// tag, not by position.
					final int currentPos=(Integer)((FileSelectAdapter.ViewHolder)view.getTag()).icon.getTag();
					final File file=adapter.getFile(currentPos);
					Toast toast;
					if (file.canRead()){
						/** se e' una cartella inizia un altra instanza del file manager mostrando il suo contenuto **/
						if (file.isDirectory()){
							// Each folder opens a new instance of this activity; going back
							// returns to the parent folder's instance.
							final Intent intent=new Intent(ActivityFileManagerInvio.this,ActivityFileManagerInvio.class);
							intent.putExtra("percorso",file.getAbsolutePath());  										// percorso della cartella
							startActivity(intent);
							return;
						}
						/** se e file tenta di aprirlo secondo il suo tipo **/
						final Intent intent=new Intent(Intent.ACTION_VIEW);
						final MimeTypeMap mime=MimeTypeMap.getSingleton();
						String extension=FileUtils.getExtension(file);
						if (extension!=null) {
							extension=extension.toLowerCase(Locale.US);
						}
						// The type comes from the lower-cased extension. When there is no known
						// type, or no activity accepts the intent, the "no associated application"
						// toast is shown.
						final String type=mime.getMimeTypeFromExtension(extension);
						if (type!=null){
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The authority must match a FileProvider declared by the app, or
							// getUriForFile throws IllegalArgumentException. The read grant lets
							// the receiving app open the content URI.
							Uri uri=FileProvider.getUriForFile(ActivityFileManagerInvio.this,"it.example.witransfer_free",file);
							intent.setDataAndType(uri,type);
							try{
								startActivity(intent);
								return;
							}catch(Exception exception) {}
						}
						toast= Toast.makeText(ActivityFileManagerInvio.this,
							getString(R.string.nessuna_applicazione_associata),Toast.LENGTH_SHORT);
					}else{
						toast= Toast.makeText(ActivityFileManagerInvio.this,
							getString(R.string.accesso_negato),Toast.LENGTH_SHORT);
					}
					toast.setGravity(Gravity.CENTER_HORIZONTAL,1,1);
					toast.show();
				}else{
					// In selection mode a click toggles the row and ends the mode when nothing is
					// left selected.
					adapter.setSelected(position,!adapter.isSelected(position));
					if (!adapter.hasSelection()){
						if (actionMode!=null){
							actionMode.finish();
						}
					}
					adapter.startSizeCalculation();
				}
			}
		});
		listView.setOnItemLongClickListener(new Lista.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView <?> parent,View view,int position,
				long id) {
				final boolean result=beginSelection(view);
				// The toggle follows the view's selected state, after selection mode has been
				// ensured.
				adapter.setSelected(position,!view.isSelected());
				adapter.startSizeCalculation();
				return result;
			}
		});
		/** root della memoria esterna **/
		storageRoot=Environment.getExternalStorageDirectory();
		/** cartella di partenza **/
		currentDir=getStartDir();
		rebuildPathBar(currentDir.getAbsolutePath());
		/* riempimento della lista **/
		refreshList();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Item clicked
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		final int itemId=item.getItemId();
		if (itemId==R.id.action_wifi){
			showWifiChooser();
			return true;
		}
		if (itemId==R.id.action_tutto){
			toggleSelectAll();
			return true;
		}
		if (itemId==R.id.action_inizio){
			openHome();
			return true;
		}else{
			if (itemId==R.id.action_visibile){
				toggleReceiving();
				return true;
			}
			if (itemId==R.id.action_invia){
				sendSelection();
				return true;
			}
			if (itemId==R.id.action_copia){
				copySelection();
				return true;
			}
			if (itemId==R.id.action_incolla){
				startPaste();
				return true;
			}
			if (itemId==R.id.action_taglia){
				cutSelection();
				return true;
			}
			if (itemId==R.id.action_elimina){
				confirmDelete();
				return true;
			}
			if (itemId==R.id.action_nuova_cartella){
				showNewFolderDialog();
				return true;
			}
			if (itemId==R.id.action_vai_a_ricevuti){
				openReceived();
				return true;
			}
			if (itemId==R.id.action_opzioni){
				openSettings();
				return true;
			}
			if (itemId==R.id.action_guida){
				openGuide();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Send the selected elements to the recipients list
	 */
	private void sendSelection(){
		// Runs on a worker thread; dialogs are posted to the main handler.
		new Thread(){
			public void run(){
				Intent intent;
				if ((adapter==null)||(!adapter.hasSelection())){
					mainHandler.post(new Runnable(){
						public void run(){
							final AlertDialog.Builder alert=new AlertDialog.Builder(ActivityFileManagerInvio.this);
							alert.setTitle(getString(R.string.nessun_elemento_selezionato));
							alert.setMessage(getString(R.string.selezionarne_almeno_uno));
							alert.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
								}
							});
							alert.show();
						}
					});
				}else{
					if (connectivity.hasAddress()){
						intent=new Intent(ActivityFileManagerInvio.this,ActivityElencoDestinatari.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						final ArrayList <String> selected=adapter.getSelectedPaths();
						intent.putExtra("da_inviare",selected);
						// Adds one entry per selected path, all equal to the current folder, so
						// both extras have the same length. Three selections give three copies of
						// the path.
						final ArrayList <String> currentPaths=new ArrayList <String>();
						final String path=currentDir.getAbsolutePath();
						for (final String file:selected){
							currentPaths.add(path);
						}
						intent.putExtra("percorsiAttuali",currentPaths);
						startActivity(intent);
					}else{
						mainHandler.post(new Runnable(){
							public void run(){
								showNoNetworkDialog();
							}
						});
					}
				}
			}
		}.start();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onKeyLongPress(int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyLongPress(int keyCode,KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_MENU){
			openSettings();
		}
		return super.onKeyLongPress(keyCode,event);
	}

	/**
	 * Interrompe il calcolo delle dimensioni
	 */
	@Override
	protected void onStop(){
		if (adapter!=null) {
			// Stops the size calculation when the activity is no longer visible.
			adapter.cancelSizeTask();
		}
		super.onStop();
	}

	/**
	 * Quando si viene rimessi in primo piano fa lo scan delle modifiche al filesystem
	 * e aggiorna la lista
	 */
	@Override
	protected void onResume(){
		super.onResume();
		overridePendingTransition(0,0);
		// Bound on every resume and unbound in onPause; the bound flag keeps the two calls paired.
		bindService(new Intent(this,ServizioBroadcast.class),serviceConnection,Context.BIND_AUTO_CREATE);
		bound=true;
		// Any leftover selection mode is closed. The list is rebuilt to pick up changes made in
		// the meantime, such as a paste in another folder instance.
		if (actionMode!=null){
			actionMode.finish();
			actionMode=null;
		}
		refreshList();
	}

	/**
	 * Salva il contesto
	 */
	@Override
	protected void onPause(){
		super.onPause();
		// Saves the first visible row and its top offset.
		savedScrollPos=listView.getFirstVisiblePosition();
		final View itemView=listView.getChildAt(0);
		savedScrollTop=(itemView==null)?0:itemView.getTop();
		if (bound){
			unbindService(serviceConnection);
			bound=false;
		}
	}

	/**
	 * Setta il menu visibile
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		visibleMenuItem=menu.findItem(R.id.action_visibile);
		pasteMenuItem=menu.findItem(R.id.action_incolla);
		// Paste is shown only when the clipboard has paths. The clipboard is static, so it carries
		// over between folder instances.
		pasteMenuItem.setVisible(ClipboardState.paths!=null&&ClipboardState.paths.size()>0);
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		refreshList();
		// receiving is static and shared by all instances, so the icon is synced again on return.
		setReceivingState(receiving);
	}

	/**
	 * Aggiorna l'icona e lo stato della ricezione
	 */
	public void setReceivingState(boolean active) {
		// Posted because callers include worker threads. visibleMenuItem is null until the menu is
		// prepared.
		if (active)
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (visibleMenuItem != null) {
						visibleMenuItem.setIcon(R.mipmap.ic_ricevi_checked);
					}
					receiving=true;
				}
			});
		else
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (visibleMenuItem != null) {
						visibleMenuItem.setIcon(R.mipmap.ic_ricevi);
					}
					receiving=false;
				}
			});
	}

	/**
	 * Copia l'elemento selezionato
	 */
	private void copySelection(){
		adapter.copySelected();
	}

}
