/*
 * Holds one row of the number table: the number, name, delay, the 0/1 setting flags and the
 * drawable resource IDs shown for them.
 */
package mag.com.control.headsetanswer.listbase;

import mag.com.control.headsetanswer.R;

public class Contact {

	public int location = 0;
	public String number = "";
	public String name = "";
	public int delayInCall = 1;
	public int answerImage = R.drawable.off_answer;
	public int answer = 0;
	public int recall = 0;
	public int mute = 0;
	public int speaker = 0;
	public int locationImage;
	public int speakerImage;
	public int muteImage;

	public Contact() {
		location = 0;
	}
}
