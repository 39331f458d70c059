package com.welvelia.android.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Interface pour la recherche d'informations dans le carnet d'adresse. <br/>
 * Cette interface est conçu pour la gestion des contacts d'Android
 * pour des versions ANTERIEURES à<br/> Android 2.0
 */
public class LegacyContactLookup {

	/**
	 * Interface qui gère l'action "Afficher ou creer un contact" qui proposera
	 * à l'utilisateur d'enregistrer
	 * un nouveau contact ou d'afficher une fiche existante dans le carnet
	 * d'adresse.
	 */
	public interface LegacyContactActions {
		/**
		 * Action intent d'affichage ou de création d'un contact.
		 */
		String SHOW_OR_CREATE_CONTACT_ACTION = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";

	}

    /**
     * Also used for the email query: photo rows and contact-method rows both expose their value in
     * a "data" column.
     */
    static final String[] PHOTO_PROJECTION = new String[] { "data" };
    /**
     * buildCallerInfo looks these up by name, so order does not matter and absent columns are
     * skipped.
     */
    static final String[] CONTACT_PROJECTION = new String[] { "name", "person", "type",
            "label", "number", "primary_email" };

    protected static final String EMPTY = "";

	/**
	 * Returns number unchanged when no row matches; otherwise the first row's "number" replaces
	 * it. managedQuery ties the cursor to the activity's lifecycle.
	 */
	public static String lookupCallerNumber(final Activity activity, final String number) {
		String resultNumber = number;
        final String[] projection = new String[] { "number" };
        Cursor cursor = null;
        cursor = activity.managedQuery(Contacts.People.CONTENT_URI, projection,
                                                 "name=?", new String[] { number }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            resultNumber = cursor.getString(0);
        }
        return resultNumber;
	}


	/**
	 * Recherche un contact dans la liste des contacts.
	 * @param pContext le contexte de l'application
	 * @param numberOrEmail numero du contact recherché
	 * @return le CallerInfo construit à partir du résultat de la recherche.
	 */
    public static CallerInfo lookupByNumber(Context pContext, String numberOrEmail) {
        // Sorted by name ascending, so buildCallerInfo takes the alphabetically first match.
        Uri lUriNumberFilter = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, numberOrEmail);
        Cursor lCursor = pContext.getContentResolver().query(lUriNumberFilter, CONTACT_PROJECTION, null, null,
                "name" + " ASC");
        return buildCallerInfo(pContext, lUriNumberFilter, lCursor);
    }


    /**
     * Build a CallerInfo object for the given cursor
     * @param pContext le contexte de la demande
     * @param queryUri l'uri cible de la requête
     * @param cursor the cursor pointing to a contact record
     * @return a new CallerInfo object for the connection's caller
     */
    public static CallerInfo buildCallerInfo(final Context pContext, final Uri queryUri, final Cursor cursor) {
		// Always returns a new CallerInfo. For a null or empty cursor only needsUpdate, name and
		// contactUri are set, and contactUri ends in "0" because contactId keeps its default.
		final CallerInfo info = new CallerInfo();
		info.displayLabel = null;
		info.numberType = 0;
		info.numberLabel = null;

		// Closes the cursor it receives, so callers must not use it afterwards.
		if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex;
                // Get the contacts name
				columnIndex = cursor.getColumnIndex("name");
                if (columnIndex != -1) {
					info.name = cursor.getString(columnIndex);
                }
                // Get the contacts phone number
				columnIndex = cursor.getColumnIndex("number");
                if (columnIndex != -1) {
					info.phoneNumber = cursor.getString(columnIndex);
                }

				// Look for the number label index.
				columnIndex = cursor.getColumnIndex("label");
                // numberType, numberLabel and displayLabel are only filled when both "label" and
                // "type" columns exist.
                if (columnIndex != -1) {
					final int typeColumnIndex = cursor.getColumnIndex("type");
                    if (typeColumnIndex != -1) {
						info.numberType = cursor.getInt(typeColumnIndex);
						info.numberLabel = cursor.getString(columnIndex);
						// Atempt to determine a label and keep it...
						info.displayLabel =
								Contacts.Phones.getDisplayLabel(pContext, info.numberType, info.numberLabel).toString();
					}
				}

                // Get the contacts person ID from the Phone record
				columnIndex = cursor.getColumnIndex("person");
                // Phone rows name their owner in "person"; other cursors, as from queryCallerInfo,
                // fall back to "_id".
                if (columnIndex != -1) {
					info.contactId = cursor.getLong(columnIndex);
                } else {
                    // There is no "person" column: fall back to the record ID
					columnIndex = cursor.getColumnIndex("_id");
                    if (columnIndex != -1) {
						info.contactId = cursor.getLong(columnIndex);
					}
				}

				columnIndex = cursor.getColumnIndex("primary_email");
                if (columnIndex != -1) {
					String primaryEmailId = cursor.getString(columnIndex);

                    // primary_email holds a contact-method row id; the first matching row's "data"
                    // becomes the email.
                    if (primaryEmailId != null) {
                        // On recherche l'adresse email par défaut depuis le content_provider des adresses emails
                        Uri emailUri = Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI, primaryEmailId);

						ContentResolver contentResolver = pContext.getContentResolver();
                        Cursor emailCursor = contentResolver.query(emailUri, PHOTO_PROJECTION, null, null, null);

                        // Si on a une/des adresses email, on récupère la première.
                        if (emailCursor != null) {
                            if (emailCursor.moveToFirst()) {
                                // On récupère l'adresse email
								columnIndex = emailCursor.getColumnIndex("data");
                                if (columnIndex != -1) {
									info.email = emailCursor.getString(columnIndex);
                                }
                            }
                            // On ferme le curseur de la requête
                            emailCursor.close();
                        }
					}
				}

				columnIndex = cursor.getColumnIndex("custom_ringtone");
                // A missing column and a null value both mean no custom ringtone.
                if ((columnIndex == -1) || (cursor.getString(columnIndex) == null)) {
                    // We don't have a custom ringtone.
					info.ringtoneUri = null;
                } else {
					info.ringtoneUri = Uri.parse(cursor.getString(columnIndex));
                }
				columnIndex = cursor.getColumnIndex("send_to_voicemail");
				// Only an exact value of 1 counts as true; a missing column gives false.
				info.sendToVoicemail = (columnIndex != -1)
						&& ((cursor.getInt(columnIndex)) == 1);
			}
           cursor.close();
        }

		info.needsUpdate = false;
		// An empty name becomes null, so callers test a single case.
		info.name = CallerInfo.emptyToNull(info.name);
		// We can build the Uri directly.
		info.contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, EMPTY + info.contactId);

        return info;
    }


    /**
     * Interroge le content provider avec l'URI donné et construit le CallerInfo
     * à partir du résultat.
     *
     * @param pContext le contexte de la demande
     * @param queryUri le queryUri pour la requête
     * @return a new CallerInfo object for the connection's caller
     */
    public static CallerInfo queryCallerInfo(final Context pContext, final Uri queryUri) {
		ContentResolver contentResolver = pContext.getContentResolver();

        Cursor cursor = contentResolver.query(queryUri, null, null, null, null);
        return buildCallerInfo(pContext, queryUri, cursor);
    }

    /**
     * Returns null when the photo row is missing or its blob is null; the blob is copied into
     * memory and the cursor is closed before returning.
     */
    private static InputStream openPhotoStream(
            ContentResolver cr, Uri person) {
        Uri photo = Uri.withAppendedPath(person,
                "photo");
        Cursor cursor = cr.query(photo, new String[] {"data"},
                null, null, null);
        try {
            if (!cursor.moveToNext()) return null;
            byte[] data = cursor.getBlob(0);
            if (data == null) return null;
            return new ByteArrayInputStream(data);
        } finally {
            cursor.close();
        }
    }


    /**
     * Falls back to the default resource for a null URI, no photo, an undecodable image or
     * OutOfMemoryError; still null when the default id is 0.
     */
    public static Bitmap loadPhoto(final Context pContext, final Uri pPhotoUri, final int pDefaultResourceIdMandatory,
			final BitmapFactory.Options pOptions) {
        Bitmap loadPhoto = null;
        if (pPhotoUri == null) {
			loadPhoto = loadDefaultPhoto(pDefaultResourceIdMandatory, pContext, pOptions);
        } else {
			ContentResolver contentResolver = pContext.getContentResolver();
			InputStream streamPhoto = openPhotoStream(contentResolver, pPhotoUri);
            // Decode the photo; a too large image may throw an OutOfMemoryError.
            if (streamPhoto != null) {
                try {
					loadPhoto = BitmapFactory.decodeStream(streamPhoto, null, pOptions);
                } catch (OutOfMemoryError e) {
                    // No-op
                }
            }

            if (loadPhoto == null) {
				loadPhoto = loadDefaultPhoto(pDefaultResourceIdMandatory, pContext, pOptions);
            }

        }
        return loadPhoto;
    }

    /**
     * Resource id 0 means no default and yields null.
     */
    private static Bitmap loadDefaultPhoto(final int pDefaultResourceId, final Context pContext, final BitmapFactory.Options pOptions) {
        Bitmap loadPhoto;
        if (pDefaultResourceId == 0) {
            // No default resource: no photo
            loadPhoto = null;
        } else {
            loadPhoto = BitmapFactory.decodeResource(pContext.getResources(), pDefaultResourceId, pOptions);

        }
        return loadPhoto;
	}
}
