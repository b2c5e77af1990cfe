/*
 * CursorAdapter that shows one download row per cursor row and handles each row's status and
 * delete buttons. getView binds every row itself through bindNewView, so the standard bindView is
 * left empty. Each button carries its row position as a tag, and onClick uses it to move the
 * cursor back to that row. The status button depends on the row's status: pending rows go to
 * DownloadManager.remove, paused or failed rows to execute when Utils.enough passes, running rows
 * to cancel, and finished rows to DownloadActivity for playback. Network-dependent actions first
 * check for any connected network and show a toast when there is none.
 */
package com.Jalvilio.ui.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.DownloadManager;
import com.Jalvilio.util.Utils;

public class DownloadAdapter extends CursorAdapter implements View.OnClickListener {
    Context context;
    DownloadManager mDownloadManager;
    
    public DownloadAdapter(Context context, Cursor c) {
        // Auto-requery is on, so the cursor is requeried when its content changes and rows refresh
        // as downloads progress.
        super(context, c, true);
        this.context = context;
        this.mDownloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
    }

   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = null;
        Cursor cur = (Cursor)getItem(position);
        if (convertView == null) {
            ret = newView(context, cur, parent);
        } else {
            ret = convertView;
        }
        bindNewView(ret, position, cur);
        return ret;
    }
    
    private void bindNewView(View view, int position, Cursor cur) {
        Button statusButton = (Button)view.findViewById(R.id.status_button);
        // The tag holds the list position so onClick can find the row again.
        statusButton.setTag(Integer.valueOf(position));
        statusButton.setOnClickListener(this);
        View deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setTag(Integer.valueOf(position));
        deleteButton.setOnClickListener(this);
        
        TextView statusText = (TextView)view.findViewById(R.id.status_text);
        // column 1 holds the status: 0 failed, 1 paused, 2 pending, 3 running, 4 done
        switch(cur.getInt(1)) {
        case EastStudy.STATUS_PENDING:
            statusText.setText(R.string.donwload_status_pedding);
            statusButton.setText(R.string.donwload_status_button_pedding);
            break;
        case EastStudy.STATUS_PAUSED:
            statusText.setText(R.string.donwload_status_paused);
            statusButton.setText(R.string.donwload_status_button_paused);
            break;
        case EastStudy.STATUS_RUNNING:
            statusText.setText(R.string.donwload_status_running);
            statusButton.setText(R.string.donwload_status_button_running);
            break;
        case EastStudy.STATUS_FAILED:
            statusText.setText(R.string.donwload_status_failed);
            statusButton.setText(R.string.donwload_status_button_failed);
            break;
        case EastStudy.STATUS_SUCCESSFUL:
            statusText.setText(R.string.donwload_status_successful);
            statusButton.setText(R.string.donwload_status_button_successful);
            break;
        }
        
        TextView lessonSizeText = (TextView)view.findViewById(R.id.lesson_size);
		// Column 3 is the total size and column 7 the bytes received so far. Example: a total of
		// 2048 and a current size of 1024 give a half-filled bar, because the bar's maximum is the
		// total.
		int totalSize = cur.getInt(3);
		int currentSize = cur.getInt(7);
		lessonSizeText.setText(Utils.formatBytes(currentSize) + '/' + Utils.formatBytes(totalSize));
        
        ProgressBar progress = (ProgressBar)view.findViewById(R.id.download_progress);
        progress.setMax(totalSize);
        progress.setProgress(currentSize);
        
        TextView lessonName = (TextView)view.findViewById(R.id.lesson_name);
        // Column 4 is the lesson name.
        lessonName.setText(cur.getString(4));
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
	}
    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent.
        return LayoutInflater.from(context).inflate(R.layout.download_manager_item, null);
    }

    @Override
    public void onClick(View v) {

        // getItem repositions the cursor, so cur points at the tapped row before any column is
        // read.
        int position = ((Integer)v.getTag()).intValue();
        Cursor cur = (Cursor)getItem(position);
        
        switch(v.getId()) {
        case R.id.status_button:
            statusClicked(cur);
            break;
        case R.id.delete_button:
			// Column 0 is the row id and column 2 the file path. Any exception here, including
			// from the cast of context to DownloadActivity, is ignored.
			try {
				((DownloadActivity)context).deleteLesson(cur.getLong(0), cur.getString(2));
			} catch (Exception e) {
			}
            break;
        }       
    }

    private void statusClicked(Cursor cur) {
        switch(cur.getInt(1)) {
        case EastStudy.STATUS_PENDING:
        	if(isNetworkAvailable()){
            mDownloadManager.remove(cur.getLong(0));
        	}else{ Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT).show();}
            break;
        case EastStudy.STATUS_PAUSED:         
        case EastStudy.STATUS_FAILED:
        	if(isNetworkAvailable()){
            // The restart is issued only when Utils.enough passes; otherwise nothing happens and
            // no toast is shown.
            if(Utils.enough(context))
            mDownloadManager.execute(cur.getLong(0));
        	}else{ Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT).show();}
            break;
        case EastStudy.STATUS_RUNNING:
        	if(isNetworkAvailable()){
            mDownloadManager.cancel(cur.getLong(0));
        	}else{Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT).show();}
            break;
        case EastStudy.STATUS_SUCCESSFUL:
        	// Stores the row id in a shared static field, narrowed from long to int, then passes
        	// column 2's path to playingLesson.
        	EastStudy.PLAYING_LESSON_ID = (int)cur.getLong(0);
            ((DownloadActivity)context).playingLesson(cur.getString(2));  
            break;
        }      
    }
    /**
     * Returns true as soon as any reported network is connected, whatever its type.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info[] = connectivity.getAllNetworkInfo();
        
        for(int i=0; i<info.length; i++) {
            if(info[i].isConnected())
                return true;
        }
        
        return false;
    }

}
