package ak.im.module;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The screen a language list belongs to: gives the list its context and hears which row was
 * tapped.
 */
public interface LanItemClick {
    @NonNull
    Context getContext();

    void onItemClick(int position);
}
