/*
 * Lists pending friend requests, each with accept and reject buttons, and hands every tap to a
 * FriendReqActionListner registered by the caller, passing along the request's receiver id. The
 * adapter itself is the click listener for both buttons, and each button carries its row's
 * receiver id as its tag, so onClick needs no position lookup. After acting on a request, the
 * caller can call removeObject to drop it from the list, which is the caller's own list held by
 * reference, and refresh the rows.
 */
package com.ixreVio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeVel.R;
import com.ixreVio.bean.FriendReqBean;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendRequestAdapter extends BaseAdapter implements View.OnClickListener {

  private Activity ctx;
  private ArrayList<FriendReqBean> list;
  private FriendReqActionListner friendReqActionListner;

  public FriendRequestAdapter(Activity activity, ArrayList<FriendReqBean> list) {
    this.ctx = activity;
    this.list = list;
  }

  public void setFriendRequestListner(FriendReqActionListner friendReqActionListner) {
    this.friendReqActionListner = friendReqActionListner;
  }

  @Override
  public int getCount() {
    // A null or empty list yields zero rows.
    return (list == null || list.isEmpty() ? 0 : list.size());
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewCache viewCache = null;
    if (convertView == null) {
      LayoutInflater vi =
              (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.frnd_req_row, null);
      viewCache = new ViewCache();
      viewCache.name = (TextView) convertView.findViewById(R.id.name);
      viewCache.acceptBtn = (ImageView) convertView.findViewById(R.id.acceptBtn);
      viewCache.rejectBtn = (ImageView) convertView.findViewById(R.id.rejectBtn);
      convertView.setTag(viewCache);
    } else {
      viewCache = (ViewCache) convertView.getTag();
    }
    // A recycled view whose tag is not a ViewCache would make this null, and in that case no row
    // is returned.
    if (viewCache == null) {
      return null;
    }
    final String recieverId = list.get(position).getReceiverId();
    // Text is set only for a non-null phone number, so otherwise a recycled row keeps the number
    // it showed before.
    if (list.get(position).getPhoneNumber() != null) {
      viewCache.name.setText(list.get(position).getPhoneNumber());
    }
    // The tags are reset on every bind because recycled buttons still carry the id of the row they
    // last showed.
    viewCache.acceptBtn.setTag(recieverId);
    viewCache.rejectBtn.setTag(recieverId);
    viewCache.acceptBtn.setOnClickListener(this);
    viewCache.rejectBtn.setOnClickListener(this);
    return convertView;
  }

  public void removeObject(String recieverId) {
    // Removing through the iterator avoids a ConcurrentModificationException, and the loop stops
    // after the first receiver id that matches, ignoring case.
    for (Iterator<FriendReqBean> iterator = list.iterator(); iterator.hasNext(); ) {
      FriendReqBean friendReqBean = iterator.next();
      if (friendReqBean.getReceiverId().equalsIgnoreCase(recieverId)) {
        // Remove the current element from the iterator and the list.
        iterator.remove();
        notifyDataSetChanged();
        break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    final String recieverId = (String) v.getTag();
    switch (v.getId()) {
      case R.id.rejectBtn:
        // Without a registered listener, taps on either button are ignored.
        if (friendReqActionListner != null) {
          friendReqActionListner.rejectFriendRequest(recieverId);
        }
        break;
      case R.id.acceptBtn:
        if (friendReqActionListner != null) {
          friendReqActionListner.acceptFriendRequest(recieverId);
        }
        break;
    }
  }

  private class ViewCache {
    public TextView name;
    public ImageView acceptBtn;
    public ImageView rejectBtn;
  }

  public interface FriendReqActionListner {
    void rejectFriendRequest(String recieverId);

    void acceptFriendRequest(String recieverId);
  }
}
