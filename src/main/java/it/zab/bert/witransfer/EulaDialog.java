/*
 * Shows an agreement dialog once per app version code, and records acceptance in the default
 * shared preferences under a key built from a fixed prefix and the version code. showEula reads
 * that flag and, while it is not yet set, builds an alert whose message is the update notes
 * followed by the agreement text. Agreeing stores the flag and runs the listener set through
 * setAcceptedListener. Disagreeing, or any key event on the dialog, ends the process. The listener
 * is read when the agree button is tapped, so set it before the user can answer.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import it.zab.bert.witransfer.common.ContextHolder;
import it.zab.bertolamidev.witransfer_free.R;

public class EulaDialog
 {

  /**
   * Prefix of the preference key: a version code of 12 gives the key eula_12, so raising the
   * version code shows the dialog again.
   */
  private static String eulaKeyPrefix = "eula_";
  /**
   * Runs at most once after acceptance and is then cleared.
   */
  private Runnable      acceptedListener = null;


  /**
   * Asks the package manager for this app's own package info; on NameNotFoundException the stack
   * trace is printed and null is returned.
   */
  protected static PackageInfo getPackageInfo2(Activity ctx)
   {
    PackageInfo pi = null;
    try
     {
      pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                                                  PackageManager.GET_ACTIVITIES);
     }
    catch (PackageManager.NameNotFoundException e)
     {
      e.printStackTrace();
     }
    return pi;
   }


  public void setAcceptedListener(Runnable r)
   {
    this.acceptedListener = r;
   }


  public void showEula(final Activity context)
   {
    PackageInfo versionInfo = getPackageInfo2(context);

    final String eulaKey = eulaKeyPrefix + versionInfo.versionCode;
    final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(
                                                                                   context);
    // A key that is not stored reads as false, so a fresh install or a new version code leads to
    // the dialog.
    boolean hasBeenShown = mPrefs.getBoolean(eulaKey, false);

    ContextHolder contextHolder = new ContextHolder(context);

    // When the flag is already set, nothing is shown and this call does not run the accepted
    // listener.
    if (hasBeenShown == false)
     {
      // Show the Eula
      String title = context.getString(R.string.app_name) + " v " +
                     versionInfo.versionName;
      // Includes the updates as well so users know what changed.
      String message = context.getString(
                          R.string.aggiornamenti) + "\n\n" +
                       context.getString(R.string.eula);

      AlertDialog.Builder builder = new AlertDialog.Builder(context)
                 .setTitle(title)
                 .setMessage(message);


      builder.setPositiveButton(R.string.agree,
                                new DialogInterface.OnClickListener()
                                 {

                                  @Override
                                  public void onClick(DialogInterface dialog,
                                                      int which)
                                   {
                                    // Mark this version as read.
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean(eulaKey, true);
                                    // commit writes synchronously, so the flag is stored before
                                    // the dialog closes and the listener runs.
                                    editor.commit();
                                    dialog.dismiss();
                                    if (acceptedListener != null)
                                     {
                                      acceptedListener.run();
                                      // Clearing the field keeps a second tap from running the
                                      // listener again.
                                      acceptedListener = null;
                                     }

                                   }


                                 })
              .setNegativeButton(R.string.disagree,
                                 new DialogInterface.OnClickListener()
                                  {

                                   @Override
                                   public void onClick(DialogInterface dialog,
                                                       int which)
                                    {
                                     // Declining finishes the activity and then kills this app's
                                     // own process.
                                     context.finish();
                                     android.os.Process.killProcess(
                                                                    android.os.Process.myPid());

                                    }


                                  }
                                 ).setOnKeyListener(new DialogInterface.OnKeyListener()
       {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event)
         {
          // Every key event delivered to the dialog, the back key included, kills the process;
          // returning true marks the event as handled.
          android.os.Process.killProcess(android.os.Process.myPid());
          return true;
         }
       }
                            )
              .create()
              .show();
     }
   }

 }
