/*
 * Builds rows from RecordData that show either a bound pair or an unbound device with a bind
 * action. Rows with a bound MAC show the second layout, turn status into a disabled label and put
 * an unbind action on status1. Rows without a bound MAC hide that layout and make status a
 * clickable bind button whose text reflects isCon. Both actions reach the OnStatus callback
 * through OnStatusClick with a type code and the row position.
 */
package com.solrevio.cool.cool.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrevio.cool.cool.R;
import com.solrevio.cool.cool.model.RecordData;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    private ArrayList<RecordData> datas;

    public void setOnStatusCallBack(OnStatus s){
        statusCallBack =s;
    }
    public ItemListAdapter(Context context,ArrayList<RecordData> lists){
        this.context=context;
        this.datas=lists;
        inflater = LayoutInflater.from(context);
    }

    public void updateData(ArrayList<RecordData> lists ){
        this.datas =lists;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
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
                view = inflater.inflate(R.layout.mac_data_item, null);
                holder = new Holder();

                holder.name = view.findViewById(R.id.name_txt);
                holder.addr = view.findViewById(R.id.addr_txt);
                holder.status = view.findViewById(R.id.status_txt);
                // firstLayout is looked up but never changed here; only secondLayout's visibility
                // depends on the row.
                holder.firstLayout = view.findViewById(R.id.first_layout);

                holder.name1 = view.findViewById(R.id.name_txt1);
                holder.addr1 = view.findViewById(R.id.addr_txt1);
                holder.status1 = view.findViewById(R.id.status_txt1);
                holder.secondLayout = view.findViewById(R.id.second_layout);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            RecordData itemData = datas.get(i);
            // Name and MAC are shown together only when a MAC id exists; otherwise both are
            // blanked, even if a name is set.
            if(itemData.getMacId() != null ){
                holder.name.setText(itemData.getName());
                holder.addr.setText(itemData.getMacId());
            } else {
                holder.name.setText("");
                holder.addr.setText("");
            }
            if(itemData.getBindMac() != null ){
                holder.secondLayout.setVisibility(View.VISIBLE);
                // Turns the bind button into a plain label: transparent background, disabled so
                // taps on it are ignored.
                holder.status.setBackgroundColor(Color.TRANSPARENT);
                holder.status.setText("绑定");
                holder.status.setEnabled(false);

                holder.name1.setText(itemData.getBindName() );
                holder.addr1.setText(itemData.getBindMac() );

                holder.status1.setText("解绑");
                // Type 2 marks an unbind request for this position.
                holder.status1.setOnClickListener(new OnStatusClick(2, i));
                Log.v("you","you");
            }else{
                // GONE removes the bound-device section's space entirely for unbound rows.
                holder.secondLayout.setVisibility(View.GONE);
                // Restores the button look and enabled state that a recycled bound row may have
                // switched off.
                holder.status.setBackgroundResource(R.drawable.bind_txt_bg_btn);
                holder.status.setEnabled(true);
                // Type 1 marks a bind request for this position.
                holder.status.setOnClickListener(new OnStatusClick(1, i));
                // isCon only affects the text of unbound rows.
                if(itemData.isCon){
                    holder.status.setText("已连接" );
                }else{
                    holder.status.setText("未连接" );
                }

                Log.v("wu","wu");
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("ItemAdapter",e.getMessage());
        }
        return view;
    }
    public interface OnStatus{
       void onClick(int type,int pos);
    }
    /**
     * Click listener that carries a type and a row position to the OnStatus callback.
     */
    class OnStatusClick implements View.OnClickListener{
        /**
         * The 0 default is always overwritten by the constructor.
         */
        private int type= 0;
        private int mPos;
        public OnStatusClick(int type,int pos){
            this.type= type;
            this.mPos = pos;

        }
        @Override
        public void onClick(View view) {
            if (null != statusCallBack){
                // A missing callback makes the click a no-op.
                statusCallBack.onClick(type,mPos);
            }
        }
    }
    class Holder{
        public TextView name,addr,status,name1,addr1,status1;
        public View firstLayout,secondLayout;
    }
    private OnStatus statusCallBack;
}
