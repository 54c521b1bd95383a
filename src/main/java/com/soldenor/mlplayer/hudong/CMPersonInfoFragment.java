/*
 * Shows one contact's details: avatar, name, department, position, and rows for email, mobile and
 * phone with call and SMS buttons. The contact is either handed in through newInstance or, when
 * that is null, fetched by the jid in the "to" argument through CMContacts. In the fetch case,
 * OnUpdateDataFinish takes the first result and fills the page through intDate. The bottom button
 * closes the page when it was opened from a chat ("beChat"). Otherwise it stores the contact, adds
 * it to recent contacts and pushes a chat page. Calling or texting from a row also adds the
 * contact to recent contacts.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;

public class CMPersonInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	private CMContacts cmContacts;
	/**
	 * Null until it is set by newInstance or filled from a fetch result; intDate and the button
	 * handlers read it.
	 */
	private TContactsItem contactsItem;

	private ContactItemAdapter mAdapter = null;
	private ListView mList = null;
	LinearLayout contentLayout = null;

	public static CMPersonInfoFragment newInstance(String to, boolean beChat, TContactsItem item) {
		CMPersonInfoFragment f = new CMPersonInfoFragment();
		// The contact goes into a field, not into the arguments Bundle. If the system recreates
		// the fragment, only "to" survives and the contact is fetched again by jid.
		f.setContactsItem(item);
		Bundle b = new Bundle();
		b.putString("to", to);
		b.putBoolean("beChat", beChat);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_personinfo, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setRightNaviNone();

		mList = (ListView) getView().findViewById(R.id.list);
		contentLayout = (LinearLayout) getView().findViewById(R.id.content);

		mAdapter = new ContactItemAdapter(getActivity(), 0);
		mList.setAdapter(mAdapter);

		cmContacts = new CMContacts(this);
		// The details stay hidden until there is data; intDate makes them visible.
		contentLayout.setVisibility(View.GONE);
		
		if(contactsItem == null) {
			cmContacts.RequestByJid(getArguments().getString("to"));
			this.startWait();
		} else {
			intDate();
		}

		Button btnSend = (Button) getView().findViewById(R.id.save);
		// parseBoolean returns false for a null value and for anything other than "true" (in any
		// letter case), so the button is hidden unless the property is set to true.
		boolean hasInvi = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if (hasInvi == false) {
			btnSend.setVisibility(View.GONE);
		}

		getView().findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the page was opened from a chat, the chat already lies beneath it, so
				// closing the page is enough.
				if (getArguments().getBoolean("beChat")) {
					finish();
				} else {
					CMUser.getOrCreateFromDB(contactsItem);
					if (!cmContacts.isAdded(contactsItem)) {//如果没在最近联系人列表里，则添加至最近联系人列表
						cmContacts.addRecentContact(contactsItem);
					}

					CMChatFragment f = CMChatFragment.newInstance(0, contactsItem.GetJid(), null);
					((BaseActivity) CMPersonInfoFragment.this.getActivity()).PushFragmentToDetails(f);
				}
			}
		});
	}
	
	/**
	 * Builds three rows in the order email, mobile, phone, with nType 0, 2 and 1. A null or empty
	 * value is replaced by the justempty text, and the adapter later hides the buttons on rows
	 * that show that text.
	 */
	private void intDate() {
		contentLayout.setVisibility(View.VISIBLE);
		ArrayList<CMContactDetailItem> list = new ArrayList<CMContactDetailItem>();
		{
			CMContactDetailItem item5 = new CMContactDetailItem();
			item5.sTitle = getString(R.string.mail);
			String email = contactsItem.GetEmail();
			if (email == null || email.equals("")) {
				email = getString(R.string.justempty);
			}
			item5.sContent = email;
			item5.nType = 0;
			list.add(item5);
		}
		{
			CMContactDetailItem item3 = new CMContactDetailItem();
			String moble = contactsItem.GetMobilenumber();
			if (moble == null || moble.equals("")) {
				moble = getString(R.string.justempty);
			}
			item3.sTitle = getString(R.string.mobilenum);
			item3.sContent = moble;
			item3.nType = 2;
			list.add(item3);
		}
		{
			CMContactDetailItem item4 = new CMContactDetailItem();
			String phone = contactsItem.GetPhonenumber();
			if (phone == null || phone.equals("")) {
				phone = getString(R.string.justempty);
			}
			item4.sTitle = getString(R.string.phone);
			item4.sContent = phone;
			item4.nType = 1;
			list.add(item4);
		}
		
		// The adapter was built with notifyOnChange set to true, so each add refreshes the list.
		for (int i = 0; i < list.size(); i++) {
			mAdapter.add(list.get(i));
		}
		
		setTitle(contactsItem.GetName());
		WebImageCache.getInstance().loadBitmap((ImageView) getView().findViewById(R.id.leftimage),
				contactsItem.GetIcon(), R.drawable.image_defuserbig);
		((TextView) getView().findViewById(R.id.dep)).setText(contactsItem.GetDep());
		((TextView) getView().findViewById(R.id.pos)).setText(contactsItem.GetPosition());
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// A null activity means the fragment has been detached, so the UI is left untouched.
		if (this.getActivity() != null) {
			this.cancelWait();

			if (Result == 0) {
				//取请求结果
				this.contactsItem = cmContacts.get(0);
				// The request was made for a single jid, so only the first entry of the result is
				// shown.
				intDate();
			}
			// Called for every result, including success, so the message shown depends on the
			// code.
			showCallbackMsg(Result);
		}
	}

	public void setContactsItem(TContactsItem contactsItem) {
		this.contactsItem = contactsItem;
	}

	/**
	 * One detail row. writeToParcel and the Parcel constructor must keep the same field order:
	 * title, content, type.
	 */
	public static class CMContactDetailItem implements Parcelable {
		public String sTitle;
		public String sContent;
		public int nType; // 0 email, 1 phone, 2 mobile

		public CMContactDetailItem() {
			nType = 0;
		}

		public CMContactDetailItem(Parcel in) {
			sTitle = in.readString();
			sContent = in.readString();
			nType = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sTitle);
			dest.writeString(sContent);
			dest.writeInt(nType);
		}

		public static final Parcelable.Creator<CMContactDetailItem> CREATOR = new Parcelable.Creator<CMContactDetailItem>() {
			@Override
			public CMContactDetailItem createFromParcel(Parcel source) {
				return new CMContactDetailItem(source);
			}

			@Override
			public CMContactDetailItem[] newArray(int size) {
				return new CMContactDetailItem[size];
			}
		};
	}

	private class ContactItemAdapter extends ArrayAdapter<CMContactDetailItem> {
		private LayoutInflater mInflater;

		/**
		 * The layout id passed here is never used, because getView below inflates its own row
		 * layout.
		 */
		public ContactItemAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			this.setNotifyOnChange(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CMContactDetailItem item = mAdapter.getItem(position);

			// Rows are recycled. Every branch below sets both buttons' visibility, so a reused row
			// never keeps the previous row's state. Old click listeners stay on buttons that are
			// hidden.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_contactdetail, parent, false);
			}

			final TextView text = (TextView) convertView.findViewById(R.id.text);
			final TextView detail = (TextView) convertView.findViewById(R.id.detail);
			final Button sms = (Button) convertView.findViewById(R.id.sms);
			final Button phone = (Button) convertView.findViewById(R.id.phone);

			text.setText(item.sTitle);
			detail.setText(item.sContent);

			// For a phone row, the SMS button is made INVISIBLE rather than GONE, so it still
			// takes up its space in the row.
			if (item.nType == 1) {
				sms.setVisibility(View.INVISIBLE);
				phone.setVisibility(View.VISIBLE);
				phone.setTag(item.sContent);
				phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null) {
							cmContacts.addRecentContact(contactsItem);
						}
						// The number is read from the button's tag, which getView sets again on
						// each bind, so a recycled row calls the number it currently shows.
						String s = (String) v.getTag();
						CMGlobal.getInstance().MakeCall(CMPersonInfoFragment.this.getActivity(), s);
					}
				});
			} else if (item.nType == 2) {
				sms.setVisibility(View.VISIBLE);
				sms.setTag(item.sContent);
				sms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null) {
							cmContacts.addRecentContact(contactsItem);
						}
						String s = (String) v.getTag();
						CMGlobal.getInstance().OpenSMSG(CMPersonInfoFragment.this.getActivity(), s);
					}
				});

				phone.setVisibility(View.VISIBLE);
				phone.setTag(item.sContent);
				phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cmContacts != null && contactsItem != null) {
							cmContacts.addRecentContact(contactsItem);
						}
						String s = (String) v.getTag();
						CMGlobal.getInstance().MakeCall(CMPersonInfoFragment.this.getActivity(), s);
					}
				});
			} else {
				sms.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}
			// This check runs after the type branches and overrides them. Any row whose content
			// contains the placeholder text hides both buttons.
			if (item.sContent.contains(getString(R.string.justempty))) {
				sms.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
