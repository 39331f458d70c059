package com.welvelia.android.tv.remote.ncbox.data.model.live;

import android.util.Pair;

import java.util.ArrayList;

/**
 * 
 * Informations detaillees a propos d'une emission
 * 
 * @hide
 */
public class ProgramDetails extends ProgramInfo {

	// *********************************
	// FIELDS
	// *********************************
	/**
	 * Note attribuee par TelecableSatReview
	 */
	private float ratingNote;

	/**
	 * Informations CSA
	 */
	private String csa;

	/**
	 * Definition : HD, 4/3...
	 */
	private String definition;

	/**
	 * Version : Version Originale (VO), Versi√≥n Original (VOSE)...
	 */
	private String languageVersion;

	/**
	 * Annee de production
	 */
	private String releaseYear;

	/**
	 * Duree du programme
	 */
	private int duration;

	/**
	 * Synopsis
	 */
	private String summary;

	/**
	 * Critique
	 */
	private String telecableSatReview;

	/**
	 * Liste des heures de diffusions
	 */
	private ArrayList<Pair<Long, Long>> broadcasts;

	/**
	 * Liste des documentaristes
	 */
	private ArrayList<String> directors;

	/**
	 * Liste des acteurs
	 */
	private ArrayList<String> actors;

	/**
	 * Lien vers la photo de l'emission
	 */
	private String pictureLink;

	/**
	 * Nom de l'emission (duplicat de ProgramInfo)
	 */
	private String programName;

	/**
	 * Est-ce dans PAC
	 */
	private boolean inSelection;

	/**
	 * These fields shadow the ProgramInfo fields of the same name. Inherited getters and parceling
	 * still use the parent's copies.
	 */
	private String emissionId;

	private boolean favorite;

	private int selectedIndex;

	private int selectedPosition;

	/**
	 * Constructeur
	 */
	public ProgramDetails() {
		// ProgramInfo() runs first and sets the inherited fields. The values here, such as
		// emissionId "0" and the -1 selections, apply only to this class's fields.
		this.inSelection = false;
		this.emissionId = "0";
		this.ratingNote = 0;
		this.csa = null;
		this.definition = "";
		this.languageVersion = "";
		this.releaseYear = "";
		this.duration = 0;
		this.summary = "";
		this.telecableSatReview = "";
		this.favorite = false;
		this.broadcasts = new ArrayList<Pair<Long, Long>>();
		this.directors = new ArrayList<String>();
		this.actors = new ArrayList<String>();
		this.pictureLink = "";
		this.programName = "";
		this.selectedIndex = -1;
		this.selectedPosition = -1;
	}

	@Override
	public String toString() {
		// Prints this class's own fields only. csa prints as "null" until it is set.
		return "ProgramDetails [RatingNote=" + ratingNote + ", Csa=" + csa + ", Definition=" + this.definition
				+ ", LanguageVersion=" + this.languageVersion + ", ReleaseYear=" + this.releaseYear + ", Duration=" + this.duration
				+ ", Summary=" + this.summary + ", TelecableSatReview=" + this.telecableSatReview + ", Broadcasts=" + this.broadcasts
				+ ", Directors=" + this.directors + ", Actors=" + this.actors + ", ProgramPictureLink=" + this.pictureLink + ", ProgramName="
				+ this.programName + ", EmissionID=" + this.emissionId + ", isInSelection=" + this.inSelection + ", isFavorite="
				+ this.favorite + "]";
	}

	// *********************************
	// SETTERS
	// *********************************

	@Override
	public void setPictureLink(String pictureLink) {
		// Sets this class's field and, through the parent setter, the inherited pictureLink that
		// writeToParcel writes.
		super.setPictureLink(pictureLink);
		this.pictureLink = pictureLink;
	}

	@Override
	public void setProgramName(String programName) {
		// Unlike the parent setter, the shadowing field keeps null and leaves doubled quotes as they
		// are. The inherited field is set through the parent setter.
		super.setProgramName(programName);
		this.programName = programName;
	}

}
