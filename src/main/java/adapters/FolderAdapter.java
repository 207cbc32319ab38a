package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class FolderAdapter extends ArrayAdapter<String> {
    // Shares the caller's list, so notifyDataSetChanged shows its new content
    public FolderAdapter(Context context, List<String> folders) {
        super(context, android.R.layout.simple_list_item_1, folders);
    }
}
