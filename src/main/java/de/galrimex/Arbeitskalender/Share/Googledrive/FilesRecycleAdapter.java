/*
 * Feeds a RecyclerView with Google Drive file metadata, one row per entry. Each row shows the
 * name, the last-modified date and time, the size in kilobytes and an icon picked by file
 * extension. All icons are tinted with the one color given to the constructor. Each holder keeps a
 * reference to its adapter, so a tap on a row goes to whatever callback the owner set through
 * setCallback.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FilesRecycleAdapter extends RecyclerView.Adapter<FilesRecycleAdapter.FilesVH> {

    /**
     * Implemented by the owner to learn which row was tapped; the position indexes the list passed
     * to the constructor.
     */
    interface Callback {
        void onItemClicked(int position);

    }

    private List<Metadata> mList;
    private Callback mCallback;
    /**
     * Color int used to tint every row icon.
     */
    private int color;

    private Context mCtx;

    /**
     * Looks up the row's views once, when the row is created; the click listener sits on the whole
     * row layout rather than on the single texts.
     */
    static class FilesVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FilesRecycleAdapter mAdapter;
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView image;
        LinearLayout layout;

        FilesVH(View itemView,  FilesRecycleAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            layout = itemView.findViewById(R.id.drive_row);
            text1 = itemView.findViewById(R.id.text1);
            text2 = itemView.findViewById(R.id.text2);
            text3 = itemView.findViewById(R.id.text3);
            image = itemView.findViewById(R.id.row_mimetype);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mAdapter.mCallback != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a removal is
                // waiting for layout, and that value is passed on as it is. With no callback set,
                // taps are ignored.
                mAdapter.mCallback.onItemClicked(getAdapterPosition());
            }

        }
    }

    FilesRecycleAdapter(List<Metadata> list, Context context, int farbe) {
        mList = list;
        mCtx = context;
        color = farbe;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onBindViewHolder(FilesVH holder, int position) {
        holder.text1.setText(mList.get(position).getTitle());

        Date dt = mList.get(position).getModifiedDate();
        // The date part follows the default locale's long style and the time is always 24-hour
        // hours and minutes, joined by one space.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        holder.text2.setText(DateFormat.getDateInstance(DateFormat.LONG).format(dt) + " " + df.format(dt));

        // Float division keeps the fraction: 1536 bytes give 1.5 and 100 bytes give about 0.098,
        // which prints as 0.1. The decimal separator follows the default locale, so German shows
        // 1,5.
        float kilobytes = (float) mList.get(position).getFileSize() / 1024;
        String size = String.format(Locale.getDefault(), "%.1f", kilobytes) + " kB";

        holder.text3.setText(size);

        // Matching ignores case. txt, csv, any unlisted extension and none (null, as for a name
        // without a dot) all get the document icon.
        switch (String.valueOf(mList.get(position).getFileExtension()).toLowerCase()) {
            case "zip":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_archive).sizeDp(24).color(color));
                break;
            case "txt":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_document).sizeDp(24).color(color));
                break;
            case "pdf":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_pdf).sizeDp(24).color(color));
                break;
            case "csv":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_document).sizeDp(24).color(color));
                break;
            case "jpg":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_image).sizeDp(24).color(color));
                break;
            case "png":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_image).sizeDp(24).color(color));
                break;
            case "db":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_database).sizeDp(24).color(color));
                break;
            case "apk":
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_android).sizeDp(24).color(color));
                break;
            default:
                holder.image.setImageDrawable(new IconicsDrawable(mCtx, CommunityMaterial.Icon.cmd_file_document).sizeDp(24).color(color));
                break;
        }
    }

    @Override
    public FilesVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself; the
        // holder gets this adapter so that it can forward clicks.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_doublerow, parent, false);
        return new FilesVH(view, this);
    }

    /**
     * Holders read the field on every click, so a callback set later, or null, takes effect from
     * the next tap.
     */
    void setCallback(Callback callback) {
        mCallback = callback;
    }

}
