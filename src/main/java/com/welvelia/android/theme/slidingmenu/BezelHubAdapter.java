/*
 * A RecyclerView adapter for a side-menu hub with six row types, 0 to 5, mapped to the account,
 * account-sub, section, element, outer-element and separator layouts. It keeps the full item list
 * and derives visibleItems from it: each type-0 item whose stable id equals expandedId is followed
 * by its children. Subclasses supply each item's type and stable id. Binding first applies the
 * checked, expanded or selected state to the holder, then lets the item fill its views. A click
 * notifies the optional listener, then expands and checks an account or selects an element,
 * refreshing the whole list.
 */
package com.welvelia.android.theme.slidingmenu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import com.welvelia.android.theme.widget.SFRTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Data is bound to HubItem<Data>, so getChildren returns the same item type and children can go
 * straight into the visible list.
 */
public abstract class BezelHubAdapter<Data extends BezelHubAdapter.HubItem<Data>> extends RecyclerView.Adapter {

    /* ----------------------------------------------------------------------
     * Journalisation
     * ---------------------------------------------------------------------- */

    /**
     * Journal applicatif.
     */
    private static final Logger log = LoggerFactory.getLogger(BezelHubAdapter.class);

    /* ----------------------------------------------------------------------
     * Constantes
     * ---------------------------------------------------------------------- */

    protected static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    /**
     * Applied to an account icon's drawable to clear the expanded state when its id is not
     * expandedId.
     */
    protected static final int[] EMPTY_STATE_SET = {};

    /* ----------------------------------------------------------------------
     * Membres
     * ---------------------------------------------------------------------- */

    /**
     * Ensemble des items.
     */
    protected List<Data> items;

    /**
     * Liste d'items visibles par l'utilisateur.
     */
    protected List<Data> visibleItems;

    /**
     * Identifiant développé.
     */
    protected long expandedId = Long.MIN_VALUE;

    /**
     * Identifiant sélectionné.
     */
    protected long checkedId = Long.MIN_VALUE;

    /**
     * Identifiant de la sous-section activée.
     */
    protected long selectedId = Long.MIN_VALUE;

    /**
     * Gestionnaire d'évènements de clique.
     */
    private ItemClickListener<Data> itemClickListener = null;

    /* ----------------------------------------------------------------------
     * Constructeurs
     * ---------------------------------------------------------------------- */

    /**
     * Constructeur.
     */
    public BezelHubAdapter() {
        // With stable ids, holder.getItemId() in updateHolderState and handleItemClick returns
        // getStableId of the item rather than its position.
        setHasStableIds(true);
    }

    /* ----------------------------------------------------------------------
     * Interface ItemClickListener
     * ---------------------------------------------------------------------- */

    /**
     * Ajout d'un écouteur à la demande.
     * @param listener écouteur.
     */
    public void setItemClickListener(ItemClickListener<Data> listener) {
        this.itemClickListener = listener;
    }

    /* ----------------------------------------------------------------------
     * Types et identifiants
     * ---------------------------------------------------------------------- */

    @Override
    public int getItemViewType(int position) {
        // Before the first setItems, visibleItems is null and every count, type and id falls back
        // to 0 or the position.
        return visibleItems != null ? getItemType(visibleItems.get(position)) : 0;
    }

    /**
     * Must return a value from 0 to 5; inflateHolder rejects any other value.
     */
    public abstract int getItemType(Data item);

    @Override
    public long getItemId(int position) {
        return visibleItems != null ? getStableId(visibleItems.get(position)) : position;
    }

    public abstract long getStableId(Data item);

    /* ----------------------------------------------------------------------
     * Implémentation RecyclerView.Adapter
     * ---------------------------------------------------------------------- */

    @Override
    public int getItemCount() {
        return visibleItems != null ? visibleItems.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is created by inflateHolder as a HubViewHolder, so this cast holds for
        // holders from this adapter.
        bindHolder((BezelHubAdapter<Data>.HubViewHolder)holder, position);
    }

    /* ----------------------------------------------------------------------
     * Gestion du contenu
     * ---------------------------------------------------------------------- */

    public int getLayoutResId(int type) {
        // Types outside 0 to 5 leave 0, which inflateHolder treats as invalid.
        int layoutResId = 0;
        switch (type) {
            case 0: layoutResId = R.layout.theme_bezel_hub_account; break;
            case 1: layoutResId = R.layout.theme_bezel_hub_account_sub; break;
            case 2: layoutResId = R.layout.theme_bezel_hub_section; break;
            case 3: layoutResId = R.layout.theme_bezel_hub_element; break;
            case 4: layoutResId = R.layout.theme_bezel_hub_element_outer; break;
            case 5: layoutResId = R.layout.theme_bezel_hub_element_separator; break;
        }
        return layoutResId;
    }

    public BezelHubAdapter<Data>.HubViewHolder inflateHolder(ViewGroup parent, int viewType) {
        int layoutResId = getLayoutResId(viewType);
        // An unknown view type throws IllegalArgumentException with an empty message.
        if (layoutResId == 0) throw new IllegalArgumentException("");
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);

        return new HubViewHolder(v);
    }

    public void bindHolder(BezelHubAdapter<Data>.HubViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        HubItem<Data> item = visibleItems.get(position);
        // State is applied before the item binds its own text and icon, so the item's bindHolder
        // runs last.
        updateHolderState(holder, viewType, (Data) item);
        item.bindHolder(holder, viewType);
    }

    /* ----------------------------------------------------------------------
     * Gestion des éléments
     * ---------------------------------------------------------------------- */

    /**
     * Définit l'ensemble des items à afficher.
     * Build la liste des items visibles.
     * @param data données des items.
     */
    public void setItems(List<Data> data) {
        // A null list keeps the previous items but still rebuilds, so the first call must pass a
        // non-null list. No change notification is sent here, so the caller must notify the
        // RecyclerView.
        if (data != null) {
            items = data;
        }

        rebuildVisibleItems();
    }

    /**
     * Passage de la section à l'état développé / non développé.
     * @param itemId identifiant.
     */
    public void toggleExpanded(long itemId) {
        // Toggling the expanded id collapses it, and any other id replaces it. Example: expandedId
        // 5, toggle 9 gives 9 expanded and 5 collapsed, so at most one account is expanded.
        if (expandedId == itemId) {
            expandedId = Integer.MIN_VALUE;
        } else {
            expandedId = itemId;
        }
        rebuildVisibleItems();
        notifyDataSetChanged();
    }

    /**
     * Reconstruit la liste des items visibles.
     */
    protected void rebuildVisibleItems() {
        ArrayList<Data> list = new ArrayList<>();
        // Example: items [A(type 0, id 1, children c1, c2), B(type 0, id 2)] with expandedId 1
        // gives [A, c1, c2, B]. Only one level is expanded, because the children's own children
        // are not examined.
        for (final Data item : items) {
            list.add(item);
            if (getItemType(item) == 0 && getStableId(item) == expandedId) {
                List<Data> complements = item.getChildren();
                if (complements != null) {
                    for (HubItem<Data> complement : complements) {
                        list.add((Data)complement);
                    }
                }
            }
        }
        visibleItems = list;
    }

    /**
     * Réalise la sélection du compte dans la liste.
     * @param itemId identifiant du compte actif.
     */
    public void setCheckedId(long itemId) {
        // Marks the active account row, which updateHolderState compares against each type-0
        // holder's id.
        checkedId = itemId;
        notifyDataSetChanged();
    }

    /**
     * Définit la sous-section activée.
     * @param itemId identifiant de sous section.
     */
    public void setSelectedId(long itemId) {
        selectedId = itemId;
        notifyDataSetChanged();
    }

    /* ----------------------------------------------------------
     * Gestion de l'item
     * ---------------------------------------------------------- */

    public void updateHolderState(BezelHubAdapter<Data>.HubViewHolder holder, int viewType, Data hubItem) {
        final long id = holder.getItemId();
        switch (viewType) {
            case 0: {
                if (holder.itemView instanceof Checkable) {
                    ((Checkable)holder.itemView).setChecked(id == checkedId);
                }
                // The expanded or empty state is set only on accounts whose getChildren is
                // non-null; every account icon is then refreshed.
                if (holder.icon != null && hubItem.getChildren() != null) {
                    holder.icon.getDrawable().setState(id == expandedId ? EXPANDED_STATE_SET : EMPTY_STATE_SET);
                }
                if (holder.icon != null) holder.icon.refreshDrawableState();
            }
            break;

            case 3: {
                if (holder.itemView instanceof Checkable) {
                    ((Checkable)holder.itemView).setChecked(id == selectedId);
                    // When the theme boolean is true and the label is the theme's text view
                    // subclass, the selected element gets font index 1 through ThemeFontHelper.
                    // Unselected elements call refreshFont to restore their own font. Types 1, 2,
                    // 4 and 5 get no state here.
                    if (holder.itemView.getResources().getBoolean(R.bool.theme_bezel_updateFontOnSelection) && holder.label instanceof SFRTextView) {
                        if (((Checkable)holder.itemView).isChecked()) {
                            ThemeFontHelper.applyFontIndex(holder.label, 1, -1);
                        } else {
                            ((SFRTextView)holder.label).refreshFont();
                        }
                    }
                }
            }
            break;
        }
    }

    public void handleItemClick(BezelHubAdapter<Data>.HubViewHolder holder, int viewType) {
        long itemId = holder.getItemId();
        switch (viewType) {
            case 0: {
                // toggleExpanded rebuilds and notifies, then setCheckedId notifies again. A click
                // on an already expanded account collapses it, but the account stays checked.
                toggleExpanded(itemId);
                setCheckedId(itemId);
            }
            break;

            case 3: {
                // Same effect as setSelectedId: only the selected element id changes and every row
                // is rebound.
                selectedId = itemId;
                notifyDataSetChanged();
            }
            break;
        }
    }

    /* ----------------------------------------------------------
     * Classes internes
     * ---------------------------------------------------------- */

    /* -------------------------------------------
     * Hub Item.
     * ------------------------------------------- */

    public static abstract class HubItem<Data> {

        /**
         * By default an item draws nothing and, with getChildren returning null, contributes no
         * children when expanded.
         */
        public void bindHolder(BezelHubAdapter.HubViewHolder holder, int viewType) { }

        public List<Data> getChildren() { return null; }
    }

    /* -------------------------------------------
     * Hub Item Icone / Label .
     * ------------------------------------------- */

    public static class IconLabelItem<Data> extends HubItem<Data> {

        public final int iconRes;

        public final int textRes;

        public IconLabelItem(int textRes, int iconRes) {
            this.textRes = textRes;
            this.iconRes = iconRes;
        }

        @Override
        public void bindHolder(BezelHubAdapter.HubViewHolder holder, int viewType) {
            // A textRes of 0 leaves the label's current text untouched.
            if (holder.label != null && textRes != 0) {
                holder.label.setText(textRes);
            }
            // The icon is handled only for types 1, 3 and 4: iconRes 0 hides it with GONE, and
            // other types leave it as the layout defines.
            switch (viewType) {
                case 1:
                case 3:
                case 4: {
                    if (holder.icon != null) {
                        if (iconRes != 0) {
                            holder.icon.setImageResource(iconRes);
                            holder.icon.setVisibility(View.VISIBLE);
                        } else {
                            holder.icon.setVisibility(View.GONE);
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    public class HubViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView icon;

        public final TextView label;

        public HubViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when a layout lacks the id, which is why icon and label
            // are null-checked wherever they are used.
            icon = (ImageView) itemView.findViewById(R.id.theme_bezel_hub_icon);
            label = (TextView) itemView.findViewById(R.id.theme_bezel_hub_label);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The listener runs first, with the visible item at the adapter position, and is
            // skipped at NO_POSITION. handleItemClick below runs whether or not a listener is set.
            if (itemClickListener != null && visibleItems != null) {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(itemView, visibleItems.get(pos), pos);
                }
            }

            // The holder's view type decides the action: 0 expands and checks, 3 selects, and
            // other types do nothing.
            int type = getItemViewType();
            handleItemClick(this, type);
        }
    }

    /* -------------------------------------------
     * Item Clique.
     * ------------------------------------------- */

    public static interface ItemClickListener<Data> {
        void onItemClick(View v, Data item, int position);
    }
}
