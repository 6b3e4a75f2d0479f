/*
 * Binds a list of bitmaps to a RecyclerView, inflating item_picture as an ImageView row and
 * setting the bitmap for each position.
 */
package de.ixvanix.askfmloader;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows each bitmap of the given list in a row of its own.
 */
public class PicturesAdapter extends RecyclerView.Adapter<PicturesAdapter.PictureViewHolder> {

    /**
     * Held by reference, not copied, so bitmaps the caller adds to this list appear once the
     * adapter is notified.
     */
    private List<Bitmap> bitmapList;

    public PicturesAdapter(List<Bitmap> bitmapList) {
        this.bitmapList = bitmapList;
    }

    public static class PictureViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public PictureViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be an ImageView or this cast throws; attachToRoot is false
        // because RecyclerView adds the row itself.
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        return new PictureViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        holder.imageView.setImageBitmap(bitmapList.get(position));
    }

    @Override
    public int getItemCount() {
        return bitmapList.size();
    }
}
