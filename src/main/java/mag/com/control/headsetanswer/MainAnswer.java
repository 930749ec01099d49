/*
 * Activity that keeps a list of phone numbers in NumberStore and lets the user add, edit or delete
 * them. onCreate builds the menu labels, the contact loader, the store and the edit Intent.
 * onResume rebuilds answerList from the store and binds it to the ListView through ContactAdapter,
 * so a change to the store shows after the next onResume. Adding goes through a menu dialog: one
 * choice fills resultItems from the call log, phone contacts or SIM contacts for a pick dialog,
 * and another opens a prompt for a typed number. A new entry is inserted only if it is not already
 * stored, and then the activity restarts. The message dialog acts on pendingNumber, and two speech
 * flags and two checkbox states are kept in default shared preferences.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import mag.com.control.headsetanswer.listbase.CallContactLoader;
import mag.com.control.headsetanswer.listbase.Contact;
import mag.com.control.headsetanswer.listbase.ContactAdapter;
import mag.com.control.headsetanswer.listbase.Edit_blist;
import mag.com.control.headsetanswer.listbase.ListItem;

public class MainAnswer extends Activity {
	/**
	 * Labels for the four menu choices, filled in onCreate. Their order fixes the index that
	 * menuClickListener receives: 0 call log, 1 contacts, 2 SIM contacts, 3 typed number.
	 */
	String[] menuLabels=new String [4];

	CallContactLoader blistSource;
	
	Context context;
	
	/**
	 * Entries for the pick dialog. menuClickListener replaces this array before each pick dialog
	 * is built, and itemClickListener reads it back by the clicked index.
	 */
	String [] resultItems=new String [2];
	String[] secondaryItems=new String [2];
	String[] spareItems=new String [2];

	boolean headsetStatus=false;
	boolean smsSpeak=true;
	boolean speakPhone=true;
	
	int retryLimit=10;
	boolean autoStart=true;
	
	
	ArrayList<Contact> answerList=null;
	ContactAdapter listAdapter;

	
	private NumberStore store;
	Intent editIntent;
	
	/**
	 * Ids passed to onCreateDialog, onPrepareDialog and showDialog; each one selects one dialog
	 * kind in the switch in onCreateDialog.
	 */
	private final int dialogTypeMessage= 0;
	private  final int dialogTypeList=1;
	private  final int dialogTypeItems=3;

	

	/**
	 * Number the message dialog acts on. onPrepareDialog shows it, the positive button passes it
	 * to Edit_blist as the "number" extra, and the negative button deletes it from the store.
	 */
	public String pendingNumber="";
	public Dialog currentDialog=null;

	/**
	 * Called from onStart, after onCreate has set the layout, so findViewById finds both
	 * checkboxes here.
	 */
	private void loadPreferences()
	{
	   final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
	   headsetStatus=prefs.	    getBoolean("headset_status", false);
	   smsSpeak=prefs.getBoolean("smsSpeak",true);
	   speakPhone=prefs.getBoolean("speakPhone",true);
	   ((CheckBox) findViewById(R.id.checkAllContact)).setChecked( prefs.getBoolean("checkAllContact", false)) ;
	   ((CheckBox) findViewById(R.id.checkBThds)).setChecked( prefs.getBoolean("bthts", false))	   ;	  
	}
  
	/**
	 * Appends stored contacts to answerList, which onResume creates just before calling this. A
	 * null result from the store leaves the list empty, and any exception is swallowed, so the
	 * list shows whatever was added before it.
	 */
	private void loadAnswerList()
	{
	
		
		try
		{
			
		Contact[] listdata = store.getAllNumbers();
		
		if (listdata == null)				return;
            
		int amount = listdata.length;

		for (int index = 0; index < amount-1; index += 1)
		{
			answerList.add(listdata[index]);
		}

		}
		catch(Exception E)
		{
			
		}
		
		// Builds a fresh message dialog into currentDialog; onResume does the same right after
		// this returns.
		currentDialog=onCreateDialog(dialogTypeMessage);
	
	};


	
	/**
	 * Writes the two speech flags and both checkbox states. commit writes synchronously, so the
	 * values are stored before the widget update and finish that follow in onCloseApp and
	 * onDestroy.
	 */
	protected void savePreferences()
	{  
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor prefsEdt = prefs.edit();


 	   prefsEdt.putBoolean("smsSpeak",smsSpeak);
 	   prefsEdt.putBoolean("speakPhone",speakPhone);
 	   prefsEdt.putBoolean("checkAllContact",((CheckBox) findViewById(R.id.checkAllContact)).isChecked());
 	   prefsEdt.putBoolean("bthts",((CheckBox) findViewById(R.id.checkBThds)).isChecked());
 	   prefsEdt.commit();
 	   
     }

	
	public void onAbout(View v)
	{

		Intent myintent = new Intent(this,About.class);
		startActivity(myintent);

	}

	public void onClick_btn_mainsreen(View view) {
		
		
		
	}
	
	
	
	/**
	 * Saves settings and calls InfoWidget.updateWidgets before finishing, so the widgets are
	 * updated after the new values are stored.
	 */
	public void onCloseApp(View v)
	{
		
		savePreferences();
		InfoWidget.updateWidgets(this);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_answer);

		context=this;
		
		// The loop runs over indices 0 to 4. Index 4 reaches the default case and writes nothing,
		// so only the four slots of menuLabels are filled.
		for (int index = 0; index < 5; index += 1)

		{
			switch (index)
			{

			case 0:
				menuLabels[index]=getString(R.string.extr1);
				break;
			case 1:
				menuLabels[index]=getString(R.string.setsound12);
				break;
			case 2:
				menuLabels[index]=getString(R.string.setsound13);
				break;
			case 3:
				menuLabels[index]=getString(R.string.setsoun14);
				break;

			default:
				break;
			}
		}
		// CallContactLoader receives this activity through a static field before its instance is
		// made.
		CallContactLoader.activity=this;
		blistSource=new CallContactLoader(MainAnswer.this);
		store=new NumberStore(this);
		
		// One Intent is reused for every edit; the positive button of the message dialog replaces
		// its "number" extra each time.
		editIntent=new Intent(this,Edit_blist.class);
		
		
	}

	/**
	 * Builds a new dialog on every call and stores it in currentDialog as well as returning it.
	 * showDialog calls this only the first time for an id and reuses that dialog later. The direct
	 * calls in this class get a new dialog each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case dialogTypeMessage://message dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setMessage(R.string.number22)
			.setPositiveButton(R.string.number23, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editIntent.putExtra("number", pendingNumber);
					// start new activity
					
					
					 startActivity(editIntent);	 

					 dialog.cancel();
				}
			})
			.setNegativeButton(R.string.number24,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Deletes the number and calls onResume directly, so the list reloads from the
					// store without that number.
					store.deleteNumber(pendingNumber);
					
					onResume();
					dialog.cancel();
				}
			}).setNeutralButton(R.string.number25,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					dialog.cancel();
				}
			});
			// Not cancelable, so the back key does not close it and only one of the three buttons
			// does.
			builder.setCancelable(false);			
			currentDialog=builder.create();
			return currentDialog ;
			
	
		case dialogTypeList: //menu dialog
			 builder = new AlertDialog.Builder(this);
			 builder.setTitle(R.string.number26);
			 // Item clicks pass the index into menuLabels to menuClickListener.
			 builder.setItems(menuLabels, menuClickListener);
			 currentDialog=builder.create();
			return currentDialog ;
		
		case dialogTypeItems: //result dialogue
			 builder = new AlertDialog.Builder(this);
			 builder.setTitle(R.string.number26);
			 // Shows resultItems exactly as menuClickListener filled it just before this call.
			 builder.setItems(resultItems, itemClickListener);
			 currentDialog=builder.create();
			 
		
			 return currentDialog; 
		
	
			default :
				return null;
		}
	
	}
	@Override
	protected void onDestroy() {
		// Settings are saved and widgets updated on every destroy, not only through the close
		// button.
		savePreferences();
	    InfoWidget.updateWidgets(this);
	    
	    final AudioManager audioManager;
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    int audioMode=audioManager.getMode();
		if ((audioMode!=AudioManager.MODE_IN_COMMUNICATION))
		{
			 this.finish();
		}       
	     
	    
		super.onDestroy();
	    
	
	}

	/**
	 * Splits a picked entry at its first CRLF, strips separators from the number part and inserts
	 * it unless the store already has it. Example: "555-0100\r\nOffice" gives lineBreak 8, result
	 * "555-0100", cleaned number "5550100" and name "Office".
	 */
	private DialogInterface.OnClickListener itemClickListener=new DialogInterface.OnClickListener()
	{
         @Override
         public void onClick(DialogInterface dialogInterface, int resultNumber)
		 {
		
			// each entry is "<number>\r\n<name>"
			String resultItem=resultItems[resultNumber];
			int lineBreak=resultItem.indexOf("\r\n");
			String result	=	resultItem.substring(0, lineBreak);
			String cbnumber	=	resultItem.substring(lineBreak+2,resultItem.length());
				
			
			String  phoneNumberCleaned = PhoneNumberUtils.stripSeparators(result) ;
			
			
			// The typed-number prompt also looks up and inserts the stripped form, so both paths
			// into the store use the same number format.
			Contact foundNumber =store.getNumber(phoneNumberCleaned);
			if (foundNumber==null)
			{
				
			Contact newNumber=new Contact();
			newNumber.number = phoneNumberCleaned;
			newNumber.name = cbnumber;			
			newNumber.answerImage = R.drawable.off_answer;
		
			
			   store.insertNumber(newNumber);
			   
		   // Restarts the activity with its own Intent so the list is rebuilt with the new entry.
		   finish();
		   startActivity(getIntent());	  
			}
			else
			{ Toast.makeText(getApplicationContext(), R.string.number21, Toast.LENGTH_SHORT).show();
				
			}
		}
		
	};
	
	/**
	 * Acts on the menu index. Choices 0 to 2 each fill resultItems from a loader and open the pick
	 * dialog, and choice 3 opens a prompt for a typed number. Any exception in these steps is
	 * swallowed, so a failed load shows no dialog.
	 */
	private DialogInterface.OnClickListener menuClickListener=new DialogInterface.OnClickListener()
	{
         @Override
         @SuppressLint("InflateParams")
         public void onClick(DialogInterface dialogInterface, int resultNumber)
		 {
			try
			{
				//process the menu selection
				if(resultNumber==0)
				  {
		           ListItem[] calllog=blistSource.loadCallLog();
		          
				   resultItems=new String[calllog.length];
		        
				   
				    for(int item=0;item<calllog.length;item++)
				    {
				    	// Each entry is the number, then CRLF, then the name; itemClickListener
				    	// splits it again at that CRLF.
				    	resultItems[item]= calllog[item].number+"\r\n"+calllog[item].name;
				    }
				
					onCreateDialog(dialogTypeItems).show();
				  
				   
				  }
				
				
				if(resultNumber==1)
				  {
		           ListItem[] contacts=blistSource.loadContacts();
		          
				   resultItems=new String[contacts.length-1];
		  
				    for(int item=0;item<contacts.length-1;item++)
				    {
				    	resultItems[item]= contacts[item].number+"\r\n"+contacts[item].name;
				    }
				
					onCreateDialog(dialogTypeItems).show();	  
				   
				  }
				 
				
				if(resultNumber==2)
				  {
		           ListItem[] contacts=blistSource.loadSimContacts();
		          
				   resultItems=new String[contacts.length-1];
		        
				   
				    for(int item=0;item<contacts.length-1;item++)
				    {
				    	resultItems[item]= contacts[item].number+"\r\n"+contacts[item].name;
				    }
				    onCreateDialog(dialogTypeItems).show();
				  
				   
				  }
	
				
				if(resultNumber==3)
				  {
					
					// The prompt layout must hold an EditText with id editTextDialogUserInput. It
					// is inflated with no parent, so the layout params of its root are not
					// applied.
					LayoutInflater li=LayoutInflater.from(context);
					View promptsView=li.inflate(R.layout.promts,null);
					AlertDialog.Builder promptBuilder=new AlertDialog.Builder(context);
					promptBuilder.setView(promptsView);
					
					final EditText input=(EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		            
					promptBuilder.setCancelable(false).setPositiveButton("OK",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog,int id) {
					// A typed number gets the R.string.number27 name, because there is no contact
					// name to use.
					String userInput=PhoneNumberUtils.stripSeparators(input.getText().toString()); 
					Contact foundNumber=store.getNumber(userInput);
					if (foundNumber==null) 
						{
							Contact newContact = new Contact();
							newContact.number = userInput;
							newContact.name = getString(R.string.number27);
							newContact.answerImage = R.drawable.off_answer;							
							store.insertNumber(newContact);	
					      finish();
					      startActivity(getIntent());	  
                           
						}
					   else
						 {
							  Toast.makeText(getApplicationContext(), R.string.number21, Toast.LENGTH_SHORT).show();
						  }
	
					  // onResume runs after either branch and reloads the list from the store.
					  onResume();
				  				 
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
 
			promptBuilder.create().show();
					           
				  }

	
				
				
			}
				
			catch(Exception e)
			{
				
			}
			
			
			
		}
	
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{     
            
			// The home button saves settings before leaving; other items go to the default
			// handling.
			case android.R.id.home:
				{
					savePreferences();
					this.finish();
					return true;
				}	
			default://fall back to default handling
			    return super.onOptionsItemSelected(item);	
		}
	}

	 /**
	  * Replaces the text of the message dialog with pendingNumber. showDialog calls this before
	  * each show, and showEditDialog also calls it directly on currentDialog.
	  */
	 @Override
	 public void onPrepareDialog(int id, Dialog dialog)
	 {
	    super.onPrepareDialog(id, dialog);
	    if(id==dialogTypeMessage)
		{
	    	((AlertDialog )dialog).setMessage(pendingNumber);
		}
	 }

	/**
	 * Rebuilds the list from scratch on every resume: a new answerList, a fresh load from the
	 * store and a new adapter bound to lvMain. ContactAdapter receives this activity through a
	 * static field before the adapter is made.
	 */
	@Override
	protected void onResume()
		{
		
		super.onResume();
		answerList=new ArrayList<Contact>();
		listAdapter=null;
		
		
		ContactAdapter.mainActivity=this;
	
		
		loadAnswerList();
		
		listAdapter=new ContactAdapter(this,answerList);
		
		((ListView) findViewById(R.id.lvMain)).setAdapter(listAdapter);
		currentDialog=onCreateDialog(dialogTypeMessage);
		
		}
	
	public void onSetting(View v)
	{
		Intent intent = new Intent();
		intent.setClass(MainAnswer.this,TimeSelect.class);
		startActivity(intent);
			
	}

	/**
	 * Above API 10, replaces the action bar with a custom layout and hides the home icon and
	 * title. Preferences load on every start, so the checkboxes follow the saved values each time
	 * the screen becomes visible.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onStart()
	{
		super.onStart();
		
		   
		  if (Build.VERSION.SDK_INT > 10)
	        {      
		
	         ActionBar mActionBar=getActionBar();
	     
	       
	       mActionBar.setDisplayShowHomeEnabled(false);
		  

	       mActionBar.setDisplayShowTitleEnabled(false);
		     
		   mActionBar.setDisplayShowCustomEnabled(true);
		   
		   
		   mActionBar.setCustomView(R.layout.actionlaoyout_book); // load your layout
		   // 80 dp converted to pixels for the screen density; for example, 160 px at density 2.0.
		   int heigth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,  getResources().getDisplayMetrics());
		  // The platform action bar view is found by its "action_bar" id in the android package.
		  ViewGroup v = (ViewGroup)getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar", "id", "android"));
		  
		// force the action bar height through its hidden content height field
		try {
		  // The field is looked up on the superclass of the action bar view. If it is missing or
		  // not accessible, the exception is ignored and the bar keeps its normal height.
		  Field f = v.getClass().getSuperclass().getDeclaredField("mContentHeight");
		  f.setAccessible(true);
		  f.set(v, heigth);
		  
		} catch (NoSuchFieldException | IllegalAccessException e) {
		} 
		
	   	        }  
		  
		loadPreferences();
		
	}

	/**
	 * Puts pendingNumber into currentDialog, then shows the message dialog through showDialog.
	 * showDialog builds its own dialog with onCreateDialog only the first time for this id and
	 * runs onPrepareDialog on it before each show.
	 */
	public void showEditDialog(View v)
	{
		
		onPrepareDialog(dialogTypeMessage, currentDialog);
		showDialog(dialogTypeMessage);
	
	}
	
	
	/**
	 * Builds and shows a new menu dialog on each call, without going through showDialog.
	 */
	public void showResult(View v)
	{
		
	onCreateDialog(dialogTypeList).show();
	
	}
	
	
	}
