/*
 * ListView adapter with one row per update file, showing its name, a storage label taken from its
 * folder path, and an update button. Rows are recycled through a ViewHolder kept in the view tag.
 * The click listener is attached only when a row is inflated, so setOnClickListener must come
 * before the list first draws. Each button's tag carries its row position, so the shared listener
 * can tell the rows apart.
 */
package ex.dev.tool.fotaupgradetool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.adapter.item.UpdateFileListItem;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private ArrayList<UpdateFileListItem> mItems;
    private Context mContext;
    private View.OnClickListener mOnClickListener;

    public FileListAdapter(Context context, ArrayList<UpdateFileListItem> items) {
        super();
        mContext = context;
        mItems = items;
    }


    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        if( mItems != null )
            return mItems.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if( mItems != null )
            return mItems.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Only swaps the reference; notifyDataSetChanged must still be called for the list to redraw.
     */
    public void setItmes(ArrayList<UpdateFileListItem> items) {
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_list_row, parent, false);

            holder = new ViewHolder();
            holder.title = view.findViewById(R.id.text_filename);
            holder.path = view.findViewById(R.id.text_filepath);

            holder.button = view.findViewById(R.id.btn_upgrade_os);
            // A recycled row keeps the listener that was set when it was first inflated.
            holder.button.setOnClickListener(mOnClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if( mItems == null )
            return view;

        // A position at or beyond the list size leaves the recycled row's old contents in place.
        if( position < mItems.size()) {
            UpdateFileListItem item = mItems.get(position);
            String filename = item.getFileName();
            holder.title.setText(filename);

            String path = item.getPath();
            // Drops the last segment to keep the folder, e.g. "/mnt/sdcard/A.PFU" becomes
            // "/mnt/sdcard". A path with no '/' makes lastIndexOf return -1 and substring throw.
            path = path.substring(0,path.lastIndexOf("/"));

            String strPath = getStorageName(path);
            holder.path.setText(strPath);

            holder.button.setTag(position);

            // A row whose update has started shows the updating label with a disabled button, so
            // it cannot be started again from the list.
            if( item.isUpdateStart() ) {
                holder.button.setText(R.string.updating);
                holder.button.setEnabled(false);
            } else {
                holder.button.setText(R.string.update);
                holder.button.setEnabled(true);
            }
        }

        return view;
    }

    private String getStorageName(String path) {
        String ret = mContext.getString(R.string.storage);
        // "> 0" ignores a match at index 0; "/mnt/sdcard" matches at 5. "sdcard" is tested before
        // "otg", so a path with both gets the SD card label; anything else gets the generic
        // storage label.
        if( path.indexOf("sdcard") > 0 )
            ret = mContext.getString(R.string.sdcard);
        else if( path.indexOf("otg") > 0 )
            ret = mContext.getString(R.string.otg);

        return ret;
    }

    class ViewHolder {
        TextView title;
        TextView path;
        Button  button;
    }
}
