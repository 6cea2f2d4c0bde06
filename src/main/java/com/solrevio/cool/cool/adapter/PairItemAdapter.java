/*
 * Shows RecordData entries as simple two-text rows with name and MAC id and no click handling.
 * getView reuses inflated rows through a Holder kept in the view tag.
 */
package com.solrevio.cool.cool.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.model.RecordData;

import java.util.ArrayList;

public class PairItemAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    private ArrayList<RecordData> datas;
    public PairItemAdapter(Context context,ArrayList<RecordData> lists){
        this.context=context;
        this.datas=lists;
        inflater = LayoutInflater.from(context);
    }

    public void updateData(ArrayList<RecordData> lists ){
        // Replaces the list reference only; the view is not notified here.
        this.datas =lists;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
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
                // Inflated once per new row; recycled rows skip the lookups and reuse the Holder.
                view = inflater.inflate(R.layout.pair_data_item, null);
                holder = new Holder();

                holder.addr = view.findViewById(R.id.addr_txt);
                holder.name = view.findViewById(R.id.name_txt);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            RecordData itemData = datas.get(i);
            holder.name.setText(itemData.getName());
            holder.addr.setText(itemData.getMacId());
        }catch (Exception e){
            e.printStackTrace();
            // Binding errors are logged and the possibly unfilled view is still returned.
            Log.e("ItemAdapter",e.getMessage());
        }
        return view;
    }

    class Holder{
        public TextView name,addr;
    }
}
