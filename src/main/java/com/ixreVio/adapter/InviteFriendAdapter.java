/*
 * Lists contacts, each with an invite button, and a tap on that button passes the contact's phone
 * number to the hosting Invitefrd activity's sendInviteToServer, so the context must be that
 * activity. The list is set through setSelectedList and held by reference, and because getCount
 * reads it directly, it must be set before the list view asks for rows.
 */
package com.ixreVio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeVel.Invitefrd;
import com.talbeVel.R;
import com.talbeVel.SetLanguage;
import com.ixreVio.bean.InviteFriendBean;

import java.util.ArrayList;

public class InviteFriendAdapter extends BaseAdapter implements View.OnClickListener {

  ArrayList<InviteFriendBean> mList;

  private Context mContext;

  public InviteFriendAdapter(Context context) {
    mContext = context;
  }

  @Override
  public int getCount() {
    return mList.size() > 0 ? mList.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /* Inflates a view for each contact */

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewCache viewCache = null;
    if (convertView == null) {
      LayoutInflater vi =
              (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.inflatecontactlist, null);
      viewCache = new ViewCache();
      viewCache.name = (TextView) convertView.findViewById(R.id.name);
      viewCache.inviteBtn = (ImageView) convertView.findViewById(R.id.inviteBtn);
      convertView.setTag(viewCache);
    } else {
      viewCache = (ViewCache) convertView.getTag();
    }
    // A recycled view whose tag is not a ViewCache would make this null, and in that case no row
    // is returned.
    if (viewCache == null) {
      return null;
    }
    // The button's id holds the row position for onClick to read back, and it is reset on every
    // bind because buttons are recycled.
    viewCache.inviteBtn.setId(position);
    viewCache.inviteBtn.setOnClickListener(this);
    viewCache.name.setText(mList.get(position).getName());
    return convertView;
  }

  public int getSelectedItemsCount() {
    return ((SetLanguage) mContext).mcount;
  }

  public void setSelectedList(ArrayList<InviteFriendBean> inviteList) {

    this.mList = inviteList;
  }

  public ArrayList<InviteFriendBean> getSelectedList() {

    return mList;
  }

  @Override
  public void onClick(View v) {
    int position = v.getId();
    // The id set in getView indexes the list, so row 3's button sends the phone number of the
    // fourth entry.
    InviteFriendBean inviteFriendBean = mList.get(position);
    ((Invitefrd) mContext).sendInviteToServer(inviteFriendBean.getPhoneNumber());
  }

  private class ViewCache {
    public TextView name;
    public ImageView inviteBtn;
  }
}
