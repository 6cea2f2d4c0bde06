/*
 * Feeds a list view with RecordData rows that show a name and MAC id, plus an optional bound name
 * and address. It marks as the default connection the row whose "macId,bindMac" pair equals the
 * string stored under "mac_id_key" in Preferences. getView reuses row views through a Holder kept
 * in the view tag and stores the matched row in the static defaultPos. Tapping a row's status1
 * view passes that row's position to the listener given to setOnDeleteClick.
 */
package com.solrevio.cool.cool.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.common.Preferences;
import com.solrevio.cool.cool.model.RecordData;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    /**
     * Static, so every ItemAdapter instance shares it; getView sets it when it draws a default row
     * and never resets it, so it keeps the last matched position.
     */
    public static int defaultPos = -1;
    private ArrayList<RecordData> datas;
    public ItemAdapter(Context context,ArrayList<RecordData> lists){
        this.context=context;
        this.datas=lists;
        inflater = LayoutInflater.from(context);
    }
    public void setOnDeleteClick(OnDeleteClick listener){
        onDeleteClick = listener;
    }
    public void updateData(ArrayList<RecordData> lists){
        // Only swaps the list reference without notifying the view, so the list shows the new rows
        // only after the next redraw.
        this.datas = lists;
    }
    @Override
    public int getCount() {
        // A null list shows as an empty list rather than failing.
        return (datas ==null ? 0 : datas.size());
    }

    @Override
    public Object getItem(int i) {
        return (datas ==null ? null : datas.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            Holder holder =null;
            if (view == null) {
                // Inflated with no parent, so the row's root layout params are not applied from
                // the list.
                view = inflater.inflate(R.layout.data_item, null);
                holder = new Holder();

                holder.checkBox = view.findViewById(R.id.devCheck);
                holder.addr = view.findViewById(R.id.addr_txt);
                holder.name = view.findViewById(R.id.name_txt);
                holder.status = view.findViewById(R.id.status_txt);

                holder.name1 = view.findViewById(R.id.name_txt1);
                holder.addr1 = view.findViewById(R.id.addr_txt1);
                holder.status1 = view.findViewById(R.id.status_txt1);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Reset on every bind because recycled views may still carry the default label from
            // another row.
            holder.status.setText("非默认链接");
            RecordData itemData = datas.get(i);
            String macid = Preferences.getStrValue(context,"mac_id_key");
            boolean isMacDefault = false;
            // Both parts must be present: for macId "A" and bindMac "B" the key is "A,B", and it
            // must match the stored value exactly.
            if(itemData.getMacId() != null && itemData.getBindMac() != null){
                String strValue = itemData.getMacId()+","+itemData.getBindMac();
                if(strValue.equals(macid)){
                    isMacDefault = true;
                }
            }
            if (isMacDefault){
                holder.status.setText("默认链接");
                // The checkbox is only ever set checked here; non-default rows hide it instead of
                // unchecking it.
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(true);
                defaultPos = i;
            }else{
                // INVISIBLE rather than GONE keeps the checkbox's space, so rows stay aligned.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

            if (itemData.getBindName() != null) {
                holder.name1.setText(itemData.getBindName() );
            }else{
                // Cleared explicitly so a recycled view does not show the previous row's bound
                // name.
                holder.name1.setText("");
            }
            if (itemData.getBindMac() != null) {
                holder.addr1.setText(itemData.getBindMac() );
            }else{
                holder.addr1.setText("");
            }
            holder.name.setText(itemData.getName());
            holder.addr.setText(itemData.getMacId());

            // A fresh listener per bind captures the current position, so a recycled view reports
            // its new row.
            holder.status1.setOnClickListener(new DeleteClick(i));
        }catch (Exception e){
            e.printStackTrace();
            // Any failure while binding is logged and the view is returned as far as it got.
            Log.e("ItemAdapter",e.getMessage());
        }
        return view;
    }
    public interface OnDeleteClick{
         void onClick(int pos);
    }
    class DeleteClick implements View.OnClickListener{
        private int mPos ;
        DeleteClick(int pos){
           this.mPos=pos;
        }
        @Override
        public void onClick(View view) {
            if(onDeleteClick != null){
                onDeleteClick.onClick(mPos);
            }
        }
    }
    class Holder{
        public TextView name,addr,status,name1,addr1,status1;
        public CheckBox checkBox;
    }
    private OnDeleteClick onDeleteClick;
}
