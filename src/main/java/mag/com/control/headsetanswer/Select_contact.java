/*
 * Settings screen for the contact announcement order: an editable start text under speak_startcont
 * and eight spinners, spin1 to spin8, each choosing one of seven labels. Spinner i stores its
 * position in slot i of spinnerSelections, saved as int_speakcont0 to int_speakcont8. Saved values
 * are loaded before the spinners are built, so each opens on its stored choice. Every selection
 * saves all settings at once, and onDestroy saves them again; the action-bar setup and navigation
 * buttons work as in SelectSMS.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Select_contact extends Activity  implements AdapterView.OnItemSelectedListener{

	
		/**
		 * Spinner labels, filled in onCreate and shared through one adapter by all eight spinners,
		 * so a list position is the stored value.
		 */
		ArrayList<String> spinnerItems = new ArrayList<String>(1);	
	
		/**
		 * Slot i holds spinner i's position; slot 0 has no spinner and is saved back as loaded,
		 * and slots 9 and 10 are never used.
		 */
		int[] spinnerSelections = new int[11];

		
		private void loadSettings() {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			
			
			String sstart = settings.getString("speak_startcont", getString(R.string.speak2));
			
			EditText text0 = (EditText) findViewById(R.id.editTextcell);
			text0.setText(sstart);
	
			// Missing keys read as 0, the first label.
			for (int i=0; i<9; i++){
				spinnerSelections[i]=settings.getInt("int_speakcont"+String.valueOf(i),0);	
				
			}
			
			
			
		}
		
	
		/**
		 * Writes the text and all nine slots in one synchronous commit, however many spinners
		 * changed.
		 */
		protected void saveSettings() {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor=settings.edit();
			
			EditText text0 = (EditText) findViewById(R.id.editTextcell);
			String textString0 = text0.getText().toString();
			editor.putString("speak_startcont", textString0);

			
			for (int i=0; i<9; i++){
				editor.putInt("int_speakcont"+String.valueOf(i), spinnerSelections[i]);
				
			}
			
			editor.commit();
		}
			
		public void myOnmenu(View view){
			Intent intent = new Intent();
	        intent.setClass(this, TimeSelect.class);
	        startActivity(intent);
		}
		
		/**
		 * Enabling focus, including in touch mode, lets the user tap into the start-text field and
		 * type.
		 */
		public void onEdit(View view){
			
			EditText edit = (EditText) findViewById(R.id.editTextcell);
			edit.setFocusable(true);
			edit.setFocusableInTouchMode(true);
			
		}
		
		@SuppressLint({ "NewApi", "InflateParams" })  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.select_infonumber);
			
			if (Build.VERSION.SDK_INT>10){
				ActionBar actionBar = getActionBar();
				
				 actionBar.setDisplayShowHomeEnabled(false);
				 actionBar.setDisplayShowTitleEnabled(false);
				 actionBar.setDisplayShowCustomEnabled(true);

				 actionBar.setCustomView(R.layout.actionlaoyout);
				
				 // 70 dp converted to pixels for the reflective mContentHeight change below; a
				 // missing field leaves the default height.
				 int height = (int) TypedValue.applyDimension(
		                 TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
		                         .getDisplayMetrics());

				 // Get Declared parent field i.e. mContentHeight
				 ViewGroup potentialActionBar = (ViewGroup) getWindow()
		                .getDecorView().findViewById(
		                        getResources().getIdentifier("action_bar", "id", "android"));
		          Field privateStringField;
		     try {
		            privateStringField = potentialActionBar.getClass().getSuperclass()
		                    .getDeclaredField("mContentHeight");
		            privateStringField.setAccessible(true);
		            privateStringField.set(potentialActionBar,height);
		        } catch (NoSuchFieldException | IllegalAccessException e) {
		        }
			
			
			}
			
			// Must run before the loop below, whose setSelection reads spinnerSelections.
			loadSettings();
			// Seven labels give positions 0 to 6; their order fixes the meaning of every stored
			// number, so reordering them changes what saved choices mean.
			spinnerItems.add(getString(R.string.speak3));
			spinnerItems.add(getString(R.string.speak4));
			spinnerItems.add(getString(R.string.speak9));
			spinnerItems.add(getString(R.string.speak12));
			spinnerItems.add(getString(R.string.speak48));
			spinnerItems.add(getString(R.string.speak11));
			spinnerItems.add(getString(R.string.speak10));
			
						
			// Creating adapter for map type spinner
			ArrayAdapter<String> adapterTypeMap = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, spinnerItems);
			adapterTypeMap
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spn;			
					
				// Spinner ids are found by name, spin1 to spin8, so the layout must contain all
				// eight for findViewById to return a view.
				for (int i=1; i<9; i++){
				spn= (Spinner) findViewById(getResources().getIdentifier("spin"+String.valueOf(i), "id", getPackageName()));
		
				spn.setAdapter(adapterTypeMap);
				spn.setSelection(spinnerSelections[i]);
				// The listener is attached after the stored selection is set; if the spinner still
				// reports that first selection, the same value is written back.
				spn.setOnItemSelectedListener(this);
				
			}



		}

		@Override
	    protected void onDestroy() {
			
			saveSettings();
	        
	        super.onDestroy();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
		{
				
			// Maps the spinner id back to its slot; any other id changes nothing but still saves.
			switch (parent.getId()) {
		    case R.id.spin1:
		    	spinnerSelections[1]=position;
		    break;
		    
		    case R.id.spin2:
		    	spinnerSelections[2]=position;
		    break;
		    
		    case R.id.spin3:
		    	spinnerSelections[3]=position;
		    break;
		    
		    case R.id.spin4:
		    	spinnerSelections[4]=position;
		    break;
		    
		    case R.id.spin5:
		    	spinnerSelections[5]=position;
		    break;
		    
		    case R.id.spin6:
		    	spinnerSelections[6]=position;
		    break;
		    
		    case R.id.spin7:
		    	spinnerSelections[7]=position;
		    break;
		    
		    case R.id.spin8:
		    	spinnerSelections[8]=position;
		    break;
		    
		    
			}
			
			saveSettings();
		}
		
		 public void onSetting(View view) {
			    Intent intent = new Intent();
		        intent.setClass(this, TimeSelect.class);
		       startActivity(intent);	    
			}
		 
		 public void onCloseApp(View view) {
			 // Widgets are asked to refresh before the screen finishes.
			 InfoWidget.updateWidgets(this);
			  finish();
			}

		 public void onAbout(View view) {
			 
			 Intent intent = new Intent(this, About.class);
		         
			 	
			 		startActivity(intent);
		     
			} 
}
