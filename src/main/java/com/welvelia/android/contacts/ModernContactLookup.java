package com.welvelia.android.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface pour la recherche d'informations dans le carnet d'adresse. <br/>
 * Cette interface est conçu pour la gestion des contacts d'Android pour des
 * versions >= Android 2.0 <br/>
 * Cette version tient compte des nouvelles APIs définies à partir de l'API 5 (Android 2.0)
 */
public class ModernContactLookup {

	/**
	 * Interface qui gère l'action "Afficher ou creer un contact" qui proposera
	 * à l'utilisateur d'enregistrer un nouveau contact ou d'afficher une fiche
	 * existante dans le carnet d'adresse.
	 */
	public interface ModernContactActions {

		String SHOW_OR_CREATE_CONTACT_ACTION = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";

	}

	static final String[] CONTACTS_PROJECTION = new String[]{Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_ID, Contacts.TIMES_CONTACTED,
			Contacts.PHOTO_ID};

	/**
	 * Read by column name in buildCallerInfo, so the order is free.
	 */
	static final String[] PHONE_PROJECTION =
			new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
					PhoneLookup.LABEL, PhoneLookup.NUMBER
			};

	/**
	 * The email value is read by index 1, so DATA must stay second.
	 */
	static final String[] EMAIL_PROJECTION = new String[]{CommonDataKinds.Email._ID, CommonDataKinds.Email.DATA};

	protected static final String EMPTY = "";

	/**
	 * Recherche l'ensemble des contacts.
	 *
	 * @param pContext le contexte de l'application
	 * @return un cursor valide si des contacts ont été trouvé, null sinon.
	 */
	public static Cursor queryAllContacts(Context pContext) {
		// The caller owns the returned cursor and must close it; COLLATE LOCALIZED sorts names by
		// the current locale.
		Uri lUri = Contacts.CONTENT_URI;
		Cursor lCursor = pContext.getContentResolver()
								 .query(lUri, CONTACTS_PROJECTION, null, null, Contacts.DISPLAY_NAME +
																			   " COLLATE LOCALIZED ASC");
		return lCursor;
	}


	/**
	 * Recherche un contact dans la liste des contacts.
	 *
	 * @param pContext              le contexte de l'application
	 * @param contactNameOrAlphaTag numero du contact recherché
	 * @return le CallerInfo construit à partir du résultat de la recherche.
	 */
	public static CallerInfo lookupByName(Context pContext, String contactNameOrAlphaTag) {
		// Uri.encode keeps spaces or slashes in the value inside one path segment.
		Uri lUriNumberFilter =
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNameOrAlphaTag));
		Cursor lCursor = pContext.getContentResolver().query(lUriNumberFilter, PHONE_PROJECTION, null, null,
															 PhoneLookup.DISPLAY_NAME + " ASC");
		CallerInfo result = null;
		// A null target URI leaves contactUri null; the cursor is closed here because
		// buildCallerInfo does not close it.
		result = buildCallerInfo(pContext, null, lCursor);
		if (lCursor != null) {
			lCursor.close();
		}
		return result;
	}


	/**
	 * Construit un nouveau CallerInfo à partir du Cursor.
	 *
	 * @param pContext              le contexte de la demande
	 * @param pTargetedLookupUri    l'URI ayant déclenché la requête
	 * @param pMayBeNullRequestCurs un cursor pointant sur l'enregistrement du
	 *                              contact.
	 * @return le nouveau CallerInfo
	 */
	public static CallerInfo buildCallerInfo(final Context pContext, final Uri pTargetedLookupUri,
			final Cursor pMayBeNullRequestCurs) {
		// Always returns a new CallerInfo; with a null or empty cursor only needsUpdate, name
		// (null) and contactUri are set and no email query runs. Never closes the cursor.
		final CallerInfo info = new CallerInfo();
		info.displayLabel = null;
		info.numberType = 0;
		info.numberLabel = null;

		if ((pMayBeNullRequestCurs != null) && pMayBeNullRequestCurs.moveToFirst()) {
			int columnIndex;
			// Get the contacts name
			columnIndex = pMayBeNullRequestCurs.getColumnIndex(PhoneLookup.DISPLAY_NAME);
			if (columnIndex != -1) {
				info.name = pMayBeNullRequestCurs.getString(columnIndex);
			}
			// Get the contacts phone number
			columnIndex = pMayBeNullRequestCurs.getColumnIndex(PhoneLookup.NUMBER);
			if (columnIndex != -1) {
				info.phoneNumber = pMayBeNullRequestCurs.getString(columnIndex);
			}

			// Look for the number type index.
			columnIndex = pMayBeNullRequestCurs.getColumnIndex(PhoneLookup.TYPE);
			if (columnIndex != -1) {
				final int numberType = pMayBeNullRequestCurs.getInt(columnIndex);
				info.numberType = numberType;
				// Atempt to determine a label and keep it...
				if (numberType > 0) {
					info.displayLabel =
							Resources.getSystem().getString(CommonDataKinds.Phone.getTypeLabelResource(numberType));
				} else {
					columnIndex = pMayBeNullRequestCurs.getColumnIndex(PhoneLookup.LABEL);
					info.displayLabel = pMayBeNullRequestCurs.getString(columnIndex);
				}
			}

			columnIndex = pMayBeNullRequestCurs.getColumnIndex(PhoneLookup._ID);
			if (columnIndex != -1) {
				info.contactId = pMayBeNullRequestCurs.getLong(columnIndex);
			}

			final ContentResolver contentResolver = pContext.getContentResolver();
			// When the _ID column is missing, contactId stays 0 and the email query runs for
			// contact 0.
			final long contactId = info.contactId;
			// Primary email address first
			final Cursor emailCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, EMAIL_PROJECTION,
					ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " +
							ContactsContract.Data.MIMETYPE + "='" +
							CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", null,
					ContactsContract.Data.IS_PRIMARY + " DESC");
			if (emailCursor != null) {
				if (emailCursor.moveToFirst()) {
					info.email = emailCursor.getString(1);
				}
				emailCursor.close();
			}
		}

		info.needsUpdate = false;
		info.name = emptyToNull(info.name);
		info.contactUri = pTargetedLookupUri;

		return info;
	}


	/**
	 * Méthode appelée pour obtenir le CallerInfo associé au contact retourné
	 * par le content provider.
	 *
	 * @param pContext      le contexte de la demande
	 * @param pCallerUriUri l'URI de la requête
	 * @return un nouveau CallerInfo.
	 */
	@Deprecated
	public static CallerInfo queryCallerInfo(final Context pContext, final Uri pCallerUriUri) {
		final Cursor cursor = pContext.getContentResolver().query(pCallerUriUri, null, null, null, null);
		try {
			return buildCallerInfo(pContext, pCallerUriUri, cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	private static String emptyToNull(final String pMayBenull) {
		String finalValue = pMayBenull;
		if ((pMayBenull != null) && (pMayBenull.length() <= 0)) {
			finalValue = null;
		}
		return finalValue;
	}

	public static Bitmap loadContactPhoto(final Context pContext, final long pContactIdMandatory,
			final int pDefaultResourceId, final BitmapFactory.Options inputOptions) {
		Bitmap loadPhoto;
		// Id 0 is taken as no contact and goes straight to the default photo.
		if (pContactIdMandatory == 0) {
			loadPhoto = loadDefaultPhoto(pDefaultResourceId, pContext, inputOptions);
		} else {
			final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, pContactIdMandatory);

			final ContentResolver cr = pContext.getContentResolver();
			// Open an InputStream for the avatar photo
			InputStream streamPhoto = Contacts.openContactPhotoInputStream(cr, uri);
			if (streamPhoto == null) {
				loadPhoto = loadDefaultPhoto(pDefaultResourceId, pContext, inputOptions);
			} else {
				loadPhoto = null;
				// A failed decode or an OutOfMemoryError leaves loadPhoto null, which falls back
				// to the default.
				try {
					// Decode the avatar; a too large image may throw an OutOfMemoryError.
					loadPhoto = BitmapFactory.decodeStream(streamPhoto);
				} catch (OutOfMemoryError e) {
					// No-op
				} finally {
					try {
						streamPhoto.close();
					} catch (IOException e) {
						// No-op
					}
				}
				if (loadPhoto == null) {
					loadPhoto = loadDefaultPhoto(pDefaultResourceId, pContext, inputOptions);
				}
			}
		}
		return loadPhoto;
	}

	private static Bitmap loadDefaultPhoto(final int pDefaultResourceId, final Context pContext,
			final BitmapFactory.Options inputOptions) {
		Bitmap loadPhoto;
		if (pDefaultResourceId == 0) {
			// No default resource: no photo
			loadPhoto = null;
		} else {
			loadPhoto = BitmapFactory.decodeResource(pContext.getResources(), pDefaultResourceId, inputOptions);

		}
		return loadPhoto;
	}
}
