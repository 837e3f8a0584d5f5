/*
 * Lists Bluetooth addresses, one row each, showing the address and a display name. The name comes
 * from the default BluetoothAdapter's remote device and is passed through
 * DeviceManager.mapPeripheralName. The addresses are copied in at construction.
 */
package com.belberen.deviceutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.cashregister.R;
import com.belberen.utils.Session;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
  private Context context;

  private ArrayList<String> items = new ArrayList<String>();

  public DeviceListAdapter(Context context, ArrayList<String> items) {
      // Items are copied, so later changes to the caller's list do not show until a new adapter is
      // made.
      this.items.addAll(items);
      this.context = context;
  }

  @Override
  public int getCount() {
      if(items != null)
          return items.size();
      else
          return 0;
  }

  @Override
  public Object getItem(int position) {
      return items.get(position);
  }

  @Override
  public long getItemId(int position) {
      // Every row reports id 0, so ids cannot tell rows apart.
      return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      Context context = parent.getContext();
      LinearLayout linearLayout = null;

      try {

          // Inflates a new row only when no recycled view is offered; otherwise the recycled
          // LinearLayout is filled again.
          if (convertView == null) {
              // Create a LinearLayout object to hold the widgets for each
              // row.
              linearLayout = new LinearLayout(context);

              // Inflate the item layout into the LinearLayout.
              LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              li.inflate(R.layout.deviceadapter_item, linearLayout, true);
          } else {
              // Reuse the existing row view.
              linearLayout = (LinearLayout) convertView;
          }

          TextView addressTV = (TextView) linearLayout.findViewById(R.id.address);

          TextView deviceTV = (TextView) linearLayout.findViewById(R.id.name);

          String address = items.get(position);
          String deviceName = "";
          try {
              // The lookup fails when the device has no Bluetooth adapter or the address is
              // invalid. In that case the row shows "null" and the error is logged, while the
              // address still appears.
              deviceName = DeviceManager.mapPeripheralName(
                      BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName());
          } catch (Exception e) {
              e.printStackTrace();
              deviceName = "null";
              Session.logUser(this.context, e.toString());
          }

          addressTV.setText(address);
          deviceTV.setText(deviceName);
      } catch(Exception e) {
          e.printStackTrace();
          // On any other failure the row is returned, possibly unfilled or null, instead of
          // throwing.
          Session.logUser(this.context, e.toString());
      }

      return linearLayout;
  }

}
