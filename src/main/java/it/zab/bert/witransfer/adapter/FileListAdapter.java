/*
 * Feeds a list view with one row per File, showing the file's name and either a folder or a file
 * icon. The constructor sorts the given array by name, ignoring case, before keeping it.
 * notifyDataSetChanged sorts the array again before the list redraws, so rows keep that order
 * after the array's contents change. getView fills each row from the same array by position and
 * reuses recycled rows through a ViewHolder stored as the row's tag.
 */
package it.zab.bert.witransfer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zab.bertolamidev.witransfer_free.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileListAdapter extends ArrayAdapter<File> {
//*****************************************************************************************
// Members
//*****************************************************************************************	
	private final Activity activity;
	/**
	 * This is the same array object given to the constructor and the superclass, and it is sorted
	 * in place, so the caller's array is reordered too.
	 */
	private File[] files;
//*****************************************************************************************
// Constructor
//*****************************************************************************************	
	public FileListAdapter(Activity activity, File[] files) {
        super(activity, R.layout.item_file_manager_salvataggio, files);
        this.activity = activity;
		// Sorts by name, ignoring case: "b.txt", "A.jpg", "c" becomes "A.jpg", "b.txt", "c", with
		// folders and files mixed together rather than grouped.
		Arrays.sort(files, new Comparator() {
			
			public int compareFiles(File f1, File f2)
			{
			    return f1.getName().compareToIgnoreCase(f2.getName());
			} 
			
			@Override
			public int compare(Object arg0, Object arg1)
			{
				return compareFiles((File)arg0, (File)arg1);
			}
		});
		this.files = files;
    }
	
//*****************************************************************************************
// Methods
//*****************************************************************************************	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		View rowView = view;
		ViewHolder holder = null;
					
		// A null view means there is no row to recycle, so a new row is inflated and its two child
		// views are looked up once and cached in the holder.
		if ( rowView == null ) 
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.item_file_manager_salvataggio, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) rowView.findViewById(R.id.textViewNomeCartella);
			holder.iconView = (ImageView) rowView.findViewById(R.id.imageViewCartella);
			rowView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		File f = files[position];
				
		holder.nameView.setText(f.getName());
		if ( f.isDirectory() )
		{
			holder.iconView.setImageResource(R.mipmap.ic_cartella);
		}
		else
		{
			holder.iconView.setImageResource(R.mipmap.ic_file);
		}
		
		return rowView;
	}
	
	@Override
    public void notifyDataSetChanged() {
        Arrays.sort(files, new Comparator()
        {
            public int compareFiles(File file1, File file2)
            {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
            @Override
            public int compare(Object obj1, Object obj2)
            {
                return compareFiles((File) obj1, (File) obj2);
            }
        });

        super.notifyDataSetChanged();
	}
	
    /**
     * Caches a row's name and icon views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
    }
}
