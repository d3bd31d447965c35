/*
 * Shows a list of downloads, one row per Download in the array given at construction. getView
 * builds each row from a layout and fills it with the file name, a progress bar, the speed, and
 * either a percent-and-bytes line or a status string. Every child view in a row is made
 * non-clickable and non-focusable, so taps reach the list item itself. getItemAtPosition and
 * getView both index that same array, so their positions match the adapter's positions.
 */
package com.dorberix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsreso.tubemp3.music4shared.R;
import com.dorberix.utility.Download;

import java.util.ArrayList;

public class DownloadsListAdapter extends ArrayAdapter<Download>
{
	ListView list;

	/**
	 * Held alongside the array passed to the superclass, so getView and getItemAtPosition index
	 * the same items the adapter counts.
	 */
	public Download[] objects;
	Download SelectedItem;
	public DownloadsListAdapter(Context context, int resourceId,
			Download[] objects, ListView list)
	{
		super(context, resourceId, objects);

		this.objects = objects;
		this.list = list;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The adapter's context must be an Activity, or this cast fails.
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		Download dl = objects[position];

		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout's defaults.
		View row = inflater
				.inflate(R.layout.custom_notification_layout, parent, false);
			row.setId(position);

			row.findViewById(R.id.imageView1).setVisibility(View.GONE);
			TextView FileName = row.findViewById(R.id.txtName);
			TextView DownloadInfo = row
					.findViewById(R.id.txtProgress);
			TextView DownloadSpeed = row.findViewById(R.id.txtSpeed);
			final ProgressBar pb = row.findViewById(R.id.pgDownload);

		ArrayList<View> bottomList =  getAllChildren(row);

		// Percent() is written straight into the bar, so the bar's maximum is raised to at least
		// 100.
		if(pb.getMax() < 100){
			pb.setMax(100);
		}
		
		// Row children must not take clicks away from the list item.
		for(View v: bottomList) 
		{
			v.setClickable(false);
			v.setFocusable(false);
		}
		
		// Only the part after the last slash is shown, e.g. "/sdcard/x/song.mp3" gives "song.mp3";
		// with no slash, lastIndexOf is -1 and the whole name is kept.
		FileName.setText(dl.FileName.substring(dl.FileName.lastIndexOf("/")+1, dl.FileName.length()));
		
		if(pb.getProgress() != dl.Percent()){
			pb.setProgress(dl.Percent());
		}
		
		DownloadSpeed.setText(Utils.ConvertByte(dl.Speed) + "/s");
		
		// An empty TStatus gives progress text such as "42% (sizes)"; any other status replaces
		// that text.
		if(dl.TStatus.equals(""))
		{
			Log.i("percenr", String.valueOf(dl.Percent()));
			DownloadInfo.setText(dl.Percent() + "% (" + Utils.ConvertByte(dl.Downloaded) + " / "+ Utils.ConvertByte(dl.TotalBytes) + ")");
		}
		else
		{
			DownloadInfo.setText(dl.TStatus);
		}
		
		// Speed is hidden only when Status is 1; for any other value it stays visible.
		if(dl.Status == 1){
			DownloadSpeed.setVisibility(View.GONE);
		}
		pb.setProgress(dl.Percent());
		

		return row;
	}

	/**
	 * Recursive: a view that is not a group returns just itself; a group returns, for each child,
	 * the group followed by that child's own result; a group with no children returns an empty
	 * list.
	 */
	private ArrayList<View> getAllChildren(View v) {
	    
	    if (!(v instanceof ViewGroup)) {
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        return viewArrayList;
	    }
	    
	    ArrayList<View> result = new ArrayList<View>(); 
	    

	    ViewGroup vg = (ViewGroup) v;
	    for (int i = 0; i < vg.getChildCount(); i++) {
	        View child = vg.getChildAt(i);
	        
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        viewArrayList.addAll(getAllChildren(child));

	        result.addAll(viewArrayList);
	    }
	    return result;
	}


	public Download getItemAtPosition(int pos) {
		return objects[pos];
	}

}
