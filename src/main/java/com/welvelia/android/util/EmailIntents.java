package com.welvelia.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailIntents {

	private static final Logger logger = LoggerFactory.getLogger(EmailIntents.class);

	/**
	 * Returns false only when no activity can handle the chooser intent; any other exception
	 * propagates. True means the chooser was started, not that mail was sent.
	 */
	public static boolean sendEmailWithType(Activity activity, String aObject, String aMessage, String aType, int aTo, int chooserTitleId) {

		try {
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType(aType);

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, aObject);

			// Only the exact type "text/html" has its message parsed into styled text. Other types
			// send the string unchanged.
			if ("text/html".equals(aType)) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(aMessage));
			} else {
				sendIntent.putExtra(Intent.EXTRA_TEXT, aMessage);
			}

			// 0 means no recipient. Otherwise aTo is a string resource id holding the address.
			if(aTo != 0) {
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(aTo)});
			}

			activity.startActivity(Intent.createChooser(sendIntent, activity.getText(chooserTitleId)));

		} catch (ActivityNotFoundException e) {
			return false;
		}

		return true;
	}

	/**
	 * Envoi d'un e-mail simple
	 *
	 * @param activity       Activity d'ou est envoyé l'email
	 * @param aObject        Objet du mail
	 * @param aMessage       Message du mail
	 * @param aTo            Resource identifiant de l'adresse mail destinatiere. 0 si pas de destination spécifique sinon
	 *                       utiliser directement <code>R.string.xxx</code>
	 * @param chooserTitleId Resource identifiant du titre du selecteur d'application.
	 */
	public static boolean sendEmail(Activity activity, String aObject, String aMessage, int aTo, int chooserTitleId) {
		return sendEmailWithType(activity, aObject, aMessage, "message/rfc822", aTo, chooserTitleId);
	}

	public static boolean sendHtmlEmail(Activity activity, String aObject, String aMessage, int aTo, int chooserTitleId) {
		return sendEmailWithType(activity, aObject, aMessage, "text/html", aTo, chooserTitleId);
	}

}
