/*
 * Gives the session log's lap list view holders that all share one row layout, since every
 * position reports view type 0.
 */
package com.lansabex.stopwatch.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lansabex.stopwatch.R;

import java.util.List;

import unnamed.Lap;
import unnamed.LapViewHolder;
import unnamed.LapsAdapter;

/**
 * Adapter da lista de voltas do log.
 */
public class LapAdapter extends LapsAdapter {
    private final SessionLogActivity activity;

    public LapAdapter(SessionLogActivity activity, Context context, List<Lap> laps) {
        super(context,laps);
        this.activity = activity;
    }

    @Override
    public LapViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new LapViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lap_row, viewGroup, false));
    }

    @Override
    public int getItemViewType(int viewType) {
        //log sempre usa o tipo de linha padrão
        return 0;
    }

}
