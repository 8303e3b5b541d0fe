/*
 * Backs a RecyclerView of note rows, each showing the "date" and "title" fields of a DataObject.
 * loadFromSource empties the list and passes this adapter to DatabaseManager.readDocument as the
 * receiver. Objects given to onDataObjectReceived replace the row with the same id or are
 * appended, and onDataObjectDeleted removes a row by id; each change posts a full refresh to the
 * main thread. Row clicks record the selected id and position, which getElementProperty reports by
 * name, and a click on the inner group view also runs a named event.
 */
package com.ralrorio.baseproject.gui.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.customviews.CustomTextView;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotesListListAdapter extends RecyclerView.Adapter<NotesListListAdapter.CustomViewHolder> implements View.OnClickListener, View.OnTouchListener, DataObjectReceiver {
    private boolean autoscroll = false;
    RecyclerView recyclerView;
    JSONObject events;
    public String selectedItem;
    /**
     * Starts at 0, so "index" reports 0 before any click.
     */
    int selectedIndex;
    ArrayList<DataObject> data = new ArrayList<DataObject>();
    /**
     * Static, so one flag is shared by every instance and every row; it carries the press state
     * from ACTION_DOWN to the following ACTION_UP or ACTION_CANCEL.
     */
    private static boolean shouldntTouch;
    public void setEvents(Object data){
        this.events = (JSONObject) data;
    }
    /**
     * Answers a named property through the listener and returns true, or returns false for a null,
     * empty or unknown name. The name is trimmed and stripped of newlines first, so " count\n"
     * matches "count".
     */
    public boolean getElementProperty(String propertyName, PropertyManager.PropertyListener listener,String propRequestToken){
        if(propertyName!=null&&!propertyName.isEmpty()) {
            propertyName = propertyName.trim().replace("\n","");
            if(propertyName.equals("selected")){
                listener.onPropertyReady(propRequestToken,selectedItem);
                return true;
            }
            if(propertyName.equals("index")){
                listener.onPropertyReady(propRequestToken,selectedIndex);
                return true;
            }
            if(propertyName.equals("count")){
                listener.onPropertyReady(propRequestToken,getItemCount());
                return true;
            }
            if(propertyName.equals("value")){
                // The size check covers an index past the end: with two rows left and
                // selectedIndex 3, "value" reports null instead of reading the list.
                listener.onPropertyReady(propRequestToken, selectedIndex < data.size() ? data.get(selectedIndex).data : null);
                return true;
            }
        }
        return false;
    }




    /**
     * Clearing first and notifying at once makes the view show an empty list until objects reach
     * the receiver methods of this adapter, which is passed to readDocument.
     */
    public void loadFromSource(String src) {
        data.clear();
        DatabaseManager.readDocument("@database.sc_notes",src,"NotesListListAdapter", DataObject.class,this,"notesList", CustomApplication.instance.getApplicationContext());
        notifyDataSetChanged();
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        DataObject item;
        public View parent;

        public int position;
        View main_layout;

        CustomTextView noteRowDate;

        CustomTextView noteRowTitle;
        public int holderID;
        public static int lastID=0;

        /**
         * Each holder takes the next number from the static lastID counter, so holders from any
         * adapter instance get holderIDs 0, 1, 2 and so on.
         */
        public CustomViewHolder(View v) {
            super(v);
            holderID = lastID++;
            parent = v;
            noteRowDate= v.findViewById(R.id.noteRowDate);
            noteRowTitle= v.findViewById(R.id.noteRowTitle);
            main_layout = v.findViewById(R.id.notesList);


        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.adapter_noteslist_item, parent, false);
        final CustomViewHolder holder = new CustomViewHolder(v);
        // The tag lets a click handler get the holder back from the clicked view.
        v.setTag(holder);
        // A click on the row's root only records the selection; unlike onClick below, it neither
        // refreshes the rows nor runs an event.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = holder.item.id;
                selectedIndex = holder.position;
            }
        });
        // The inner group carries the same holder tag and uses the adapter itself as its click
        // listener, which casts the tag back.
        View gr = v.findViewById(R.id.notesGroup);
        gr.setTag(holder);
        gr.setClickable(true);
        gr.setOnClickListener(this);

        // Each text view gets its string resource id once here, before any item is bound.
        CustomTextView t = v.findViewById(R.id.noteRowDate);
        t.setResID(R.string.noteRowDate);
        t = v.findViewById(R.id.noteRowTitle);
        t.setResID(R.string.noteRowTitle);
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        if (data == null)
            return;


        // Storing the position lets the click handlers report it as selectedIndex.
        holder.position = position;
        DataObject item = data.get(position);
        holder.item = item;
        // An item with no id takes its position as id, so the row at position 4 gets "4" and has a
        // value for selection and lookups by id.
        if(item.id==null){
            item.id=position+"";
        }

        // A missing field sets null text on the view.
        Object v = item.get("date");
        holder.noteRowDate.setText(v != null ? v.toString() : null);
        v = item.get("title");
        holder.noteRowTitle.setText(v != null ? v.toString() : null);
    }

    @Override
    public int getItemCount() {

        if (data == null )
            return 0;
        return data.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the scrollToPosition call in onDataObjectReceived.
        this.recyclerView = recyclerView;
    }
    @Override public void onClick(View v) {
        // The selection is recorded for every click, the refresh redraws all rows, and then the
        // switch runs an event only for the group view.
        CustomViewHolder holder = (CustomViewHolder) v.getTag();
        selectedItem = holder.item.id;
        selectedIndex = holder.position;
        notifyDataSetChanged();
        switch (v.getId()) {
 case R.id.notesGroup:
 // Looks up the event named "notesGroup.onclick" and executes it against the current activity.
 new Event(Event.getEvent("notesGroup.onclick", v.getContext()),CustomApplication.instance.currentActivity,v.getContext()).execute(null);
 break;
        }
    }
    // Dims the view while pressed; a view already dimmed on press keeps its alpha on release
    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case  MotionEvent.ACTION_DOWN:
                if(v.getAlpha()<1){
                    shouldntTouch=true;
                }else{
                    v.setAlpha(0.25f);
                }
                break;
            // ACTION_CANCEL falls through to ACTION_UP, so a cancelled press is restored the same
            // way as a release.
            case  MotionEvent.ACTION_CANCEL:

            case  MotionEvent.ACTION_UP:
                if(!shouldntTouch)
                v.setAlpha(1f);
                shouldntTouch=false;
                break;
        }
        // Returning false leaves the touch unconsumed, so click handling still runs.
        return false;
    }
    @Override
    public void onDataObjectDeleted(String resid) {
        // Scans from the end and stops at the first match, so with two rows sharing an id only the
        // later one is removed; a null resid removes nothing.
        int ii = data.size();
 if (resid != null)
 for (int i = ii-1; i >= 0; i--) {
 if (data.get(i).id.equals(resid)) {
 data.remove(i);
 onDataChanged();
                    // Clearing the selection keeps "selected" from reporting an id that is no
                    // longer listed.
                    if(selectedItem!=null&&selectedItem.equals(resid)) {
                        selectedItem = null;
                    }
                    return;
 }
 }
    }

    @Override
    public void onDataObjectReceived(String resid, Object obj) {
        int ii = data.size();

        DataObject dataObject = (DataObject) obj;
        // The object's own id replaces the resid argument, so matching goes by the object.
        resid = dataObject.id;
        if (resid != null) {
            for (int i = ii-1; i >= 0; i--) {
                // An id already listed replaces that row in place: with ids [a, b], receiving b
                // updates index 1, while receiving c, or an object with a null id, appends at
                // index 2.
                if (data.get(i).id.equals(resid)) {
                    data.set(i,dataObject);
                    onDataChanged();
                    return;
                }
            }
        }
        data.add(dataObject);
        onDataChanged();
        // Only an append can scroll, since a replacement returns earlier; the scroll goes to the
        // new last row.
        if(autoscroll)
            recyclerView.scrollToPosition(data.size()-1);
    }


    /**
     * Posting to the main looper runs the refresh on the UI thread whatever thread delivered the
     * change; the method returns before the refresh happens.
     */
    public void onDataChanged() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Always returns false; the adapter takes no action on back.
     */
    public boolean onBackPressed() { return false;}
}
