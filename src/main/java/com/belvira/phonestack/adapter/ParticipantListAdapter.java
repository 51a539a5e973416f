/*
 * Renders one row per Participant in a list, showing a sized photo, the name and a status line.
 * The status line depends on a mode fixed at construction: in one mode only the last row is
 * labelled as host, while in result mode every row shows a win or lose label with a matching
 * color.
 */
package com.belvira.phonestack.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedArrayAdapter;
import com.belvira.commonlib.advancedui.AdvancedImageView;
import com.belvira.commonlib.util.ViewHolder;
import com.belvira.phonestack.R;
import com.belvira.phonestack.model.GroupInfo.Participant;

public class ParticipantListAdapter extends AdvancedArrayAdapter<Participant> {

    /**
     * Fixed for the adapter's lifetime. True selects the win/lose labels and false selects the
     * host label; the one-argument constructor passes false.
     */
    private boolean mIsResult;
    
    public ParticipantListAdapter(Context context){
        this(context, false);
    }
    
    public ParticipantListAdapter(Context context, boolean isResult) {
        super(context);
        
        mIsResult = isResult;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.list_item_participant, parent, false);
        }
        
        Participant participant = getItem(position);
        
        AdvancedImageView ivPhoto = ViewHolder.get(convertView, R.id.iv_photo);
        TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
        TextView tvMessage = ViewHolder.get(convertView, R.id.tv_message);
        
        int photoSizePx = ivPhoto.getLayoutParams().width;
        ivPhoto.setImageUrl(participant.getSizedPhotoUrl(photoSizePx), getImageLoader());
        tvName.setText(participant.name);
        // The empty string for the other rows matters because views are reused through
        // convertView, and a reused row could otherwise keep the host label. With 3 items, only
        // position 2 gets it.
        if(!mIsResult){
            tvMessage.setText(position == getCount() - 1 ? getContext().getString(R.string.label_host) : "");
        } else {
            if (participant.isWinner){
                tvMessage.setText(getContext().getString(R.string.label_win));
                tvMessage.setTextColor(getContext().getResources().getColor(R.color.primary));
            } else {
                tvMessage.setText(getContext().getString(R.string.label_lose));
                tvMessage.setTextColor(getContext().getResources().getColor(R.color.dark_gray));
            }
        }
        
        return convertView;
    }
}
