/*
 * An image button that lets the user pick a phone contact, shows its photo thumbnail, reads the
 * contact's name, phones, e-mail, address and birthday from the contacts provider, and writes
 * edited values back. A click starts a contact pick when none is set; otherwise it offers pick,
 * remove or refresh. The pick result arrives through onActivityResult and is kept in dataResult,
 * and applyPendingContact or refreshContact then call loadContactData. loadContactData merges
 * every matching data row into one ContactData and hands it, with a clone holding only ids and
 * uris, to the listener set by attach; with write permission, applyContactChanges then saves the
 * clone's non-null fields in one batch. Static helpers bind QuickContactBadge views, make circular
 * bitmaps, read the first row of a query and sync name fields into edit texts, while saveState and
 * restoreState carry the selection and a pending pick across a recreated host.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import androidx.fragment.app.Fragment;

import com.service.common.AppUtils;
import com.service.common.DateUtils;

import java.util.ArrayList;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.DrawableRes;
import app.cursorlist.StringIds;

/**
 * Holds the selected contact uri and thumbnail as its state; attach must be called before clicks
 * or results are handled, since picking, permission checks and the load callback use the activity
 * and listener it stores.
 */
public class ButtonContact extends ImageButton {

	/**
	 * Called once at the end of each loadContactData that finds rows: originalData holds the
	 * values read, clonedData only the ids, contact uri and thumbnail, so any field the listener
	 * sets non-null on the clone is written to the provider afterwards when WRITE_CONTACTS is
	 * granted.
	 */
	public static interface ContactLoadListener {
		public void onContactLoaded(ContactData originalData, ContactData clonedData);
	}

	public static interface ContactChangedListener{

	}

	/**
	 * Plain holder of one contact's data; a null field means not read or, on a clone, nothing to
	 * write. contactId selects the rows for name updates, while rawContactId owns every row that
	 * gets inserted.
	 */
	public static class ContactData {
		public String contactId, rawContactId;
		public Uri contactUri, thumbnailUri;
		public String givenName, middleName, familyName, mobilePhone, homePhone, workPhone, email, street, city;
		public DateUtils.SimpleDate birthday;

	}

	/**
	 * Takes the attribute set used by layout inflation; the click listener is installed at once,
	 * but a pick still needs attach to have set the activity.
	 */
	public ButtonContact(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		this.setupClickListener();
	}

	/**
	 * Context given at construction, used for every content resolver query, string lookup and
	 * error report.
	 */
	private Context context;
	/**
	 * Set by attach; starts the pick and takes part in permission checks when fragment is null.
	 */
	private Activity activity;
	/**
	 * Preferred over activity for starting the pick when non-null, and also passed to the
	 * permission checks.
	 */
	private Fragment fragment;

	private Uri contactUri;
	private Uri thumbnailUri;
	/**
	 * Uri returned by the last successful pick; kept until applyPendingContact uses it and saved
	 * by saveState, so a pick can still be applied after a failed READ_CONTACTS check.
	 */
	private Uri dataResult;

	/**
	 * Receives loaded contact data; loadContactData calls it without a null check after the last
	 * row, so attach must have set it first.
	 */
	private ContactLoadListener contactListener;

	/**
	 * Derives the thumbnail by querying the contact uri for its photo thumbnail column; a null uri
	 * leads queryStrings to return a null entry without querying.
	 */
	private void setContactUri(Uri uri) {
		setContactUriAndThumbnail(uri, queryThumbnailUri(this.context, uri));
	}

	private void setContactUriAndThumbnail(Uri uri, Uri uriThumnail) {
		this.contactUri = uri;
		setThumbnail(uriThumnail);
	}

	/**
	 * The thumbnail uri is stored even when the placeholder is shown for lack of permission, so
	 * saveState still keeps it. Any failure here, including absent layout params, reports the
	 * exception and hides the button.
	 */
	private void setThumbnail(Uri uri) {
		try {
			this.thumbnailUri = uri;

			if ((uri != null) && AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
				this.setImageURI(uri);
			} else {
				this.setImageResource(DrawableRes.contactPlaceholder);
			}

			ViewGroup.LayoutParams params = this.getLayoutParams();
			// Makes the button square by copying the height into the width, e.g. a height of 48 px
			// gives a width of 48 px.
			params.width = params.height;
			this.setLayoutParams(params);

		} catch (Exception e) {
			AppMessenger.reportException(e, context);
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * String forms used by saveState and by callers that store the selection; null when nothing is
	 * selected.
	 */
	public String getContactUri() {
		return this.contactUri == null ? null : this.contactUri.toString();
	}

	public String getThumbnailUri() {
		return this.thumbnailUri == null ? null : this.thumbnailUri.toString();
	}

	/**
	 * Opens the system contact picker with request code 78, through the fragment when one is set
	 * so its own result callback receives the answer, else through the activity; failures to start
	 * are reported, not thrown.
	 */
	private void pickContact() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

			if (fragment != null) {
				fragment.startActivityForResult(intent, 78);
			} else {
				activity.startActivityForResult(intent, 78);
			}
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		}
	}

	/**
	 * Removing a contact only clears the uri and shows the placeholder; dataResult is left as it
	 * is.
	 */
	private void clearContact() {
		this.setContactUriAndThumbnail(null, null);
	}

	/**
	 * Re-resolves the stored contact uri and reloads its data, but only when the READ and WRITE
	 * contact checks with request code 780 pass. contactUri must be non-null here; the click menu
	 * only offers this action when it is.
	 */
	public void refreshContact() {
		if (AppUtils.checkFragmentPermissions(activity, fragment, 780,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {

			// Fallback id, used when the query below yields no row or fails.
			String contactId = this.contactUri.getLastPathSegment();
			Cursor cursor = null;

			try {
				// Querying the contact uri for _ID returns the provider's current id, which is
				// then put at the end of the uri in place of the stored one.
				cursor = context.getContentResolver().query(contactUri, new
					String[]{ContactsContract.Contacts._ID}, null, null, null);

				if (cursor.moveToFirst()) {
					contactId = cursor.getString(0);

					String auxString = this.contactUri.toString();
					// Cuts the old trailing id plus its slash off the uri. Example:
					// ".../contacts/lookup/abc/15" with a queried id "15" drops 3 characters,
					// leaving ".../contacts/lookup/abc", and the id is appended again. The cut
					// length comes from the old last segment, so the queried id may differ in
					// length from it.
					auxString = auxString.substring(0, auxString.length() - 1
						- this.contactUri.getLastPathSegment().length());

					this.contactUri = Uri.parse(auxString.concat("/").concat(contactId));
				}
			} catch (Exception e) {
				AppMessenger.reportException(e, context);
			} finally {
				if (cursor != null) cursor.close();
			}

			// Runs even after a failed or empty query, with the fallback id.
			loadContactData(contactId);
		}
	}

	/**
	 * Uses the uri saved by onActivityResult: sets it, queries its thumbnail, then loads the data
	 * for its last path segment as the contact id. dataResult must be non-null when this is
	 * called.
	 */
	public void applyPendingContact() {
		setContactUri(dataResult);

		loadContactData(contactUri.getLastPathSegment());
	}

	/**
	 * Does not look at any request code, so the caller passes only the result of the pick started
	 * with 78. A canceled pick changes nothing; the uri is stored before the permission check so
	 * it survives a failed check and can be applied later by applyPendingContact.
	 */
	public void onActivityResult(int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK) return;

		dataResult = intent.getData();

		if (AppUtils.checkFragmentPermissions(activity, fragment, 78,
			Manifest.permission.READ_CONTACTS)) {

			applyPendingContact();
		}
	}

	/**
	 * With no contact, a click goes straight to the picker; otherwise a dialog lists select,
	 * remove and update, whose positions 0, 1 and any other map to pickContact, clearContact and
	 * refreshContact, so the item order must match the switch.
	 */
	private void setupClickListener() {
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (contactUri == null) {
					pickContact();
				} else {
					CharSequence[] items = new CharSequence[]
						{context.getString(StringIds.optionSelectContact), context.getString(StringIds.optionRemoveContact),
							context.getString(StringIds.optionUpdateContact)};

					AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(StringIds.contactOptionsTitle).setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									pickContact();
									break;
								case 1:
									clearContact();
									break;
								default:
									refreshContact();
									break;
								}
							}
						});

					builder.show();
				}
			}
		});
	}

	/**
	 * The badge's tag holds the contact uri string it was last bound to; when it matches, binding
	 * is skipped, so repeated calls with the same uri do no work. A non-string tag makes the cast
	 * throw, which is reported. An empty thumbnail shows the placeholder, and loadBitmap chooses a
	 * decoded circular bitmap over setImageURI; security exceptions are only logged, others
	 * reported.
	 */
	private static void bindBadge(Context context, QuickContactBadge badge, String contactUriString,
		String thumbnailUriString, int mode, boolean loadBitmap) {

		try {
			if ((badge.getTag() == null) || !StringUtils.equalsNullSafe((String) badge.getTag(), contactUriString)) {
				badge.setTag(contactUriString);
				badge.setMode(mode);
				badge.assignContactUri(AppUtils.parseUriSafe(contactUriString));

				if (StringUtils.isEmpty(thumbnailUriString)) {
					badge.setImageResource(DrawableRes.contactPlaceholder);
				} else if (loadBitmap) {
					badge.setImageBitmap(loadCircleBitmap(context, Uri.parse(thumbnailUriString)));
				} else {
					badge.setImageURI(AppUtils.parseUriSafe(thumbnailUriString));
				}
			} else {
				Log.d("TAG", "LoadContactQuickContact: ");
			}
		} catch (SecurityException e) {
			AppMessenger.logException(e);
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		}
	}

	/**
	 * Hides the badge when there is no contact uri or no READ_CONTACTS permission; otherwise binds
	 * it in large quick-contact mode and loads the thumbnail by uri rather than as a circular
	 * bitmap.
	 */
	public static void showContactBadge(Context context, QuickContactBadge badge, String contactUriString,
		String thumbnailUriString) {
		if ((contactUriString != null) && AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			badge.setVisibility(View.VISIBLE);
			bindBadge(context, badge, contactUriString, thumbnailUriString,
				ContactsContract.QuickContact.MODE_LARGE, false);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one operation per non-null field and applies them all in one batch. Name parts update
	 * the existing structured-name row selected by contact id, one operation each, while phones,
	 * e-mail, address and birthday each insert a new data row under the raw contact id, typed
	 * home, mobile, work, home and birthday. Nothing is sent when every field is null; batch
	 * failures are reported, not thrown.
	 */
	private void applyContactChanges(ContactData contact) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		// Name fields
		if (contact.givenName != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			b.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[]{contact.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
			b.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.givenName); // First name

			ops.add(b.build());
		}

		if (contact.middleName != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			b.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[]{contact.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
			b.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName); // Middle name

			ops.add(b.build());
		}

		if (contact.familyName != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			b.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[]{contact.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
			b.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.familyName); // Last name

			ops.add(b.build());
		}

		// Phones -------------------------------------------------------------------
		if (contact.homePhone != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds
				.Phone.TYPE_HOME));
			b.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.homePhone);
			ops.add(b.build());
		}

		if (contact.mobilePhone != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds
				.Phone.TYPE_MOBILE));
			b.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.mobilePhone);
			ops.add(b.build());
		}

		if (contact.workPhone != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds
				.Phone.TYPE_WORK));
			b.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.workPhone);
			ops.add(b.build());
		}

		// E-mail field ---------------------------------------------------------------
		if (contact.email != null) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(ContactsContract.CommonDataKinds
				.Email.TYPE_HOME));
			b.withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.email);
			ops.add(b.build());
		}

		// Address -------------------------------------------------------------------------------
		if ((contact.street != null) || (contact.city != null)) {
			// One postal row carries street and city together; it is inserted when either is set,
			// and a null part is left out of the row.
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal
				.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(ContactsContract
				.CommonDataKinds.StructuredPostal.TYPE_HOME));

			if (contact.street != null) {
				b.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contact.street);
			}
			if (contact.city != null) {
				b.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contact.city);
			}

			ops.add(b.build());
		}

		// Birthday
		if ((contact.birthday != null) && !contact.birthday.isEmpty()) {
			// An empty birthday is skipped as well as a null one; toContactDateString supplies the
			// start date string the row stores.
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact.rawContactId));
			b.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			b.withValue(ContactsContract.CommonDataKinds.Event.TYPE, String.valueOf(ContactsContract.CommonDataKinds
				.Event.TYPE_BIRTHDAY));
			b.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contact.birthday.toContactDateString());
			ops.add(b.build());
		}

		// Apply all changes
		if (!ops.isEmpty()) {
			try {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				AppMessenger.reportException(e, context);
			}
		}
	}

	/**
	 * Cuts the edit's text off the end of the given name in both objects when the name ends with
	 * it, then trims. Example: given name "Ana Lopez" and last-name text "Lopez" give "Ana", while
	 * equal texts give an empty string. Nothing changes when the edit is empty or the given name
	 * is null.
	 */
	private static void trimFieldSuffix(ContactData oldData, ContactData cloneData, EditText edit) {
		if (oldData.givenName != null) {
			int length = edit.getText().length();

			if ((length > 0) && oldData.givenName.endsWith(edit.getText().toString())) {
				String stripped = oldData.givenName.substring(0, oldData.givenName.length() - length).trim();
				cloneData.givenName = stripped;
				oldData.givenName = stripped;
			}
		}
	}

	/**
	 * Reconciles first and last name edit texts with a loaded contact. It first strips the
	 * last-name text off the given name, then for each part shows the loaded value unless
	 * keepEntered is set and the field already has text. When a loaded part is null, typed text
	 * goes into the clone so it can be written back, and an empty first-name field falls back to
	 * showing the middle name.
	 */
	public static void syncNameFields(ContactData oldData, ContactData cloneData, EditText editFirstName,
		EditText editLastName, boolean keepEntered) {
		trimFieldSuffix(oldData, cloneData, editLastName);

		if (oldData.givenName != null) {
			// Only update if the EditText is empty or its text doesn't have to be kept
			if (StringUtils.isEditTextEmpty(editFirstName) || !keepEntered) editFirstName.setText(oldData.givenName);
		} else {
			// Update the clone with EditText text
			if (!StringUtils.isEditTextEmpty(editFirstName)) {
				cloneData.givenName = editFirstName.getText().toString();
			} else if (oldData.middleName != null) editFirstName.setText(oldData.middleName);
		}

		if (oldData.familyName != null) {
			if (StringUtils.isEditTextEmpty(editLastName) || !keepEntered) editLastName.setText(oldData.familyName);
		} else {
			if (!StringUtils.isEditTextEmpty(editLastName)) {
				cloneData.familyName = editLastName.getText().toString();
			}
		}
	}

	/**
	 * Returns a copy with everything outside a centered circle transparent: a filled circle is
	 * drawn on a cleared canvas, then the bitmap is drawn with SRC_IN so only pixels over the
	 * circle remain. The radius is half the width, e.g. a 100 by 100 image gets a circle of radius
	 * 50 at (50, 50). Null input gives null, and so does running out of memory, after a toast.
	 */
	private static Bitmap makeCircular(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			// The circle drawn with this color only acts as the mask for SRC_IN below; its color
			// channels do not reach the output.
			paint.setColor(-12434878);

			canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		} catch (OutOfMemoryError e) {
			AppMessenger.showShortToastRes(context, StringIds.outOfMemory);
		}

		return null;
	}

	/**
	 * Any failure, including out-of-memory errors, gives null instead of an exception, which
	 * makeCircular then passes through.
	 */
	private static Bitmap loadBitmap(Context context, Uri uri) {
		try {
			return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Null when the image cannot be loaded or made circular.
	 */
	public static Bitmap loadCircleBitmap(Context context, Uri uri) {
		return makeCircular(context, loadBitmap(context, uri));
	}

	/**
	 * An empty uri string gives null without a query.
	 */
	public static Bitmap loadCircleBitmapFromString(Context context, String uri) {
		return StringUtils.isEmpty(uri) ? null : loadCircleBitmap(context, Uri.parse(uri));
	}

	/**
	 * Reads the photo thumbnail column from the first row of the uri; the entry stays null when
	 * the uri is null, no row exists or the query fails.
	 */
	public static Uri queryThumbnailUri(Context context, Uri uri) {
		return AppUtils.parseUriSafe(queryStrings(context, uri, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)[0]);
	}

	/**
	 * Returns one string per requested column, read only from the first row, so the array always
	 * has columns.length entries. Each entry stays null for a null uri, an empty result, a null
	 * value or a failed query. IllegalArgumentException is only logged, other exceptions are
	 * reported, and the cursor is closed whenever one was returned.
	 */
	public static String[] queryStrings(Context context, Uri uri, String... columns) {
		String[] result = new String[columns.length];

		if (uri != null) {
			Cursor c = null;

			try {
				c = context.getContentResolver().query(uri, columns, null, null, null);

				if ((c != null) && c.moveToFirst()) {

					for (int i = 0; i < columns.length; i++) {
						if (!c.isNull(i)) result[i] = c.getString(i);
					}
				}
			} catch (IllegalArgumentException e) {
				AppMessenger.logException(e);
			} catch (Exception e) {
				AppMessenger.reportException(e, context);
			} finally {
				if (c != null) c.close();
			}
		}

		return result;
	}

	//region Listeners configuration --------------------------------------------------------------
	public void attach(Activity activity, ContactLoadListener listener) {
		// Must be called before the user can pick: pickContact and the permission checks use the
		// activity, and loadContactData calls the listener.
		this.activity = activity;
		this.contactListener = listener;
	}

	public void setOnContactChangedListener(ContactChangedListener listener) {
	}
	//endregion	-----------------------------------------------------------------------------------

	//region State restoration --------------------------------------------------------------------
	public void restoreState(Bundle bundle) {
		// Reads the keys written by saveState; the thumbnail is shown again without a provider
		// query, and a pending pick uri is restored only when non-empty, so applyPendingContact
		// can still use it.
		setContactAndThumbnail(bundle.getString("IdContact"), bundle.getString("thumbnailUri"));

		String result = bundle.getString("dataResult");
		if (StringUtils.isEmpty(result)) return;

		this.dataResult = Uri.parse(result);
	}

	/**
	 * dataResult is written only when set, matching the empty check in restoreState.
	 */
	public void saveState(Bundle bundle) {
		bundle.putString("IdContact", this.getContactUri());
		bundle.putString("thumbnailUri", this.getThumbnailUri());

		if (this.dataResult != null) {
			bundle.putString("dataResult", this.dataResult.toString());
		}
	}

	/**
	 * Same effect as clearContact, but callable from outside.
	 */
	public void clearSelection() {
		this.setContactAndThumbnail(null, null);
	}

	/**
	 * Sets the selection directly from stored strings, without querying the provider for a
	 * thumbnail.
	 */
	public void setContactAndThumbnail(String uri, String thumnail) {
		setContactUriAndThumbnail(AppUtils.parseUriSafe(uri), AppUtils.parseUriSafe(thumnail));
	}
	//endregion ---------------------------------------------------------------------------------

	private void loadContactData(String contactId) {
		// Reads all data rows of one contact and merges them into one ContactData before calling
		// the listener once. The selection keeps name, postal, phone and e-mail rows, plus event
		// rows whose type column equals the birthday type; Phone.TYPE and Event.TYPE name the same
		// data column, so that clause keeps only birthdays. When no row matches, neither the
		// listener nor the write runs, and the cursor is closed whenever one was returned.
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(ContactsContract.Data.CONTACT_ID).append("=? ");
		selectionBuilder.append(" AND (").append(ContactsContract.Data.MIMETYPE).append(" IN (?, ?, ?, ?) ");
		selectionBuilder.append(" Or (").append(ContactsContract.Data.MIMETYPE).append(" =? ");
		selectionBuilder.append(" And ").append(ContactsContract.CommonDataKinds.Phone.TYPE).append("= ?))");

		String[] selectionArgs = new String[]{
			contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone
			.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds
			.Event.TYPE_BIRTHDAY)
		};

		// Several names here share generic data columns; for a repeated column, getColumnIndex
		// below returns the first position, which holds the same value.
		String[] projection = new String[]{
			ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Data
			.MIMETYPE,
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName
			.FAMILY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone
			.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds
			.StructuredPostal.STREET,
			ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, ContactsContract.CommonDataKinds
			.StructuredPostal.CITY,
			ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactsContract.CommonDataKinds.Email.DATA
		};

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selectionBuilder
				.toString(), selectionArgs, null);

			if (cursor.moveToFirst()) {
				ContactData contact = new ContactData();
				ContactData cloned = new ContactData();
				contact.contactId = contactId;
				cloned.contactId = contactId;
				// Both objects share the current contact uri; apart from the ids and thumbnail set
				// below, the clone stays empty.
				cloned.contactUri = contact.contactUri = contactUri;

				// Thumbnail ---------------------
				setThumbnail(AppUtils.parseUriSafe(cursor.getString(cursor.getColumnIndex(
					ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))));
				// The thumbnail from the first row, shown on the button just above, is copied to
				// both objects.
				cloned.thumbnailUri = contact.thumbnailUri = this.thumbnailUri;

				// IDs
				int idColumn = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
				contact.rawContactId = cursor.getString(idColumn);
				cloned.rawContactId = cursor.getString(idColumn);

				int typeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

				// Contact name ------------------------
				int firstNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName
					.GIVEN_NAME);
				int middleNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName
					.MIDDLE_NAME);
				int lastNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName
					.FAMILY_NAME);

				// Phone info
				int phoneNumberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int phoneTypeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

				// Email info
				int emailColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

				// Address info
				int addressStreetColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal
					.STREET);
				// POBOX is column data5, which the projection holds as StructuredName.MIDDLE_NAME.
				int poBoxColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal
					.POBOX);

				int addressCityColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
				int addressPostcodeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal
					.POSTCODE);

				// START_DATE is not projected by name but shares the data column projected as
				// DISPLAY_NAME, so it still resolves.
				int contactEventColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

				boolean stop;

				// Each row fills the fields of its type into contact; a later row of the same type
				// overwrites an earlier one, and name fields are overwritten only by non-null
				// values.
				do {
					switch (cursor.getString(typeColumn)) {
					case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:

						// Load name fields ---------------------
						if (!cursor.isNull(firstNameColumn)) contact.givenName = cursor.getString(firstNameColumn);
						if (!cursor.isNull(middleNameColumn)) contact.middleName = cursor.getString(middleNameColumn);
						if (!cursor.isNull(lastNameColumn)) contact.familyName = cursor.getString(lastNameColumn);
						break;

					// Only home, mobile and work phones are kept; other phone types are ignored.
					case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:

						//Load phone fields --------------------
						switch (cursor.getInt(phoneTypeColumn)) {
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							contact.homePhone = cursor.getString(phoneNumberColumn);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							contact.mobilePhone = cursor.getString(phoneNumberColumn);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							contact.workPhone = cursor.getString(phoneNumberColumn);
							break;
						}
						break;

					case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
						// Street is joined with the PO box and city with the postcode, each with
						// one space, then trimmed. Example: street "Main St 5", PO box "12", city
						// "Springfield" and no postcode give "Main St 5 12" and "Springfield";
						// with all four null both become empty strings, not null.
						StringBuilder stringBuilder = new StringBuilder();

						if (!cursor.isNull(addressStreetColumn)) stringBuilder.append(cursor.getString
							(addressStreetColumn));
						if (!cursor.isNull(poBoxColumn)) {
							stringBuilder.append(" ");
							stringBuilder.append(cursor.getString(poBoxColumn));
						}

						contact.street = stringBuilder.toString().trim();

						stringBuilder = new StringBuilder();

						if (!cursor.isNull(addressCityColumn)) stringBuilder.append(cursor.getString
							(addressCityColumn));
						if (!cursor.isNull(addressPostcodeColumn)) {
							stringBuilder.append(" ");
							stringBuilder.append(cursor.getString(addressPostcodeColumn));
						}

						contact.city = stringBuilder.toString().trim();

						break;

					case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
						if (!cursor.isNull(emailColumn)) contact.email = cursor.getString(emailColumn);
						break;

					case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
						if (!cursor.isNull(contactEventColumn)) contact.birthday = new DateUtils.SimpleDate(cursor.getString
							(contactEventColumn), context);
						break;
					}

					// stop is true while rows remain; continue jumps to the while test, so the
					// callback and write below run once, after the last row.
					stop = cursor.moveToNext();
					if (stop) continue;

					// The listener may fill the clone; the write below then saves each clone field
					// left non-null.
					contactListener.onContactLoaded(contact, cloned);

					// Without WRITE_CONTACTS, edits stay only in the objects passed to the
					// listener.
					if (AppUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
						applyContactChanges(cloned);
					}
				} while (stop);
			}
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
