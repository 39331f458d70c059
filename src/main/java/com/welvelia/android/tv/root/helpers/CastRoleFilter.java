package com.welvelia.android.tv.root.helpers;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.ServiceInfo2;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilitaire permettant la selection des informations relatives
 * au casting et à l'equipe technique d'un service.
 */
public class CastRoleFilter {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CastRoleFilter.class);

    /**
     * Filtre les acteurs d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les acteurs
     */
    public static List<ServiceInfo2> filterActors(List<ServiceInfo2> roles) {
        // Always returns a new list, never null. A null input gives an empty list, and the input
        // order is kept.
        List<ServiceInfo2> actors = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // TextUtils.equals compares the function code exactly and case-sensitively, and a
                // null function never matches. A null element in roles throws here.
                if (TextUtils.equals(aRole.getFunction(), "ACTEUR")) {
                    actors.add(aRole);
                }
            }
        }

        return actors;
    }

    /**
     * Filtre les réalisateurs d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les réalisateurs
     */
    public static List<ServiceInfo2> filterDirectors(List<ServiceInfo2> roles) {
        List<ServiceInfo2> directors = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // Same rule as filterActors; only the exact code "REALISATEUR" is selected.
                if (TextUtils.equals(aRole.getFunction(), "REALISATEUR")) {
                    directors.add(aRole);
                }
            }
        }

        return directors;
    }

    /**
     * Filtre les prénsentateurs d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les prénsentateurs
     */
    public static List<ServiceInfo2> filterPresenters(List<ServiceInfo2> roles) {
        List<ServiceInfo2> presenters = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // Same rule as filterActors; only the exact code "PRESENTATEUR" is selected.
                if (TextUtils.equals(aRole.getFunction(), "PRESENTATEUR")) {
                    presenters.add(aRole);
                }
            }
        }

        return presenters;
    }

    /**
     * Filtre les musiciens d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les musiciens
     */
    public static List<ServiceInfo2> filterMusicians(List<ServiceInfo2> roles) {
        List<ServiceInfo2> musicians = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // Musicians are stored under the code "MUSIQUE", not a person noun like the other
                // roles.
                if (TextUtils.equals(aRole.getFunction(), "MUSIQUE")) {
                    musicians.add(aRole);
                }
            }
        }

        return musicians;
    }

    /**
     * Filtre les scénaristes d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les scénarystes
     */
    public static List<ServiceInfo2> filterScenarists(List<ServiceInfo2> roles) {
        List<ServiceInfo2> scenarists = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // Scenarists are stored under the code "SCENARIO", the field name rather than a
                // person noun.
                if (TextUtils.equals(aRole.getFunction(), "SCENARIO")) {
                    scenarists.add(aRole);
                }
            }
        }

        return scenarists;
    }

    /**
     * Filtre les commentateurs d'une liste de roles quelconque
     *
     * @param roles La liste initiale de rôles
     * @return Un noveau tableau ne contenant que les commentateurs
     */
    public static List<ServiceInfo2> filterCommentators(List<ServiceInfo2> roles) {
        List<ServiceInfo2> commentators = new ArrayList<ServiceInfo2>();

        if (roles != null) {
            for (ServiceInfo2 aRole : roles) {
                // Same rule as filterActors; only the exact code "COMMENTATEUR" is selected.
                if (TextUtils.equals(aRole.getFunction(), "COMMENTATEUR")) {
                    commentators.add(aRole);
                }
            }
        }

        return commentators;
    }

    /**
     * Construit une liste des information de rôles fourni
     * sous forme de string.
     *
     * @param roles Liste des rôles à afficher
     * @return Un texte résumant les roles données
     */
    public static String joinNames(List<ServiceInfo2> roles) {
        StringBuffer buffer = new StringBuffer();

        // A null or empty list gives an empty string.
        if (roles != null && roles.size() > 0) {
            for (int i = 0; i < roles.size(); i++) {
                // A null real name is appended as the text "null".
                buffer.append(roles.get(i).getRealName());
                // The separator goes only between names: A, B, C gives "A, B, C" with no trailing
                // comma.
                if ((i + 1) < roles.size()) {
                    buffer.append(", ");
                }
            }
        }

        return buffer.toString();
    }

}
