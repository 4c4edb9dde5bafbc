package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.R;

import java.util.List;

/**
 * The lap rows: number, lap time and total time. The fastest and slowest laps are marked with
 * their colour and an icon once both times are set, and the selected lap is highlighted.
 */
public class LapsAdapter extends RecyclerView.Adapter<LapViewHolder> {
    public final Context context;
    public final List<Lap> laps;
    public long fastestTime;
    public long slowestTime;
    public int selectedPosition = -1;

    public LapsAdapter(Context context, List<Lap> laps) {
        this.context = context;
        this.laps = laps;
    }

    public void setFastestTime(long fastestTime) {
        this.fastestTime = fastestTime;
    }

    public void setSlowestTime(long slowestTime) {
        this.slowestTime = slowestTime;
    }

    /**
     * -1 clears the selection.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public LapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LapViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lap_row, parent, false));
    }

    @Override
    public void onBindViewHolder(LapViewHolder holder, int position) {
        bindLap(holder, position);
    }

    /**
     * Marks are shown only while the slowest time is above the fastest, that is with at least two
     * different lap times. The slowest is tested first, as in the session log.
     */
    public void bindLap(LapViewHolder holder, int position) {
        Lap lap = laps.get(position);
        int color = ThemeColors.textColor;
        int icon = 0;
        if (slowestTime > fastestTime && lap.getLapTime() == slowestTime) {
            color = ThemeColors.accentColor;
            icon = R.drawable.ic_directions_walk_24dp;
        } else if (slowestTime > fastestTime && lap.getLapTime() == fastestTime) {
            color = ThemeColors.secondaryColor;
            icon = R.drawable.ic_run;
        }

        holder.lapNumber.setText(String.valueOf(lap.getNumber()));
        holder.lapNumber.setTextColor(ThemeColors.textColor);
        Drawable drawable = icon == 0 ? null : AppCompatResources.getDrawable(context, icon);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(color);
        }
        holder.lapNumber.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        holder.lapTime.setText(ThemeColors.formatTime(lap.getLapTime()));
        holder.lapTime.setTextColor(color);
        holder.totalTime.setText(ThemeColors.formatTime(lap.getTotalTime()));
        holder.totalTime.setTextColor(ThemeColors.textColor);
        holder.totalTime.setAlpha(0.6f);

        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ColorUtils.setAlphaComponent(ThemeColors.textColor, 0x26) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return laps.size();
    }
}
