/*
 * Binds InviteItem rows to a list layout, showing each inviter's nickname and e-mail next to
 * accept and refuse buttons. The caller supplies the two click listeners, and every row shares
 * them. Each button's tag is its row's InviteHolder, so a listener can tell which row was clicked
 * from the view it receives.
 */
package net.jaldanix.MuseClient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class InviteList_Adapter extends ArrayAdapter<InviteItem> {
	private int m_nLayout;
	private View.OnClickListener m_acceptListener;
	private View.OnClickListener m_refuseListener;

	public static class InviteHolder {
		public TextView name;
		public TextView email;
		public Button accept;
		public Button refuse;
	}

	public InviteList_Adapter(Context context, int layout, List<InviteItem> items,
			View.OnClickListener acceptListener, View.OnClickListener refuseListener) {
		super(context, layout, items);
		m_nLayout = layout;
		m_acceptListener = acceptListener;
		m_refuseListener = refuseListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		InviteHolder holder;
		// Views are looked up and listeners attached only when a row is first inflated. Recycled
		// rows reuse the holder kept in their tag.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(m_nLayout, parent, false);
			holder = new InviteHolder();
			holder.name = (TextView) row.findViewById(R.id.InviteNickName);
			holder.email = (TextView) row.findViewById(R.id.InviteEmail);
			holder.accept = (Button) row.findViewById(R.id.acceptBtn);
			holder.refuse = (Button) row.findViewById(R.id.refuseBtn);
			holder.accept.setOnClickListener(m_acceptListener);
			holder.refuse.setOnClickListener(m_refuseListener);
			holder.accept.setTag(holder);
			holder.refuse.setTag(holder);
			row.setTag(holder);
		} else {
			holder = (InviteHolder) row.getTag();
		}
		// Text is rebound on every call, because a recycled row still shows the previous item's
		// values.
		InviteItem item = getItem(position);
		holder.name.setText(item.getNickName());
		holder.email.setText(item.getEmail());
		return row;
	}
}
