/*
 * Pastes the paths in ClipboardState into a destination folder on a background thread, either as a
 * copy or as a move. The worker builds the top-level destinations, expands them with FileCopyPlan
 * into pairs and sizes the sources for the progress dialog. It then either moves by renaming on
 * the same storage, or goes pair by pair copying and, for a move, deleting sources. UI work is
 * posted to the handler. When a destination exists, the worker shows PasteChoiceDialog and blocks
 * on a counting semaphore until a button stores a ConflictChoice and releases it. Changed paths go
 * to a media scanner whose callback posts finishedCallback. Set both callbacks before runTransfer.
 */
package it.zab.bert.witransfer;

import android.os.Handler;
import android.view.View;

import it.zab.bert.witransfer.ActivityFileManagerInvio.ClipboardState;
import it.zab.bert.witransfer.ActivityFileManagerInvio.ConflictChoice;
import it.zab.bert.witransfer.FileCopyPlan.FilePair;
import it.zab.bert.witransfer.dialog.PasteChoiceDialog;
import it.zab.bert.witransfer.dialog.ProgressDialog2;
import it.zab.bert.witransfer.util.CountingSemaphore;
import it.zab.bert.witransfer.util.FileUtils;
import it.zab.bert.witransfer.util.FileUtils.CopyListener;
import it.zab.bert.witransfer.util.FileUtils.FileCopier;
import it.zab.bert.witransfer.util.FileUtils.FolderSizer;
import it.zab.bert.witransfer.util.FileUtils.PathPrefixMatcher;
import it.zab.bert.witransfer.util.FileWalker;
import it.zab.bert.witransfer.util.FileWalker.FileVisitor;
import it.zab.bert.witransfer.util.MediaScanNotifier;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileTransferTask
 {
  private ActivityFileManagerInvio     activity;
  private Handler                      handler;

  private Runnable                     finishedCallback;
  private Runnable                     startedCallback;
  private ProgressDialog2              progressDialog;
  private PasteChoiceDialog            dialog;
  /**
   * Starts with zero permits, so each acquire waits for one release from a dialog button; one
   * prompt pairs with one release.
   */
  private CountingSemaphore            progressTracker;
  /**
   * Null until the first prompt is answered; with applyToAll set, the stored value then decides
   * every later conflict.
   */
  private ConflictChoice              conflictPolicy;
  /**
   * Copied from the dialog's checkbox on each answer; while true, later conflicts reuse
   * conflictPolicy without asking.
   */
  private boolean                      applyToAll = false;
  private File                         destinationDir;
  /**
   * Set by the progress dialog's cancel button; the copy loop stops before the next pair.
   */
  private boolean                      cancelled  = false;
  private MediaScanNotifier            mediaScanner;


  public FileTransferTask(final Handler handler,
                          ActivityFileManagerInvio activity,
                          File destinationDir)
   {
    this.handler = handler;
    this.activity = activity;
    this.destinationDir = destinationDir;
    this.progressTracker = new CountingSemaphore(0);
    this.mediaScanner = new MediaScanNotifier(activity);
    // finishedCallback is posted rather than run, so it runs on the handler's thread whatever
    // thread the scanner calls back on.
    this.mediaScanner.setCallback(new Runnable()
     {

      @Override
      public void run()
       {
        handler.post(finishedCallback);
       }
     });

   }


  /**
   * Handles one plan entry as a copy. A file whose destination exists prompts unless applyToAll is
   * set, then follows conflictPolicy. A missing destination is copied unless the policy is
   * annulla. A directory is only created. Returns false for a file that was not copied, so a move
   * keeps its source.
   */
  private boolean resolveCopyConflict(FileCopier copier,
                                   final ProgressDialog2 progressDialog,
                                   final File source,
                                   final File destination,
                                   CountingSemaphore progressTracker)
   {
    // A source that is already gone, for example one renamed away earlier, counts as not copied.
    if (!source.exists()) return false;
    // Each call installs a fresh listener; progress is posted to the handler, and the byte count
    // is cast to int for the dialog.
    copier.setListener(new CopyListener()
     {

      @Override
      public void onProgress(final long bytesCopied)
       {
        handler.post(new Runnable()
         {

          @Override
          public void run()
           {
            progressDialog.setProgress((int) bytesCopied);

           }
         });

       }
     });


    if (source.isFile())
     {
      if (destination.exists())
       {
        if (!applyToAll)
         {
          // The prompt is posted, then this worker thread blocks in acquire until the user
          // answers; conflictPolicy is read only after that.
          handler.post(new Runnable()
           {

            @Override
            public void run()
             {
              dialog.setMessage(activity.getString(R.string.file) + " " +
                                destination.getName() + " " +
                                activity.getString(
                                                   R.string.esistente))
                    .show();
             }
           });

          progressTracker.acquire();
         }
        // With applyToAll already set there is no prompt and the stored policy is used. annulla
        // falls to default, and the method returns false and keeps the existing file.
        switch (conflictPolicy)
         {
          // Copies to the first numbered name that is free; a failed or stopped copy is not
          // retried.
          case aggiungi:
           String incrementedDestination = destination.getAbsolutePath();
           do
            {
             incrementedDestination = FileUtils.incrementNumberedName(
                                  incrementedDestination);
            }
           while (new File(incrementedDestination).exists());
           return copier.copy(source, new File(incrementedDestination), false);

          case sostituisci:
           // Replacing a file with itself is skipped, and the method then returns false.
           if (!source.equals(destination))
             return copier.copy(source, destination, true);
           break;
          default:
           break;
         }
       }
      else
       {
        // Before any prompt, conflictPolicy is null, which is not annulla, so a free destination
        // is copied.
        if ((conflictPolicy != ConflictChoice.annulla) &&
            !source.equals(destination))
         {
          return copier.copy(source, destination, false);
         }
       }

     }
    else
     {
      // directory
      if ((conflictPolicy != ConflictChoice.annulla) && !destination.exists())
      {
       destination.mkdirs();
      }
      return true;
     }
    return false;
   }


  /**
   * Moves one entry by renaming. An existing destination prompts unless applyToAll is set.
   * aggiungi renames the source to the first numbered name not on disk. sostituisci renames over
   * the destination unless it is the source itself. annulla leaves both in place. A free
   * destination is renamed to unless the policy is annulla.
   */
  private void resolveMoveConflict(File source, final File destination,
                                   CountingSemaphore progressTracker)
   {
    if (destination.exists())
     {

      if (!applyToAll)
       {
        this.handler.post(new Runnable()
         {

          @Override
          public void run()
           {
            dialog.setMessage(activity.getString(R.string.file) + ":\n" +
                              destination.getName() + "\n" +
                              activity.getString(
                                                 R.string.esistente) +
                              ".").show();
           }
         });

        progressTracker.acquire();
       }
      switch (conflictPolicy)
       {
        case aggiungi:
         String incrementedPath = destination.getAbsolutePath();
         boolean exists;
         do
          {
           incrementedPath = FileUtils.incrementNumberedName(
                                incrementedPath);
           File incrementedFile = new File(incrementedPath);

           if (incrementedFile.exists())
             exists = true;
           else
            {
             // The first free numbered name ends the loop, and that file is queued for the media
             // scanner.
             source.renameTo(incrementedFile);
             mediaScanner.addFile(incrementedFile);
             exists = false;
            }
          }
         while (exists);
         return;

        case sostituisci:
         if (!source.equals(destination))
          {
           // Leaves the switch to reach the plain rename below, with the same destination path.
           break;
          }
         else
          {
           return;
          }
        default:
         return;
       }
     }
    else if (conflictPolicy == ConflictChoice.annulla)
     {
      return;
     }
    source.renameTo(destination);
    // Both the old and the new path are queued for the scanner.
    mediaScanner.addFile(source).addFile(destination);
   }


  /**
   * Computes the top-level destination for each clipboard path. An existing folder prompts once
   * unless applyToAll is set, and under aggiungi a name on disk becomes a numbered one not yet on disk.
   */
  private ArrayList<String> buildDestinationPaths()
   {
    ArrayList<String> destinationPaths = new ArrayList<String>();
    // Each entry maps to the destination folder plus the entry's own name; e.g. /sd/Pics pasted
    // into /ext gives /ext/Pics.
    for (Iterator it = ClipboardState.paths.iterator(); it.hasNext(); )
     {
      String path = (String) it.next();
      final File source = new File(path);
      final File destination = new File(destinationDir + File.separator +
                                        source.getName());

      // Ask once about an existing destination folder
      if (source.isDirectory() && destination.exists() && !applyToAll)
       {
        handler.post(new Runnable()
         {

          @Override
          public void run()
           {
            dialog.setMessage(activity.getString(R.string.cartella) + " " +
                              destination.getName() + " " +
                              activity.getString(
                                                 R.string.esistente))
                  .show();
           }
         });

        progressTracker.acquire();

       }

      // With the add policy, a name that exists gives way to a numbered one that does not; a free
      // name stays
      String resolvedDestination = destination.getAbsolutePath();
      // Guarded because conflictPolicy is null until a prompt has been answered; under sostituisci
      // and annulla the plain name stays.
      if (conflictPolicy != null) switch (conflictPolicy)
       {
         case aggiungi:
          while ((new File(resolvedDestination)).exists())
           {
            resolvedDestination = FileUtils.incrementNumberedName(
                                    resolvedDestination);
           }
          break;
         default:
          break;
       }
      destinationPaths.add(resolvedDestination);
     }
    return destinationPaths;
   }


  /*
   * Runs the paste on a background thread, asking the user how to resolve
   * conflicts with existing files.
   */

  protected void runTransfer()
   {
    // Created on the calling thread; after this, the worker touches it only through posted
    // runnables.
    progressDialog = new ProgressDialog2(activity);
    Thread t = new Thread()
     {

      public void run()
       {
        handler.post(FileTransferTask.this.startedCallback);
        /*
         * Prepare to obtain conflict resolution when writing to an existing
         * file or directory
         */
        handler.post(new Runnable()
         {
          @Override
          public void run()
           {
            FileTransferTask.this.dialog =
                             (new PasteChoiceDialog(activity))
                                  .setApplyAllVisible(true)
                                  .setOnAddListener(new View.OnClickListener()
                                   {
                                    @Override
                                    public void onClick(View v)
                                     {
                                      FileTransferTask.this.conflictPolicy = ConflictChoice.aggiungi;
                                      FileTransferTask.this.applyToAll = dialog.getApplyToAll();
                                      FileTransferTask.this.progressTracker.release();
                                     }
                                   }
                                  )
                                  .setOnReplaceListener(new View.OnClickListener()
                                   {
                                    @Override
                                    public void onClick(View v)
                                     {
                                      FileTransferTask.this.conflictPolicy = ConflictChoice.sostituisci;
                                      FileTransferTask.this.applyToAll = dialog.getApplyToAll();
                                      FileTransferTask.this.progressTracker.release();
                                     }
                                   }
                                  )
                                  .setOnCancelListener(new View.OnClickListener()
                                   {
                                    @Override
                                    public void onClick(View v)
                                     {
                                      // Cancel also runs finishedCallback at once on the click's
                                      // thread, before the worker is released.
                                      FileTransferTask.this.conflictPolicy = ConflictChoice.annulla;
                                      FileTransferTask.this.applyToAll = dialog.getApplyToAll();
                                      if (finishedCallback != null)
                                        finishedCallback.run();
                                      FileTransferTask.this.progressTracker.release();
                                     }
                                   }
                                  );
           }
         }
        );

        final FileCopier copier = new FileCopier();

        /*
         * Let the progress dialog stop the transfer
         */
        handler.post(new Runnable()
         {
          @Override
          public void run()
           {
            progressDialog.setOnCancelListener(new View.OnClickListener()
             {
              @Override
              public void onClick(View v)
               {
                cancelled = true;
                copier.stop();
               }
             });
           }
         }
        );
        // With nothing on the clipboard, the transfer goes straight to refreshing the list.
        if (ClipboardState.paths != null)
         {
          // Kept in a local because the loop below clears ClipboardState.paths.
          ArrayList<String> sources = ClipboardState.paths;

          ArrayList<String> destinations = buildDestinationPaths();

          ArrayList<FilePair> copyPlanList = (new FileCopyPlan(sources,
                                                               destinations))
                                                   .getPairs();

          // The total size of all sources becomes the progress maximum.
          FolderSizer folderSizer = new FolderSizer();
          folderSizer.measure(sources);
          final long totalBytes = folderSizer.getTotalBytes();

          handler.post(new Runnable()
           {
            @Override
            public void run()
             {

              FileTransferTask.this.progressDialog.
                                   setMax(totalBytes).show();
              progressDialog.setTitle(ClipboardState.copyMode
                 ? activity.getString(R.string.copia_in_corso)
                 : activity.getString(R.string.spostamento_in_corso));
              FileTransferTask.this.progressDialog.show();
             }
           });

          PathPrefixMatcher prefixMatcher = new PathPrefixMatcher(
                  FileUtils.listStorageRoots());

          // Decided from the first pair only: if its source and destination share a storage root
          // from listStorageRoots, the whole paste counts as same-storage. An empty plan never
          // does.
          boolean sameFileSystemMove = copyPlanList != null
                                       && copyPlanList.size() > 0
                                       && prefixMatcher.sameRoot(
                   copyPlanList.get(0).source.getAbsolutePath(),
                   copyPlanList.get(0).destination.getAbsolutePath());

          if (sameFileSystemMove)
           {
            // copyMode false means move; a copy on the same storage goes through the loop
            // below.
            if (!ClipboardState.copyMode)
             {
              // Goes backwards so each folder comes after its contents. A source folder that still
              // exists after its rename is deleted, which removes it only if it is empty.
              for (int i = copyPlanList.size() - 1; i >= 0; i--)
               {
                /* Same storage: move by renaming, deepest entries first,
                 * removing the emptied source directories. */
                FilePair pair = copyPlanList.get(i);
                resolveMoveConflict(pair.source,
                                    pair.destination,
                                    progressTracker);
                if (pair.source.exists() && pair.source.isDirectory())
                    pair.source.delete();
                mediaScanner.addFile(pair.source);
                mediaScanner.addFile(pair.destination);
               }
             }
           }

          /*
           * Having already handled the move conflicts in the same partition,
           * the following ops are always copies, for which conflict
           * resolution occurs in resolveCopyConflict()
           */

          ArrayList<File> movedFolders = new ArrayList<File>();
          // For a same-storage move neither branch applies, and each pass only clears the
          // clipboard.
          for (FilePair pair : copyPlanList)
           {
            if (cancelled) break;
            // A copy keeps the sources.
            if (ClipboardState.copyMode)
             {
              resolveCopyConflict(copier,
                                  progressDialog,
                                  pair.source,
                                  pair.destination,
                                  progressTracker);
              // The destination is queued whether or not anything was copied.
              mediaScanner.addFile(pair.destination);
              continue;
             }
            else
            if (!sameFileSystemMove)
             {
              boolean copied = resolveCopyConflict(copier,
                                  progressDialog,
                                  pair.source,
                                  pair.destination,
                                  progressTracker);
              mediaScanner.addFile(pair.destination);
              // Files are deleted as soon as they are copied; directories are collected and
              // removed after the loop. Nothing is deleted once cancelled, nor a file left
              // uncopied.
              if (copied && pair.source.exists() && !cancelled)
               {
                if (pair.source.isFile())
                    pair.source.delete();
                else
                  movedFolders.add(pair.source);
               }

             }
            // Cleared on each pass, so the paste cannot be repeated; with an empty plan the
            // clipboard stays as it was.
            ClipboardState.paths = null;
           }
          /*
           * For move operation across different partitions or storage
           * devices, the emptied source folders are removed, deepest first.
           */
          FileWalker walker = new FileWalker();
          walker.setVisitor(new FileVisitor()
           {

            @Override
            public void visit(File f)
             {
              // Deletes each visited folder that the move has emptied and reports it to the media
              // scanner. A file still here was not moved, and it keeps its folder.
              if (f.isDirectory()) f.delete();
              mediaScanner.addFile(f);

             }
           });
          for (File f : movedFolders ) walker.walk(f);
          // For a move, the top-level source folders are deleted as well. File.delete leaves a
          // directory that still has entries in place, and a file still here was not moved.
          if (!ClipboardState.copyMode)
           {

            for (Iterator it = sources.iterator(); it.hasNext(); )
             {
              String path = (String) it.next();
              if ((new File(path)).isDirectory()) (new File(path)).delete();
              mediaScanner.addPath(path);
             }

           }

          // Dismisses the progress dialog on the handler's thread after all file work; flush then
          // hands the queued paths to the scanner.
          handler.post(new Runnable()
           {
            @Override
            public void run()
             {
              FileTransferTask.this.progressDialog.dismiss();
              progressDialog = null;
             }
           });
          mediaScanner.flush();
         }

        // Posted in every case, including an empty clipboard or a cancel, so the list shows the
        // folder's current contents.
        handler.post(new Runnable()
         {
          @Override
          public void run()
           {
            activity.refreshList();
           }
         });
       }
     };
    t.start();
   }


  public void setStartedCallback(Runnable startedCallback)
   {
    this.startedCallback = startedCallback;
   }


  public void setFinishedCallback(Runnable finishedCallback)
   {
    this.finishedCallback = finishedCallback;
   }
 }
