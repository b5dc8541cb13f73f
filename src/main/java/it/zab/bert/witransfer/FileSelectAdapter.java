/*
 * List adapter for a file browser screen. Before storing the items, it hands them to FileSorter
 * with a case-insensitive name comparator. It draws each row with an icon, the name and the
 * modification time, and it tracks selected positions in a boolean array that runs parallel to the
 * item list. Each selection change notifies a listener. copySelected and moveSelected load the
 * selected absolute paths into the shared ClipboardState and toggle the activity's paste action.
 * startSizeCalculation starts a background walk over the selected items that counts files, folders
 * and bytes, then hands the totals to the activity.
 */
package it.zab.bert.witransfer;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zab.bert.witransfer.ActivityFileManagerInvio.ClipboardState;
import it.zab.bert.witransfer.model.FileSorter;
import it.zab.bert.witransfer.model.FileTypeClassifier.FileItem;
import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

class FileSelectAdapter extends ArrayAdapter<FileItem>
 {


  /**
   * Row widgets are cached in each row view's tag, so a recycled row does not look them up again.
   */
  class ViewHolder
   {
    public ImageView icon;
    public TextView nameView, descriptionView;
    public boolean selected;


   }


  private ArrayList<FileItem> items;
  private LayoutInflater      inflater;
  /**
   * Index i matches index i of items; the length is fixed when the adapter is built.
   */
  private boolean[]           selected;
  /**
   * Kept within 0..selected.length; allSelected and hasSelection read this count instead of
   * scanning the array.
   */
  private int                 selectedCount;
  private ActivityFileManagerInvio activity;
  private Runnable            selectionListener;
  private Drawable            folderIcon =
     this.getContext().getResources().getDrawable(R.mipmap.ic_cartella);
  /**
   * Replaced by each startSizeCalculation call; volatile so the worker thread sees the latest
   * instance.
   */
  private volatile SizeCalculator sizeCalculator = new SizeCalculator();

  private SizeTask sizeTask;


  class SizeCalculator
   {
    private long     totalSize      = 0;
    private int      fileCount      = 0;
    private int      directoryCount = 0;


    private volatile boolean cancelled = false;


    public SizeCalculator()
     {}


    /**
     * A folder counts itself and then its contents, and a file adds its length. A folder that
     * cannot be listed is still counted but adds nothing below it. The cancel flag is checked at
     * every entry, so a cancelled walk stops early with partial totals.
     */
    private void scan(File f)
     {
      if (cancelled) return;
      if (f.isDirectory())
       {
        this.directoryCount++;
        File[] children = f.listFiles();
        if (children == null) return;
        for (File c : children)
          this.scan(c);
       }
      else
       {
        this.totalSize += f.length();
        this.fileCount++;
       }
     }


    /**
     * Counters and the cancel flag are reset on every run. Example:
     * one selected folder holding files of 10 and 20 bytes gives 1 directory, 2 files and 30
     * bytes.
     */
    public void calculate()
     {
      cancelled = false;
      directoryCount = 0;
      fileCount = 0;
      totalSize = 0;
      // Reads the adapter's items and selection array from the worker thread as they are at that
      // moment.
      for (int i = 0; i < items.size(); i++)
        if (selected[i])
         {
          if (cancelled) return;
          scan(items.get(i).file);
         }
     }


    public void cancel()
     {
      cancelled = true;
     }


    /**
     * @return the fileCount
     */
    public int getFileCount()
     {
      return fileCount;
     }


    /**
     * @return the directoryCount
     */
    public int getDirectoryCount()
     {
      return directoryCount;
     }


    /**
     * @return the totalSize
     */
    public long getTotalSize()
     {
      return totalSize;
     }


   }


  private class SizeTask
      implements Runnable
   {

    /**
     * Cancels the calculator that the field holds right now, which is the running one when this is
     * called before the field is replaced.
     */
    public void cancel()
     {
      if (sizeCalculator != null) sizeCalculator.cancel();

     }


    @Override
    public void run()
     {
      // updateProgress gets whatever was counted, including partial totals after a cancel. The
      // calculator is the one of this run, even when a later run replaces the field.
      SizeCalculator sizeCalculator = FileSelectAdapter.this.sizeCalculator;
      sizeCalculator.calculate();
      int fileCount = sizeCalculator.getFileCount();
      long totalSize = sizeCalculator.getTotalSize();
      int directoryCount = sizeCalculator.getDirectoryCount();
      activity.updateProgress(fileCount, directoryCount, totalSize);

     }

   }


  public FileSelectAdapter(ActivityFileManagerInvio activity, int resource,
                           ArrayList<FileItem> objects) {
    super(activity, resource, objects);
    this.activity = activity;
    // Case-insensitive name order, e.g. "A.jpg" before "b.txt"; the raw Comparator casts each
    // element to FileItem.
    FileSorter.sort(objects, new Comparator()
     {
      public int compareFiles(FileItem object1, FileItem object2)
       {
        return object1.file.getName().compareToIgnoreCase(
                                                          object2.file.getName());
       }


      @Override
      public int compare(Object lhs, Object rhs)
       {
        return compareFiles((FileItem) lhs, (FileItem) rhs);
       }


     });
    inflater = activity.getLayoutInflater();

    this.items = objects;
    // All positions start unselected.
    this.selected = new boolean[objects.size()];
   }


  public File getFile(int position)
   {
    return items.get(position).file;
   }


  public void cancelSizeTask()
   {
    if (sizeTask != null) sizeTask.cancel();
   }


  protected void setSelected(int position, boolean selected)
   {

    // With 3 items and a count of 3, another select leaves 3; with a count of 0, an unselect
    // leaves 0. The count changes even when the position already had that state.
    if (selected)
      selectedCount += (selectedCount < this.selected.length) ? 1 : 0;
    else
      selectedCount -= (selectedCount > 0) ? 1 : 0;


    this.selected[position] = selected;
    // Redraws the rows so the selection background updates, then tells the listener, which then
    // sees the new count.
    this.notifyDataSetChanged();
    if (selectionListener != null) this.selectionListener.run();

   }


  public void setSelectionListener(Runnable listener)
   {
    this.selectionListener = listener;
   }


  public boolean allSelected()
   {
    return selectedCount == selected.length;
   }


  public boolean isSelected(int position)
   {
    return this.selected[position];
   }


  public boolean hasSelection()
   {
    return this.selectedCount > 0;
   }


  /**
   * Fills the clipboard for a copy (copyMode true), which keeps the sources. With nothing
   * selected, only the paste action is hidden and the clipboard is left as it was.
   */
  public void copySelected()
   {
    int count = 0;
    // Counts from the array, not from selectedCount.
    for (boolean c : selected)
      if (c) count++;
    if (count > 0)
     {
      ClipboardState.paths = new ArrayList<String>();
      // The folder being shown is stored as the clipboard's source folder.
      ClipboardState.sourceDir = activity.getCurrentPath();
      ClipboardState.copyMode = true;
      for (int i = 0; i < items.size(); i++)
       {
        if (selected[i])
         {
          FileItem file = items.get(i);
          // Clears any cut mark left by an earlier move, so the row draws normally again.
          file.checked = false;
          ClipboardState.paths.add(file.file.getAbsolutePath());
         }
       }
      activity.setPasteVisible(true);
     }
    else
      this.activity.setPasteVisible(false);


    notifyDataSetChanged();
   }


  /**
   * Fills the clipboard for a move (copyMode false) and flags each item as checked, which getView
   * draws with the cut background.
   */
  public void moveSelected()
   {
    int count = 0;
    for (boolean c : selected)
      if (c) count++;
    if (count > 0)
     {
      ClipboardState.paths = new ArrayList<String>();
      ClipboardState.sourceDir = activity.getCurrentPath();
      ClipboardState.copyMode = false;
      for (int i = 0; i < items.size(); i++)
       {
        if (selected[i])
         {
          FileItem file = items.get(i);
          file.checked = true;
          ClipboardState.paths.add(file.file.getAbsolutePath());
         }
       }
      this.activity.setPasteVisible(true);
     }
    else
      this.activity.setPasteVisible(false);
   }


  public ArrayList<String> getSelectedPaths()
   {
    ArrayList<String> ret = new ArrayList<String>();
    for (int i = 0; i < items.size(); i++)
     {
      if (selected[i]) ret.add(items.get(i).file.getAbsolutePath());
     }
    return ret;
   }


  protected void startSizeCalculation()
   {
    // The status is set on the calling thread; the totals arrive later through updateProgress,
    // called from the worker thread.
    this.activity.setStatus(
                    this.activity.getString(
                                  R.string.calcolo_dimensioni_in_corso));
    // One SizeTask is shared by all runs, and each run gets its own SizeCalculator. A running
    // walk is flagged as cancelled before the new thread starts, and keeps its own totals.
    if (sizeTask == null)
      sizeTask = new SizeTask();
    else
      this.sizeTask.cancel();
    sizeCalculator = new SizeCalculator();
    // Each call starts a new thread; an earlier thread keeps running until its own calculator sees
    // the cancel flag.
    new Thread(sizeTask).start();
   }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
   {

    ViewHolder holder;
    // A new row is inflated only when there is no view to recycle; otherwise the holder comes from
    // the view's tag.
    if (convertView == null)
     {
      convertView = inflater.inflate(R.layout.list_item, null);
      holder = new ViewHolder();
      holder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcona);
      holder.nameView = (TextView) convertView.findViewById(
                                                           R.id.tvNomeElemento);
      holder.descriptionView = (TextView) convertView.findViewById(
                                                                   R.id.tvDescrizioneElemento);


      convertView.setTag(holder);
     }
    else
     {
      holder = (ViewHolder) convertView.getTag();
     }
    // Retagged on every bind, because a recycled row can show a different position.
    holder.icon.setTag(position);
    convertView.setSelected(selected[position]);
    holder.selected = selected[position];

    holder.nameView.setText(items.get(position).file.getName());
    FileItem item = items.get(position);
    // Anything that is not a plain file, such as a folder, gets the folder icon; files use their
    // item's own icon.
    holder.icon.setImageDrawable(item.file.isFile() ? item.icon : folderIcon);


    // Date and time formats for the default locale, created for each row; the text is the date, a
    // space, then the time of last modification.
    DateFormat dfd = SimpleDateFormat.getDateInstance();
    DateFormat dft = SimpleDateFormat.getTimeInstance();
    long data = item.file.lastModified();
    holder.descriptionView.setText(dfd.format(data) + " " + dft.format(data));
    // Selection wins over the cut mark: a selected cut item shows the selected color, an
    // unselected cut item shows the cut drawable, and anything else is transparent.
    convertView.setBackgroundResource(selected[position] ? R.color.color_selected
                                         : (item.checked ? R.drawable.button_cutted_list : R.color.trasparente));

    return convertView;

   }
 }
