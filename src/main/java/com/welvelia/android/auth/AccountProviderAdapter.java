/*
 * Keeps its own copy of the providers. Each row is a plain Button built in code. Binding sets its
 * text, left icon, background colour and a click handler that reports that row's provider.
 */
package com.welvelia.android.auth;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The other sign-in providers, one button each (logo, name, the provider's colour); a click
 * reports the provider.
 */
public class AccountProviderAdapter extends RecyclerView.Adapter<AccountProviderAdapter.ProviderHolder> {

    public interface ProviderClickListener {
        void onProviderClicked(AccountProviderItem provider);
    }

    private final ProviderClickListener listener;
    private final List<AccountProviderItem> providers = new ArrayList<>();

    public AccountProviderAdapter(ProviderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list don't reach the adapter; a null
     * list throws in addAll.
     */
    public void setProviders(List<AccountProviderItem> providers) {
        this.providers.clear();
        this.providers.addAll(providers);
    }

    @Override
    public ProviderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Button button = new Button(parent.getContext());
        button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ProviderHolder(button);
    }

    @Override
    public void onBindViewHolder(ProviderHolder holder, int position) {
        final AccountProviderItem provider = providers.get(position);
        Button button = (Button) holder.itemView;
        // A null name clears the text, so a recycled button doesn't keep the previous provider's
        // name.
        if (provider.getNameRes() != null) {
            button.setText(provider.getNameRes());
        } else {
            button.setText(null);
        }
        // 0 removes the left icon, for the same recycling reason.
        button.setCompoundDrawablesWithIntrinsicBounds(provider.getIconRes() != null ? provider.getIconRes() : 0, 0, 0, 0);
        button.setBackgroundColor(ContextCompat.getColor(button.getContext(), provider.getButtonColorRes()));
        // Set again on every bind, so a recycled button reports the provider it now shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProviderClicked(provider);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    static class ProviderHolder extends RecyclerView.ViewHolder {
        ProviderHolder(View itemView) {
            super(itemView);
        }
    }
}
