/*
 * Maps each genre name in one string array resource to the color resource id at the same index of
 * a parallel typed array. The map is filled once in the constructor and only read afterwards.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.welvelia.android.tv.root.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenreColors {

    private final String[] genres;
    private final Map<String, Integer> colorsByGenre = new HashMap<>();

    public GenreColors(Context ctx) {
        Resources res = ctx.getResources();

        genres = res.getStringArray(R.array.tv_guide_genres_nc);
        TypedArray colors = res.obtainTypedArray(R.array.tv_guide_genres_color_nc);

        for (int index = 0; index < genres.length; index++) {
            // A later duplicate genre name overwrites the earlier one's color, and an entry with
            // no resource stores -1, which getColorOrDefault returns as it is.
            colorsByGenre.put(genres[index], colors.getResourceId(index, -1));
        }
        // Hands the typed array back to the framework, so it must not be read after this point.
        colors.recycle();
    }

    public int getColor(String genre) {
        // Returns a color resource id, not a color value, and the transparent color resource for
        // unknown genres.
        return getColorOrDefault(genre, android.R.color.transparent);
    }

    public int getColorOrDefault(String genre, int defaultColor) {
        // containsKey is checked first, so a missing genre gets the default instead of unboxing a
        // null from get.
        return colorsByGenre.containsKey(genre) ? colorsByGenre.get(genre) : defaultColor;
    }

    public List<String> getGenres() {
        return Arrays.asList(genres);
    }
}
