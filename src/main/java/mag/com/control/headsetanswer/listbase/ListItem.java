/*
 * A plain holder: two public fields, no behavior, both null until set.
 */
package mag.com.control.headsetanswer.listbase;

/**
 * One name and number read from the call log, the phone contacts or the SIM.
 */
public class ListItem {

	public String name;
	public String number;
}
