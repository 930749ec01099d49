/*
 * Looks up a phone number in the device contacts and fills public string fields with the contact's
 * display name, a name broken into lines, postal address, note, company, job title and a label for
 * the kind of number it is. loadContact runs in a fixed order. First a PhoneLookup query gets the
 * display name and contact id. Then a fresh PhoneLookup gets the lookup key before each Data query
 * for postal, note and organization rows. Last, the contact's phone rows are scanned by id. Each
 * field starts with a default, "" or "mobile" for phoneType, and keeps it when nothing is found.
 */
package mag.com.control.headsetanswer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

	public class ContactData {
		
		/**
		 * Resolves the number to a lookup key, then reads the first note row of that contact.
		 * Returns "" when no contact matches or the note is empty or null.
		 */
		static public String lookupNote(Context context, String phoneNumber ) {
			// The PhoneLookup filter URI matches the encoded number against stored numbers. Only
			// LOOKUP_KEY is projected, since that key links the match to its Data rows.
			@SuppressWarnings("deprecation")
			Cursor cursor_lookup = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				       Uri.encode(phoneNumber)), new String[]{ContactsContract.Contacts.LOOKUP_KEY},null,null,null);
			String note = "";
			// Only the first matching contact is used when several share the number.
			if ( cursor_lookup.moveToFirst() ) {	
				String lookupKey = cursor_lookup.getString(0);
				// Selects Data rows of that contact whose MIME type is the note type, binding both
				// values as arguments; only the first row is read.
				Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI ,new String[] { ContactsContract.CommonDataKinds.Note.NOTE } 
								,ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?" ,
								new String[] { lookupKey, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE },null); 
				if(c.moveToFirst()) {
				// A null or empty note leaves note as "".
				if(c.getString(0)!=null && c.getString(0).length()!=0) {
					note = c.getString(0);				
					}
		        }
				c.close();					
					// Runs on the empty default too, which comes back as "".
					note = stripHtcData(note); 
				c.close();
			} else{
				// No contact matched, so the lookup cursor is closed and "" is returned.
				cursor_lookup.close();
				return note;
			}
			cursor_lookup.close();
			return note;
		}
				
		/**
		 * Removes the first <HTCData ...>...</HTCData> element with its attributes and content.
		 * The lazy match stops at the first closing tag, and because . does not match line breaks
		 * here, an element spanning lines is kept. Example: "call back<HTCData v=1>x</HTCData>"
		 * becomes "call back".
		 */
		static private String stripHtcData(String sourceString)
				{
					sourceString = sourceString.replaceFirst("<HTCData\\b[^>]*>(.*?)</HTCData>", "");
					if(sourceString.length()==0)
					{
						return "";
					}
					
					return sourceString;
				}		
		
		
			/**
			 * Result fields written by loadContact; formattedName is built by appending to its
			 * current value.
			 */
			public String formattedName = "";
			public String address = "";
			public String note = "";
			public String company = "";
			public String organizationTitle = "";
			/**
			 * Stays "mobile" unless a phone row matching the number has one of the listed types.
			 */
			public String phoneType = "mobile";
			public String displayName = "";		

			public void loadContact(Context context, String phoneNumber) {
			ContentResolver cr = context.getContentResolver();
			
			String contact_ID = "";
			@SuppressWarnings("deprecation")
			String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
			
			// Content URI for the number; the same URI is rebuilt for each later lookup step.
			Uri baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			Cursor cursor = null;
			
			// a failed lookup skips the name but still reads the remaining details
			try {
				cursor= cr.query(baseUri, projection, null, null, null);				
				// query can return null; then the name step is skipped and contact_ID stays "".
				if(cursor != null) {
				if (cursor.moveToFirst()) {			
					try {
						// Column positions are found by name rather than by projection order.
						displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						contact_ID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
					} catch (Exception ie) {
						cursor.close();
						displayName = "";
						contact_ID = "";			
					}
				    }
				cursor.close();
				}
			
				// Without a contact id the method returns here, so address, note, company, title
				// and phone type all keep their defaults.
				if( contact_ID.equals("") ) return;
				// An empty name becomes two spaces. Splitting that gives no non-empty part, so
				// formattedName is left unchanged while displayName holds the spaces.
				if( displayName.equals("") ) displayName = "  ";
				String[] names = displayName.split(" ");
				// one name part per line
				for (int i = 0; i < names.length; i++) {
					String namePart = names[i];
					if( !namePart.equals("") && ! namePart.equals(" ") ) {
					// Example: "Ann  Lee" splits into "Ann", "" and "Lee"; the empty part is
					// skipped and formattedName becomes "Ann\nLee".
					if(i == 0) {
					formattedName = formattedName + namePart ;
					} else {
					formattedName = formattedName + "\n" + namePart ;
					}
					}
				}
				
			} catch(Exception ie) {
			}
			
			
			//Addresses
			Cursor addressLookup = context.getContentResolver()
					               .query(Uri.withAppendedPath(
					  ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
					    Uri.encode(phoneNumber)),
					  new String[] { ContactsContract.Contacts.LOOKUP_KEY },
					  null, null, null);
			String lookupKey = "";
			// Runs only when the number matches a contact; otherwise address stays "".
			if (addressLookup.moveToFirst()) {  
			       lookupKey = addressLookup.getString(0);
			// A null projection returns all columns. DATA on a postal row is its formatted
			// address, and only the first postal row is read.
			Cursor postal = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
			ContactsContract.Data.LOOKUP_KEY + " = ? AND "
			+ ContactsContract.Data.MIMETYPE + " = ?",
			new String[] { lookupKey, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
			null); 
			if (postal.moveToFirst()) { 				
			try{
			address = postal
			.getString(postal
			.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
			postal.close();
			}catch(Exception ie) {
			address = "";
			}
			}
			postal.close();			       			
			// getString returns null when the column is empty, so null is mapped to "".
			if(address==null) {
			address = "";
			}
			if (!address.equals("")) {
			// Line breaks become spaces so the address fits on one line, e.g. "line one\nline two"
			// becomes "line one line two".
			address = address.replaceAll("\n", " ");
			}
			}				       
			addressLookup.close();		       
			
			
			//Note

			note = lookupNote(context, phoneNumber);
			
			
			//JOB
			Cursor organizationLookup = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
		                     Uri.encode(phoneNumber)),new String[] {ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
			// Repeats the number-to-lookup-key step used for the address, this time for the
			// organization query.
			if(organizationLookup.moveToFirst()) {
			String contactLookupKey = organizationLookup.getString(0);
			Cursor organization = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
			ContactsContract.Data.LOOKUP_KEY + " = ? AND "
			+ ContactsContract.Data.MIMETYPE + " = ?",
			new String[] { contactLookupKey,
			ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
			null); 
			if (organization.moveToFirst()) {  
			       // DATA on an organization row is the company column. Company and TITLE each
			       // fall back to "" when null.
			       company = organization.getString(organization
			.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
			if (company == null)
			company = "";
			organizationTitle = organization
			.getString(organization
			.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			if (organizationTitle == null)
			organizationTitle = "";
			}
			organization.close();			       			
			}				       
			organizationLookup.close();		       
			
			
			// phone type of the matching number
			try {
			// Phone rows are selected by the contact id from the first step. Because of the
			// surrounding try, any failure in this block leaves phoneType as it was.
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.
	                   Phone.CONTACT_ID + " = ?", new String[]{contact_ID}, null); 
			while(phones.moveToNext()){  
			String typeValue = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			// Keeps only digits, commas and plus signs, then turns a leading 8 into +7. So
			// "8-123-45" becomes "+712345" and compares equal to "+7 123 45".
			String rowNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9,+]",""); 
			rowNumber = rowNumber.replaceAll("^8","+7");
			// The parameter is normalised the same way. Repeating this on each pass changes
			// nothing after the first, since the result no longer starts with 8.
			phoneNumber = phoneNumber.replaceAll("[^0-9,+]","");
			phoneNumber = phoneNumber.replaceAll("^8","+7");
			 
			// The last matching row wins. Types not listed keep the previous value. Multi-word
			// labels use '\n' to show on two lines.
			// A row with a null type is skipped like an unlisted type, so the cursor is still closed.
			if (rowNumber.equals(phoneNumber) && typeValue != null) {
			// TYPE holds the integer constant as text, and parseInt turns it into the switch key.
			// A non-numeric value throws into the outer catch, which ends the scan.
			switch(Integer.parseInt(typeValue)) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			                       phoneType = "home";
			break;			       	
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				                       phoneType = "mobile";
			                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				                       phoneType = "work";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				                       phoneType = "FAX\nWORK";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				                       phoneType = "FAX\nHOME";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				                       phoneType = "PAGER";
				                        break;	
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				                       phoneType = "OTHER";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
				                       phoneType = "CALLBACK";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				                       phoneType = "CAR";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				                       phoneType = "COMPANY\nMAIN";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
				                       phoneType = "ISDN";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
				                       phoneType = "MAIN";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
				                       phoneType = "OTHER\nFAX";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
				                       phoneType = "RADIO";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
				                       phoneType = "TELEX";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
				                       phoneType = "TTY\nTDD";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				                       phoneType = "WORK\nMOBILE";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				                       phoneType = "WORK\nPAGER";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
				                       phoneType = "ASSISTANT";
				                        break;			                       	
				case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
				                       phoneType = "MMS";
				                        break;			                       	
			                        }               		           			                          
			              }
			}

			phones.close();
			} catch (Exception ie) {
			}
			
			}
			
	}
