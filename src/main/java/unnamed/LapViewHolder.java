package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.R;

/**
 * Holder of one lap row (R.layout.lap_row): lap number, lap time and total time.
 */
public class LapViewHolder extends RecyclerView.ViewHolder {
    public final TextView lapNumber;
    public final TextView lapTime;
    public final TextView totalTime;

    public LapViewHolder(View itemView) {
        super(itemView);
        lapNumber = itemView.findViewById(R.id.lap_number);
        lapTime = itemView.findViewById(R.id.lap_time);
        totalTime = itemView.findViewById(R.id.lap_total);
    }
}
