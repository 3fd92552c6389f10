/*
 * Shows the cultures in a RecyclerView, one row per culture, with a check mark on the row whose
 * code equals the current ranking region in App.state(). Tapping a row stores that culture's code
 * as the new ranking region and redraws the list so the check mark moves. 300 ms later it clears
 * the featured podcast, popular subscription and popular episode lists held by App.services(),
 * then posts a screen change to AppScreen.PRIOR on the bus.
 */
package com.garrero.wecast.app.preference;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.Culture;
import com.garrero.wecast.singletons.App;

import java.util.List;

public class CulturesAdapter extends RecyclerView.Adapter<CulturesAdapter.ViewHolder> {

    private static final String TAG = CulturesAdapter.class.getName();

    private List<Culture> items;

    public CulturesAdapter(List<Culture> items){
        this.items = items;
    }

    @Override
    public CulturesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_culture, parent, false);
        // The holder is final so the click listener below can read whichever culture was last
        // bound to it. The listener is set once per holder here, not on every bind.
        final ViewHolder vh = new ViewHolder(v);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The culture stays null until onBindViewHolder first runs for this holder, so a
                // click before binding does nothing.
                if (vh.culture != null) {
                    App.state().setRankingRegion(vh.culture.code);
                    notifyDataSetChanged();
                    // The Handler is created on the thread handling the click, which is the main
                    // thread, so the runnable also runs there. The caches are cleared and the
                    // screen change is posted 300 ms after the new region is stored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            App.services().getFeaturedPodcasts().clear();
                            App.services().getPopularSubscriptions().clear();
                            App.services().getPopularEpisodes().clear();
                            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PRIOR));
                        }
                    }, 300L);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(CulturesAdapter.ViewHolder holder, int position) {
        holder.culture = items.get(position);
        holder.titleTextView.setText(holder.culture.toString());
        // The current region is compared to this row's code. A region equal to this culture's code
        // gives VISIBLE, and any other value gives GONE.
        holder.checkImageView.setVisibility(App.state().getRankingRegion().equals(holder.culture.code) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Culture getItemAt(int position) {
        return items.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-private so the click listener in onCreateViewHolder can read the culture bound
         * to this holder.
         */
        Culture culture;
        public TextView titleTextView;
        public ImageView checkImageView;

        public ViewHolder(View v) {
            super(v);
            titleTextView = (TextView) v.findViewById(R.id.title);
            checkImageView = (ImageView) v.findViewById(R.id.check);
        }
    }
}
