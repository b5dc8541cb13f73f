/*
 * Browses directories on device storage so the user can pick and save a default save folder, and
 * can also rename, delete and create folders there. Each tap on a folder starts another instance
 * of this activity for that path, so the back stack holds one screen per level. The static
 * activeInstances counter rises in onCreate and falls in onDestroy, which lets goUp tell whether
 * it is running in the last screen. loadDirectory refreshes the list: it sets percorso, lists the
 * non-hidden subdirectories into a FileListAdapter, restores the scroll saved in onPause and
 * updates the free-space label. The chosen folder is stored under the PERCORSO_SALVATAGGIO
 * preference, and onResume reads it back into the label.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.zab.bert.witransfer.adapter.FileListAdapter;
import it.zab.bert.witransfer.util.FileUtils;
import it.zab.bert.witransfer.home.ActivityFileManagerSalvaHome;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

public class ActivityFileManagerSalva extends Activity {
	
	// number of live instances, used by goUp to decide how to navigate back
	private static int activeInstances = 0;
	
	/**
	 * Directory currently shown. onCreate, loadDirectory and the storage chooser rewrite it. The
	 * save button, the new-folder action, goUp and finish read it.
	 */
	protected String percorso;
	/**
	 * Root opened by the Home button: the external storage directory set in onCreate, or the root
	 * picked in showStorageChooser.
	 */
	protected String percorsoDefault;
	private File external_storage;
	
	/**
	 * Replaced by each successful loadDirectory. Item clicks and the long-press dialog read File
	 * entries from it by position.
	 */
	private FileListAdapter adapter;
	/**
	 * Scroll state captured in onPause (the first visible row and that row's top offset in pixels)
	 * and reapplied by loadDirectory. Both are 0 until the first pause.
	 */
	int saveScrollPosition;
	int saveScrollOffset;
	protected TextView textViewPercorso;
	private TextView textViewPathSalvataggio;
	private ListView list;
	private SharedPreferences.Editor preferencesEditor;
	
	private TextView textViewSpazioDisponibileSalvataggio;
	
	/**
	 * Storage roots from FileUtils, read once in onCreate. The chooser and the browse button only
	 * act when there are two or more.
	 */
	protected String[] storageRoots;
	protected ImageButton imagebuttonSfogliaSalvataggio;
	private Intent salvataggioVieneDa;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_salvataggio);
		setTitle(R.string.percorso_di_salvataggio_predefinito);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ActivityFileManagerSalva.this);
		preferencesEditor = sharedPref.edit();

		
		storageRoots = FileUtils.listStorageRoots();
		
		imagebuttonSfogliaSalvataggio = (ImageButton)findViewById(R.id.imageButtonSfogliaSalvataggio);
		
		// Hidden from the start; updateStorageButton is the method that can show it and wire it to
		// the storage chooser.
		imagebuttonSfogliaSalvataggio.setVisibility(View.GONE);
		
		
		
		// Paired with the decrement in onDestroy; goUp compares the total with 1.
		activeInstances++;

		Button buttonPerSalvataggio = (Button) findViewById(R.id.buttonPerSalvare);
		buttonPerSalvataggio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the shown folder as the default only if it can be written. An unwritable
				// folder leaves the preference untouched and shows an access-denied toast.
				if (percorso!=null) {
					if (new File(percorso).canWrite()) {
						textViewPathSalvataggio.setText(percorso);
						preferencesEditor.putString("PERCORSO_SALVATAGGIO",
								percorso);
						preferencesEditor.commit();

					} else {
						Toast.makeText(ActivityFileManagerSalva.this,
								getText(R.string.accesso_negato),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		
		textViewSpazioDisponibileSalvataggio = (TextView) findViewById(R.id.textViewSpazioDisponibile);
		
		// trovo storage
		external_storage = Environment.getExternalStorageDirectory();

		// cattura Intent
		salvataggioVieneDa = getIntent();

		// The folder to open is chosen in this order: the 'percorso' extra, then the saved
		// preference, then the external storage root.
		percorso = salvataggioVieneDa.getStringExtra("percorso");
		
		
		if (percorso == null) {
			SharedPreferences percorsoSalva = PreferenceManager.getDefaultSharedPreferences(this);
			percorso = percorsoSalva.getString("PERCORSO_SALVATAGGIO", Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		percorsoDefault = Environment.getExternalStorageDirectory().toString();
		
		// A missing folder is created when its parent exists. Otherwise the code falls back to
		// '<storage root>/<app_name_base> <nome_dir_salvataggio>', the same path
		// ActivityPreferenze.defaultSavePath builds. Example: for /sdcard/A/B with /sdcard/A
		// present, B is created; with /sdcard/A absent, the fallback folder is used instead.
		File saveH = new File(percorso);
		File saveP = saveH.getParentFile();
		
		if (!saveH.exists()) {
			if (saveP.exists()) {
				saveH.mkdir();
			}else{
				String newPDirSalvataggio = File.separator + getString(R.string.app_name_base)+ " " + getString(R.string.nome_dir_salvataggio);
				newPDirSalvataggio = Environment.getExternalStorageDirectory().toString()
						+ newPDirSalvataggio;
				saveH = new File(newPDirSalvataggio);
				saveH.mkdir();
			}
		}
		
		// Reassigned so that percorso names the fallback folder when that branch was taken.
		percorso = saveH.toString();
		
		

		textViewPercorso = (TextView) findViewById(R.id.textViewPathAttuale);
		list = (ListView) findViewById(R.id.listViewSalvataggio);

		// textViewPercorso, list and textViewSpazioDisponibileSalvataggio must already be bound,
		// since loadDirectory writes to all three. textViewPathSalvataggio is bound later because
		// only the save button and onResume use it.
		loadDirectory(percorso);

		Button buttonHome = (Button) findViewById(R.id.buttonSalvataggioInizio);

		buttonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityFileManagerSalva.this,
						ActivityFileManagerSalvaHome.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if the home activity is already in the task, the
				// stacked instances of this screen above it are finished instead of adding another
				// screen.
				i.putExtra("percorso", percorsoDefault);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		Button buttonSu = (Button) findViewById(R.id.buttonSalvataggioSu);

		buttonSu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {

				// Tapping a folder does not reload in place. It starts a new instance for that
				// folder, which adds a screen and raises activeInstances, so back and goUp return
				// to the parent's screen.
				File file = adapter.getItem(position);

				Intent caricadir = new Intent(ActivityFileManagerSalva.this,
						ActivityFileManagerSalva.class);
				caricadir.putExtra("percorso", file.toString());
				startActivity(caricadir);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> l, View v,
					final int position, long id) {
				// Dialog item indexes: 0 is rename, 1 is delete, and 2 is cancel, which falls to
				// the default branch.
				final CharSequence[] items = {
						getString(R.string.rinomina),
						getString(R.string.elimina), getString(R.string.annulla) };
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFileManagerSalva.this);
				
				builder.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						
						switch (item) {
						
						case 0:
							final File scelta = adapter.getItem(position);

							
							// Captured before the name prompt opens; the OK handler rebuilds both
							// paths from them.
							final String oldName = scelta.getName();
							final String parentName = scelta.getParent();
							
							AlertDialog.Builder alert = new AlertDialog.Builder(ActivityFileManagerSalva.this);

							alert.setTitle(getString(R.string.rinomina)+"  "+oldName);
							alert.setMessage(getString(R.string.digitare_il_nuovo_nome));
							
							final EditText inputName = new EditText(ActivityFileManagerSalva.this);
							inputName.setSingleLine();
							
							alert.setView(inputName);
							
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								
								File newFile;
								File oldFile;

								public void onClick(DialogInterface dialog, int whichButton) {
									
									
									
									// Example: parent /sdcard/Docs, old name A and typed name B
									// give a rename from /sdcard/Docs/A to /sdcard/Docs/B. The
									// typed text is not trimmed.
									StringBuilder path = new StringBuilder(parentName);
									path.append(File.separator);
									
									oldFile = new File(path.toString()+oldName);
									newFile = new File(path.toString()+inputName.getText().toString());
									
									// An existing target is refused with a message before renameTo
									// is tried.
									if (newFile.exists()) {
										
										AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFileManagerSalva.this);
										
										builder.setMessage(getString(R.string.file)+" "+newFile.getName()+" "+getString(R.string.esistente_impossibile_rinominare))
					         		       .setCancelable(false)
					         		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					            		           public void onClick(DialogInterface dialog, int id) {
					            		        	   dialog.cancel();
					        		           }
					        		       });
										
										AlertDialog alert = builder.create();
				         		       alert.show();
				         		       
									}else{
										// renameTo reports failure by returning false, which is
										// shown as an error dialog; nothing is thrown.
										boolean succes = oldFile.renameTo(newFile);
										
										if (succes) {
											
											// When the renamed folder is exactly the saved
											// default, the preference is moved to the new path.
											// compareTo returning 0 means the two strings are
											// identical, and the default argument only matters
											// when nothing is saved.
											SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(ActivityFileManagerSalva.this);
											
											// cambiare chiave del percorso salvataggio se ha lo stesso nome
											
											
											if (spref.getString("PERCORSO_SALVATAGGIO", ActivityPreferenze.defaultSavePath(ActivityFileManagerSalva.this))
													.compareTo(oldFile.toString()) == 0) {
												
												SharedPreferences.Editor editor = spref.edit();
												editor.remove("PERCORSO_SALVATAGGIO");
												editor.putString("PERCORSO_SALVATAGGIO", newFile.toString());
												editor.commit();
												
												
											}
											
											
											// Reloads the parent listing in this same instance,
											// not in a new screen.
											loadDirectory(parentName);
										}else{
											AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFileManagerSalva.this);
											
											builder.setMessage(getString(R.string.impossibile_rinominare)+"\n !")
						         		       .setCancelable(false)
						         		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						            		           public void onClick(DialogInterface dialog, int id) {
						            		        	   dialog.cancel();
						        		           }
						        		       });
											
											AlertDialog alert = builder.create();
					         		       alert.show();
										}
									
									}
									
								}
								
								
							});
							
							// If it cancel
							alert.setNegativeButton(getString(R.string.annulla), null);
							
							// The keyboard is forced open for the prompt, then the field is filled
							// with the old name and the selection is extended to the end of the
							// text.
							AlertDialog promptDialog = alert.show();
							promptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

							inputName.setText(oldName);
							inputName.extendSelection(inputName.getText().length());
							
							
							break;
						case 1:
							final File caricaFile = adapter.getItem(position);

							AlertDialog.Builder elimina = new AlertDialog.Builder(ActivityFileManagerSalva.this);
							
							elimina.setTitle(getString(R.string.eliminare_il_file))
			         		   
			         		       .setMessage(caricaFile.getName())
			         		       .setCancelable(false)
			         		       .setPositiveButton(getString(R.string.elimina), new DialogInterface.OnClickListener() {
			         		           public void onClick(DialogInterface dialog, int id) {
			         		        	   
			         		        	   // The parent is read before deleting so the same
			         		        	   // listing can be reloaded afterwards.
			         		        	   String dirName = caricaFile.getParent().toString();
			         		        	   
			         		        	   // File.delete removes a directory only when it is
			         		        	   // empty. A folder with contents therefore shows the
			         		        	   // failure toast and stays listed.
			         		        	   boolean cancella = caricaFile.delete();
			         		        	   if(!cancella) {
			         		        		   Toast toast = Toast.makeText(ActivityFileManagerSalva.this, getString(R.string.impossibile_eliminare), Toast.LENGTH_SHORT);
			         		        		   toast.setGravity(Gravity.CENTER_HORIZONTAL, 1, 1);
			         		        		   toast.show();
			         		        	   } else {
			         		        		   
			         		        		   loadDirectory(dirName);
			         		        	   }
			         		           }
			         		       })
			         		       .setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
			         		           public void onClick(DialogInterface dialog, int id) {
			         		                dialog.cancel();
			         		           }
			         		       });
			         		AlertDialog eliminaDialog = elimina.create();
			         		eliminaDialog.show();
							
							break;
						default:
							dialog.cancel();
						}
						

					}
				});
				
				AlertDialog alert = builder.create();

				alert.show();
				// Returning true consumes the long press, so a normal click is not also delivered.
				return true;
			}
		});

		
		
		
		textViewPathSalvataggio = (TextView) findViewById(R.id.textViewPathSalvataggio);
		
		
		
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The first item of the inflated menu gets the new-folder action.
		getMenuInflater().inflate(R.menu.file_manager_salvataggio_actions, menu);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityFileManagerSalva.this);

				alert.setTitle(getString(R.string.digitare_nome_cartella));
				                             
				            
				final EditText inputName = new EditText(ActivityFileManagerSalva.this);
				inputName.setSingleLine();
				
				alert.setView(inputName);
				
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// The name is trimmed, and an empty name is ignored without feedback.
						String value = inputName.getText().toString().trim();
						
						if (value.length() > 0 ) {
							// Creates the folder inside percorso. On success this instance moves
							// into the new folder instead of starting a new screen. If mkdir
							// returns false, for example because the name already exists, a toast
							// is shown.
							File newFile = new File(percorso + File.separator + value);
							boolean succes = newFile.mkdir();
							
							
							if (!succes) {
								Toast toast = Toast.makeText(ActivityFileManagerSalva.this, getString(R.string.impossibile_creare_la_cartella), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL, 1, 1);
								toast.show();
							} else {
								
								loadDirectory(newFile.toString());
							}
							
						}
					}
				});

				// If it cancel
				
				alert.setNegativeButton(getString(R.string.annulla), null);
				
				AlertDialog promptDialog = alert.show();
				promptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				
				
				
				// Returning false lets the menu's normal item handling continue after the prompt
				// is shown.
				return false;
			}
		});
	    // Returning true makes the menu display.
	    return true;
	}

/**
 * There are two paths. The last live instance, on a non-root path, opens the home activity on the
 * parent folder, clearing the stack above it with no animation. Any other instance finishes, which
 * returns to the stacked screen of the parent folder.
 */
private void goUp() {
		
		// Counts the non-empty path segments: /storage/emulated/0 gives 3 and / gives 0, so at the
		// root the screen just finishes.
		StringTokenizer tk = new StringTokenizer(percorso, File.separator);
		int numero = tk.countTokens();
		
        if (numero > 0 && activeInstances == 1) {
			
			Intent backToInizialFolder = new Intent(ActivityFileManagerSalva.this, ActivityFileManagerSalvaHome.class);
			String newPercorso = new File(percorso).getParentFile().toString();
			backToInizialFolder.putExtra("percorso", newPercorso);
			backToInizialFolder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
            backToInizialFolder.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(backToInizialFolder);
			
        } else {
        	finish();
		}
	}
	


	/**
	 * Acts only when there are two or more roots. Choosing one makes it both the current folder
	 * and the Home target, then reloads the list.
	 */
	private void showStorageChooser() {

		if (storageRoots.length > 1) {

			AlertDialog.Builder storageDialog = new AlertDialog.Builder(this);
			storageDialog.setTitle(getString(R.string.unita_di_memoria));
			storageDialog.setIcon(R.mipmap.ic_cartella);
			storageDialog.setItems(storageRoots, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    	textViewPercorso.setText(storageRoots[which]);
			    	percorso = percorsoDefault = storageRoots[which];
			    	loadDirectory(percorsoDefault);
			    	updateFreeSpace();
			    }
			});
			AlertDialog storageChooser = storageDialog.create();
			storageChooser.show();
		}
	}

	protected void updateStorageButton() {
		
		// Shows the browse button, wired to the chooser, only when at least two storage roots
		// exist; otherwise the button is hidden.
		if (storageRoots.length < 2) {
			imagebuttonSfogliaSalvataggio.setVisibility(View.GONE);
		} else {
			imagebuttonSfogliaSalvataggio.setVisibility(View.VISIBLE);
			imagebuttonSfogliaSalvataggio.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					showStorageChooser();
				}
			});
		}
	}

	protected void loadDirectory(String path) {
		// percorso is set before listing, so it changes even when listing fails; in that case the
		// old list and path label stay and an access-denied toast is shown.
		percorso = path;

		
		File dir = new File(path);
		File[] fileArray = dir.listFiles(new FileFilter() {
		    
		    public boolean accept(File file) {
		        // Only visible subdirectories are listed; plain files never appear.
		        return file.isDirectory() && ! file.isHidden();
		    }
		});

		// listFiles returns null when the path is not a directory that can be listed.
		if (fileArray != null) {
			adapter = new FileListAdapter(this, fileArray);

			list.setAdapter(adapter);
			// Reapplies the scroll saved in onPause, or the top of the list before any pause.
			list.setSelectionFromTop(saveScrollPosition, saveScrollOffset);

			
			textViewPercorso.setText(path);
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.accesso_negato), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 1, 1);
			toast.show();
			
		}
		
		// Runs whether or not the listing succeeded, using the possibly new percorso.
		updateFreeSpace();
	}

	protected void updateFreeSpace() {
		

		// Shows the usable space of the current folder, formatted by FileUtils.
		textViewSpazioDisponibileSalvataggio.setText(getString(R.string.spazio_disponibile) +" "+FileUtils.formatSize(FileUtils.getUsableSpace(new File(percorso))));

	}

	
	@Override
	public void finish() {
		// Every finish, including back presses and goUp, returns RESULT_CANCELED with the current
		// folder in the 'percorso' extra to whatever started this screen.
		Intent i = new Intent();
		i.putExtra("percorso", percorso);
		setResult(RESULT_CANCELED,i);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the increment in onCreate.
		activeInstances--;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved for loadDirectory: the first visible row and the pixel top of its view, or 0 when
		// no row is shown.
		saveScrollPosition = list.getFirstVisiblePosition();
		
		View v = list.getChildAt(0);
		saveScrollOffset = (v == null) ? 0 : v.getTop();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Disables the transition animation when returning to this screen.
		overridePendingTransition(0, 0);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActivityFileManagerSalva.this);
		// Re-reads the saved folder on every resume, because another instance or the preferences
		// screen may have changed it while this one was paused.
		String percorsoSalvataggio = sharedPref.getString("PERCORSO_SALVATAGGIO", ActivityPreferenze.defaultSavePath(ActivityFileManagerSalva.this));
		
		textViewPathSalvataggio.setText(percorsoSalvataggio);
	}
}
