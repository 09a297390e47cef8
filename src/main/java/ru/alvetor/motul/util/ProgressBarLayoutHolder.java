package ru.alvetor.motul.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a loading row (progressbar_item). It shows only its progress bar and binds no data.
 */
public class ProgressBarLayoutHolder extends RecyclerView.ViewHolder {

    public ProgressBarLayoutHolder(View itemView) {
        super(itemView);
    }
}
