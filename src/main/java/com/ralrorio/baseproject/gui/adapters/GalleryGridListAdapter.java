/*
 * Shows the DataObjects of the @database.sc_gallery document as picture cells and lets a tap pick
 * one. loadFromSource asks DatabaseManager to push objects into this receiver. Received and
 * deleted objects update the list by id, and each change posts a refresh to the main thread.
 * Binding loads each cell's "picture" value through ImageLoader. A tap stores the cell's id in
 * selectedItem, served as "selected", before running galleryItem.onclick.
 */
package com.ralrorio.baseproject.gui.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.content.ImageLoader;
import com.ralrorio.baseproject.app.content.ImageLoaderListener;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.util.ArrayList;

public class GalleryGridListAdapter extends RecyclerView.Adapter<GalleryGridListAdapter.CustomViewHolder> implements View.OnClickListener, DataObjectReceiver {
    public String selectedItem;
    ArrayList<DataObject> data = new ArrayList<DataObject>();

    /**
     * Only "selected" is answered, at once through the listener with the caller's token; for other
     * names it returns false and never calls back.
     */
    public boolean getElementProperty(String propertyName, PropertyManager.PropertyListener listener, String propRequestToken) {
        if ("selected".equals(propertyName)) {
            listener.onPropertyReady(propRequestToken, selectedItem);
            return true;
        }
        return false;
    }

    public void loadFromSource(String src) {
        data.clear();
        DatabaseManager.readDocument("@database.sc_gallery", src, "GalleryGridListAdapter", DataObject.class, this, "galleryGrid", CustomApplication.instance.getApplicationContext());
        // Notifies right after the request, so the emptied grid is shown even if no object comes.
        notifyDataSetChanged();
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        DataObject item;
        ImageView galleryItemPic;

        public CustomViewHolder(View v) {
            super(v);
            galleryItemPic = v.findViewById(R.id.galleryItemPic);
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallerygrid_item, parent, false);
        CustomViewHolder holder = new CustomViewHolder(v);
        // The holder rides in the view's tag so onClick can reach the bound item from the tapped
        // cell.
        v.setTag(holder);
        v.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        DataObject item = data.get(position);
        holder.item = item;
        Object v = item.get("picture");
        // The picture is cleared first, so a recycled cell never shows the previous item's image
        // while the new one loads or when the item has no picture.
        holder.galleryItemPic.setImageBitmap(null);
        if (v != null) {
            new ImageLoader(v.toString(), true, new ImageLoaderListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // The load may finish after the holder was rebound to another item; this
                    // identity check drops such late bitmaps.
                    if (holder.item == item) {
                        holder.galleryItemPic.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View v) {
        CustomViewHolder holder = (CustomViewHolder) v.getTag();
        // Set before the event runs, so a "selected" lookup made during it gets this cell's id.
        selectedItem = holder.item.id;
        new Event(Event.getEvent("galleryItem.onclick", v.getContext()), CustomApplication.instance.currentActivity, v.getContext()).execute(null);
    }

    @Override
    public void onDataObjectDeleted(String resid) {
        // Only the last entry with that id is removed; an unknown id changes nothing and triggers
        // no refresh.
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).id.equals(resid)) {
                data.remove(i);
                onDataChanged();
                return;
            }
        }
    }

    @Override
    public void onDataObjectReceived(String resid, Object obj) {
        DataObject dataObject = (DataObject) obj;
        // A known id is replaced at its position and a new one is appended: with [a, b], receiving
        // b' gives [a, b'] and receiving c gives [a, b, c].
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).id.equals(dataObject.id)) {
                data.set(i, dataObject);
                onDataChanged();
                return;
            }
        }
        data.add(dataObject);
        onDataChanged();
    }

    public void onDataChanged() {
        // Posting to the main looper lets data callbacks arrive on any thread, since RecyclerView
        // must be notified on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public boolean onBackPressed() {
        return false;
    }
}
