package com.welvelia.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welvelia.android.core.AndroidVersion;

/**
 * CallerInfo : classe capable de contenir
 * les informations sur les contacts
 */
public class CallerInfo {

    public static final int API_LEVEL = AndroidVersion.getSdkVersion();
    /**
     * Chooses between ContactsContract (API 5+) and the older Contacts provider; fixed once at
     * class load.
     */
    public static final boolean useModernApi = API_LEVEL >= 5;

	public interface CallerInfoActions {
		/**
		 * Action Android qui permet d'afficher une fiche de contact à partir d'un
		 * numero de téléphone.
		 */
		String SHOW_OR_CREATE_CONTACT_ACTION = showOrCreateContactAction();

        static String showOrCreateContactAction(){
            String action;
            if (useModernApi) {
                action = ModernContactLookup.ModernContactActions.SHOW_OR_CREATE_CONTACT_ACTION;
            } else {
                action = LegacyContactLookup.LegacyContactActions.SHOW_OR_CREATE_CONTACT_ACTION;
            }
            return action;
        }
	}

	/**
	 * Le nom à afficher pour l'appelant. <br/> Le nom peut être nullable
	 */
    public String name;
	/**
	 * Le numero recherché dans les contacts.
	 */
    public String phoneNumber;
	/**
	 * Le libellé à afficher pour l'appelant. <br/> Le libellé peut être null.
	 */
    public String displayLabel;
	/**
	 * Le numberLabel retourné par le content provider Android.
	 */
    public String numberLabel;
	/**
	 * Le type du numero.
	 */
    public int numberType;
	/**
	 * Une adresse email associée au contact.
	 */
    public String email;
	/**
	 * L'ID associé dans le content Provider.
	 */
    public long contactId;
	/**
	 * L'URI du contact. <br/> Utilisée pour charger la photo avec l'ancienne API.
	 */
    public Uri contactUri;
	/**
	 * Le ringtone associé au contact.
	 */
    public Uri ringtoneUri;
	/**
	 * Si les appels du contact sont envoyés vers la messagerie vocale.
	 */
	public boolean sendToVoicemail;
	/**
	 * Si le contact est à mettre à jour.
	 */
    public boolean needsUpdate;
	/**
	 * Une instance vide de CallerInfo.
	 */
    public static final CallerInfo EMPTY = new CallerInfo();

    /**
     * Recherche le CallerInfo du contact associé à un numero.
     *
     * Utilise l'API ContactsContract à partir de l'API 5, l'ancienne API Contacts sinon.
     *
     * @param context  le contexte de la requête.
     * @param number   le numero ou l'alphaTag associé.
     * @return une instance de CallerInfo construite à partir du résultat.
     */
    public static CallerInfo lookupByNumber(Context context, String number) {
        // Never returns null: a miss gives a CallerInfo with a null name. The modern path encodes
        // the value, the legacy path appends it as given.
        CallerInfo info;
        if (useModernApi) {
            info = ModernContactLookup.lookupByName(context,number);
        } else {
            info = LegacyContactLookup.lookupByNumber(context,number);
        }
        return info;
    }


    /**
     * Fabrique un nouveau CallerInfo à partir d'un Uri ayant déclencé la requête et du cursor associé.
     *
     * @param context le contexte de la demande
     * @param contactRef    the queryUri
     * @param cursor  the cursor pointing to a contact record
     * @return un nouveau CallerInfo pour le numero appelant
     */
    public static CallerInfo buildCallerInfo(Context context, Uri contactRef, Cursor cursor) {
        // The legacy builder closes the cursor, the modern one does not.
        CallerInfo callerInfo;
        if (useModernApi) {
            callerInfo = ModernContactLookup.buildCallerInfo(context, contactRef, cursor);
        } else {
            callerInfo = LegacyContactLookup.buildCallerInfo(context, contactRef, cursor);
        }
		return callerInfo;
    }

     /**
      * Méthode appelée pour obtenir le CallerInfo associé au contact retourné
      * par le content provider.
      *
      * @param pContext      le contexte de la demande
      * @param pCallerUriUri l'URI de la requête
      * @return un nouveau CallerInfo.
      */
     public static CallerInfo queryCallerInfo(final Context pContext, final Uri pCallerUriUri) {
		 // A null projection asks for every column; a null cursor is accepted by both builders.
		 Cursor cursor = pContext.getContentResolver().query(pCallerUriUri, null, null, null, null);
		 try {
			 return buildCallerInfo(pContext, pCallerUriUri, cursor);
		 } finally {
			 if (cursor != null && !cursor.isClosed()) {
				 cursor.close();
			 }
		 }
     }

    /**
     * Tente de retourner la photo du contact associé à l'appelant.
     * @param context le contexte de l'application
     * @param defaultResource ressource par défaut à retourner si aucune bonne photo n'est trouvée
     * @param options les options de décodage de la photo avant envoi
     * @return une photo adaptée
     */
    public Bitmap loadPhoto(Context context, int defaultResource, BitmapFactory.Options options) {
        Bitmap bitmap;
        // The modern path keys on contactId, the legacy path on contactUri; results from the
        // modern lookupByNumber carry a null contactUri.
        if (useModernApi) {
           bitmap = ModernContactLookup.loadContactPhoto(context, contactId, defaultResource, options);
        } else {
           bitmap = LegacyContactLookup.loadPhoto(context, contactUri, defaultResource, options);
        }
        return bitmap;
    }

	public static String emptyToNull(final String pMayBenull) {
		String finalValue = pMayBenull;
		// Only "" becomes null; whitespace-only strings are kept.
		if ((pMayBenull != null) && (pMayBenull.length() <= 0)) {
			finalValue = null;
		}
		return finalValue;
	}

	@Override
	public String toString() {
		// Null fields print as "null"; the order is name, id, number, label, type, email.
		return "[CallerInfo: " + name + "," + contactId + "," + phoneNumber + "," + displayLabel + ","
				+ numberType + "," + email + "]";
	}

}
