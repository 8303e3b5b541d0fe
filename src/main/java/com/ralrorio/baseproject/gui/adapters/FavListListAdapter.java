/*
 * Lists the DataObjects read from the @database.sc_favs document and lets a tap pick one.
 * loadFromSource asks DatabaseManager to push objects into this receiver, and onDataObjectReceived
 * and onDataObjectDeleted update the list by id and post a refresh to the main thread. A tap
 * stores the row's id in selectedItem and runs the favItem.onclick event. getElementProperty
 * serves that id as the "selected" property.
 */
package com.ralrorio.baseproject.gui.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.util.ArrayList;

public class FavListListAdapter extends RecyclerView.Adapter<FavListListAdapter.CustomViewHolder> implements View.OnClickListener, DataObjectReceiver {
    public String selectedItem;
    ArrayList<DataObject> data = new ArrayList<DataObject>();

    /**
     * Only "selected" is answered, synchronously through the listener with the caller's token; any
     * other name returns false without a callback.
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
        DatabaseManager.readDocument("@database.sc_favs", src, "FavListListAdapter", DataObject.class, this, "favList", CustomApplication.instance.getApplicationContext());
        // Runs right after the request, so the cleared list is shown even if nothing arrives.
        notifyDataSetChanged();
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        DataObject item;
        TextView favItemTitle;

        public CustomViewHolder(View v) {
            super(v);
            favItemTitle = v.findViewById(R.id.favItemTitle);
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favlist_item, parent, false);
        CustomViewHolder holder = new CustomViewHolder(v);
        // The tag lets onClick get from the tapped view back to its holder and bound item.
        v.setTag(holder);
        v.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        DataObject item = data.get(position);
        holder.item = item;
        Object v = item.get("title");
        // A row without a title gets null text, which TextView shows as empty.
        holder.favItemTitle.setText(v != null ? v.toString() : null);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View v) {
        CustomViewHolder holder = (CustomViewHolder) v.getTag();
        // Set before the event runs, so a "selected" lookup during the event returns this row's
        // id.
        selectedItem = holder.item.id;
        new Event(Event.getEvent("favItem.onclick", v.getContext()), CustomApplication.instance.currentActivity, v.getContext()).execute(null);
    }

    @Override
    public void onDataObjectDeleted(String resid) {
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
        // An object whose id is already listed replaces it in place; otherwise it is appended.
        // With [a, b], receiving a new b gives [a, b'] and receiving c gives [a, b, c].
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
        // Posting to the main looper lets this be called from any thread, because RecyclerView
        // notifications must run on the main thread.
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
