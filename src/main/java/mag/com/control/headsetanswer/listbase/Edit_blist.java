/*
 * Lets the user edit the call settings of one number, which the intent extra number names. onStart
 * reloads that record through NumberStore each time the screen is shown and fills the widgets from
 * it. Answer and recall are kept mutually exclusive, and the speaker box is enabled or disabled as
 * answer is switched on or off. Every check box change is written back at once through
 * saveContact; the save button also stores the delay, while cancel only closes and leaves earlier
 * writes in place. onTouch shows the delay while the seek bar is dragged.
 */
package mag.com.control.headsetanswer.listbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import mag.com.control.headsetanswer.About;
import mag.com.control.headsetanswer.InfoWidget;
import mag.com.control.headsetanswer.NumberStore;
import mag.com.control.headsetanswer.R;
import mag.com.control.headsetanswer.TimeSelect;

public class Edit_blist extends Activity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener {

	private NumberStore store;
	private String number;
	/**
	 * Loaded in populateViews; the click and touch handlers change it and saveContact writes it
	 * back.
	 */
	private Contact contact;

	private void populateViews() {
		store = new NumberStore(this);
		// NumberStore returns null when no row has this number.
		contact = store.getNumber(number);
		((TextView) this.findViewById(R.id.textViewSec))
				.setText(String.valueOf(contact.delayInCall));
		((TextView) this.findViewById(R.id.tvNumber)).setText(contact.number);
		((TextView) this.findViewById(R.id.tvname)).setText(contact.name);
		((SeekBar) this.findViewById(R.id.SeekBarDelay))
				.setProgress(contact.delayInCall);
		// When both flags are set, answer wins because it is tested first: answer 1 and recall 1
		// become answer 1 and recall 0.
		if (contact.answer == 1) {
			contact.recall = 0;
		}
		if (contact.recall == 1) {
			contact.answer = 0;
		}
		((CheckBox) this.findViewById(R.id.answer))
				.setChecked(contact.answer == 1 ? true : false);
		((CheckBox) this.findViewById(R.id.recall))
				.setChecked(contact.recall == 1 ? true : false);
		((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
				.setChecked(contact.speaker == 1 ? true : false);
		// This only enables the box; when answer is off, the box keeps the state the layout gives
		// it.
		if (contact.answer == 1) {
			((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
					.setEnabled(true);
		}
		((SeekBar) this.findViewById(R.id.SeekBarDelay))
				.setOnTouchListener(this);
	}

	private void saveContact() {
		// location is reset to 0 on every save.
		contact.location = 0;
		contact.delayInCall = ((SeekBar) this.findViewById(R.id.SeekBarDelay))
				.getProgress();
		contact.answer = ((CheckBox) this.findViewById(R.id.answer))
				.isChecked() ? 1 : 0;
		contact.recall = ((CheckBox) this.findViewById(R.id.recall))
				.isChecked() ? 1 : 0;
		contact.speaker = ((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
				.isChecked() ? 1 : 0;
		boolean answerChecked = ((CheckBox) this.findViewById(R.id.answer)).isChecked();
		boolean recallChecked = ((CheckBox) this.findViewById(R.id.recall)).isChecked();
		// The icon follows the boxes. Recall is tested after answer, so with both ticked the
		// recall icon wins, and with neither ticked the off icon is used.
		if (answerChecked == true) {
			contact.answerImage = R.drawable.headset_widget_off;
		}
		if (recallChecked == true) {
			contact.answerImage = R.drawable.headset_widget_recall;
		}
		if (answerChecked == false & recallChecked == false) {
			contact.answerImage = R.drawable.off_answer;
		}
		// The row is keyed by the number loaded in populateViews; name and number themselves are
		// not rewritten.
		store.updateNumber(contact, contact.number);
	}

	public void myOnmenu(View v) {
		Intent i = new Intent();
		i.setClass(this, TimeSelect.class);
		startActivity(i);
	}

	public void onAbout(View v) {
		startActivity(new Intent(this, About.class));
	}

	public void onClickCheck(View v) {
		if (v.getId() == R.id.answer) {
			// The new state comes from the contact fields, not from the box, which has already
			// toggled itself; each box is then set to match. Example: with answer 0 and recall 1,
			// tapping answer gives answer 1, recall 0 and an enabled speaker box.
			if (contact.answer == 1) {
				contact.answer = 0;
				((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
						.setEnabled(false);
			} else {
				contact.answer = 1;
				contact.recall = 0;
				((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
						.setEnabled(true);
			}
			((CheckBox) this.findViewById(R.id.answer))
					.setChecked(contact.answer == 1 ? true : false);
		}

		if (v.getId() == R.id.recall) {
			if (contact.recall == 1) {
				contact.recall = 0;
			} else {
				contact.recall = 1;
				contact.answer = 0;
			}
			((CheckBox) this.findViewById(R.id.recall))
					.setChecked(contact.recall == 1 ? true : false);
		}

		if (v.getId() == R.id.checkBoxSpeaker) {
			if (contact.speaker == 1) {
				contact.speaker = 0;
			} else {
				contact.speaker = 1;
			}
			((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
					.setChecked(contact.speaker == 1 ? true : false);
		}
		((CheckBox) this.findViewById(R.id.checkBoxSpeaker))
				.setChecked(contact.speaker == 1 ? true : false);
		((CheckBox) this.findViewById(R.id.answer))
				.setChecked(contact.answer == 1 ? true : false);
		((CheckBox) this.findViewById(R.id.recall))
				.setChecked(contact.recall == 1 ? true : false);
		// Each toggle is stored at once, so pressing cancel later does not undo it.
		saveContact();
	}

	public void onClick_btn_editsreen(View v) {

		switch (v.getId()) {
		case R.id.save:
			saveContact();
			finish();

			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	public void onClick_checkbox_editsreen(View v) {
		saveContact();

	}

	public void onCloseApp(View v) {
		// Refreshes the widgets so they reflect the edits before the screen closes.
		InfoWidget.updateWidgets(Edit_blist.this);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editcontact);
		// Only the number is read here; the record is loaded in onStart.
		number = getIntent().getStringExtra("number");
	}

	@Override
	public void onItemSelected(AdapterView<?> av, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public void onSetting(View v) {
		Intent i = new Intent();
		i.setClass(this, TimeSelect.class);
		startActivity(i);

	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	protected void onStart() {
		// Runs before super.onStart, so the views are filled again from the database each time the
		// screen is shown.
		populateViews();
		super.onStart();
		// The ActionBar exists from API 11 on, so this branch runs only there.
		if (android.os.Build.VERSION.SDK_INT > 10) {

			ActionBar ab = getActionBar();

			ab.setDisplayShowHomeEnabled(false);

			ab.setDisplayShowTitleEnabled(false);

			ab.setDisplayShowCustomEnabled(true);

			ab.setCustomView(R.layout.actionlaoyout);
			// 70 dp is converted to pixels for this screen's density; for example, density 2 gives
			// 140 px.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
			ViewGroup actionBarView = (ViewGroup) getWindow().getDecorView()
					.findViewById(
							getResources().getIdentifier("action_bar", "id",
									"android"));

			// Set the action bar height through its hidden content height field
			try {
				// The height field is looked up on the superclass of the action bar view. If that
				// field is missing or cannot be set, the caught exceptions leave the default
				// height.
				Field f = actionBarView.getClass().getSuperclass().getDeclaredField("mContentHeight");
				f.setAccessible(true);
				f.set(actionBarView, px);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}

		}

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down, move and up all copy the seek bar's current progress into the delay and its label.
		if (v.getId() == R.id.SeekBarDelay) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				contact.delayInCall = ((SeekBar) this
						.findViewById(R.id.SeekBarDelay)).getProgress();

				((TextView) this.findViewById(R.id.textViewSec)).setText(String
						.valueOf(contact.delayInCall));
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				contact.delayInCall = ((SeekBar) this
						.findViewById(R.id.SeekBarDelay)).getProgress();

				((TextView) this.findViewById(R.id.textViewSec)).setText(String
						.valueOf(contact.delayInCall));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				contact.delayInCall = ((SeekBar) this
						.findViewById(R.id.SeekBarDelay)).getProgress();

				((TextView) this.findViewById(R.id.textViewSec)).setText(String
						.valueOf(contact.delayInCall));
			}
			// Returning false lets the SeekBar handle the touch itself; the delay reaches the
			// database only when saveContact runs.
			return false;
		}
		return false;
	}

}
