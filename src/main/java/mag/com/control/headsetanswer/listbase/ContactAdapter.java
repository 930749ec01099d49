/*
 * Binds a list of Contact records to rows that show name, number, delay and answer icon. Taps on a
 * row's icon or check box go to the main activity's dialog. Each row stores its position as a tag
 * on both views, so the listeners can find its Contact. The active flag tells the listeners
 * whether a check change came from the user: getView clears it while setting the box from the
 * record and sets it again afterwards. mainActivity is static and must be set before any row is
 * tapped.
 */
package mag.com.control.headsetanswer.listbase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import mag.com.control.headsetanswer.MainAnswer;
import mag.com.control.headsetanswer.R;

public class ContactAdapter extends BaseAdapter {

	Context context;
	ArrayList<Contact> items;
	LayoutInflater inflater;
	/**
	 * This field and checkBox hold the views of the row that getView bound most recently, not of
	 * the row being tapped.
	 */
	ImageView imageView;
	CheckBox checkBox;
	// false while the check state is being set from code, so no dialog opens
	public Boolean active = false;

	public static MainAnswer mainActivity;
	private final int groupId = 0;

	public ContactAdapter(Context context, ArrayList<Contact> items) {
		super();
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private Contact getContact(int position) {
		return ((Contact) getItem(position));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.adapter, parent, false);
		}
		Contact pl = getContact(position);
		((TextView) view.findViewById(R.id.tvname)).setText(pl.name);
		((TextView) view.findViewById(R.id.textSoundNumber)).setText(String
				.valueOf(pl.delayInCall) + " " + context.getString(R.string.delayincall));
		((ImageView) view.findViewById(R.id.ivImage))
				.setImageResource(pl.answerImage);
		((ProgressBar) view.findViewById(R.id.levelgong))
				.setProgress(pl.delayInCall);
		checkBox = (CheckBox) view.findViewById(R.id.answer);
		checkBox.setText(pl.number);
		checkBox.setOnClickListener(clickListener);
		checkBox.setOnCheckedChangeListener(checkListener);

		imageView = (ImageView) view.findViewById(R.id.ivImage);
		imageView.setOnClickListener(iconClickListener);
		imageView.setTag(Integer.valueOf(position));
		checkBox.setTag(Integer.valueOf(position));
		active = false;
		// The box is checked when the contact either answers or recalls. Because active is false
		// here, the listener opens no dialog.
		checkBox.setChecked(pl.answer == 1 | pl.recall == 1);
		active = true;

		return view;
	}

	// Checkbox listener to check/uncheck
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// listener for text
			if (v.getId() == R.id.tvNumber) {
				active = true;
				checkBox.setChecked(checkBox.isChecked());
			}
			// listener for checkbox
			if (v.getId() == R.id.answer) {
				// Re-arms active for later check changes; setting the box to its own state changes
				// nothing.
				active = true;
				checkBox.setChecked(checkBox.isChecked());
			}
		}
	};

	// Icon Listener for dialog
	private View.OnClickListener iconClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set in getView gives the row position, so the dialog is for that row's
			// number.
			int k = ((Integer) v.getTag()).intValue();
			Contact c = getContact(k);
			// pendingNumber tells the activity which number the dialog is about, and it is set
			// even when no dialog opens.
			mainActivity.pendingNumber = c.number;
			if (active) {
				mainActivity.onPrepareDialog(0,
						mainActivity.currentDialog);
				mainActivity.showDialog(0);
			}
		}
	};

	// Checked change listener to show dialog
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int k = ((Integer) buttonView.getTag()).intValue();
			Contact c = getContact(k);
			mainActivity.pendingNumber = c.number;
			if (active) {
				mainActivity.onPrepareDialog(0,
						mainActivity.currentDialog);
				mainActivity.showDialog(0);
			}
			// Forces the box back to the stored answer-or-recall state, so the tap's own toggle is
			// undone and the box keeps showing the record.
			buttonView
					.setChecked(getContact(((Integer) buttonView.getTag())
							.intValue()).answer == 1
							| getContact(
									((Integer) buttonView.getTag()).intValue()).recall == 1);
			// Further check changes open no dialog until getView or a click on the box sets active
			// again.
			active = false;
		}
	};

}
