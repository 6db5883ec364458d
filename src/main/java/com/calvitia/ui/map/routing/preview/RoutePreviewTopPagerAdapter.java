/*
 * Supplies a ViewPager with one page per route, each page showing the route's start and
 * destination names and optional from/to labels. instantiateItem inflates a page, adds it to the
 * container and returns its root view. destroyItem removes that same view, and isViewFromObject
 * compares by identity, so the page object and its view are one. setItems replaces the routes and
 * the start message together and then signals a data change.
 */
package com.calvitia.ui.map.routing.preview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.PagerAdapter;

import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.RouteElementBinding;

import java.util.List;

public class RoutePreviewTopPagerAdapter extends PagerAdapter {
    public interface Listener {
        void onRouteChanged(int position);
    }

    /**
     * Null until setItems receives a non-null list; getCount reports zero while it is null.
     */
    private List<Route> routes;
    private String fromLabel, toLabel;
    private String startMessage;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLabels(String fromLabel, String toLabel){
        this.fromLabel = fromLabel;
        this.toLabel = toLabel;
    }

    /**
     * A null list keeps the previous routes and start message, but notifyDataSetChanged still
     * runs. The start message must be non-null, because the first page calls isEmpty on it.
     */
    public void setItems(List<Route> routes, @NonNull final String startMsg) {
        if (routes != null) {
            this.routes = routes;
            this.startMessage = startMsg;

        }
        notifyDataSetChanged();
    }

    public Route getItem(int position){
        return routes.get(position);
    }

    public List<Route> getItems(){
        return this.routes;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final RouteElementBinding binding = DataBindingUtil.inflate(LayoutInflater.from(container.getContext()), R.layout.route_element, container, false);

        container.addView(binding.getRoot());
        String startName = null;
        // On the first page, starting at the user's position leaves startName null, so the generic
        // start string is shown below. Otherwise the first page also shows the start message, or
        // hides its view when the message is empty.
        if ((position == 0)) {
            if (routes.get(0).isStartAtUserLocation()) {

            } else {
                startName = routes.get(position).getStartName();
                if (!startMessage.isEmpty()) {
                    binding.tvFromStartMsg.setVisibility(View.VISIBLE);
                    binding.tvFromStartMsg.setText(startMessage);
                } else {
                    binding.tvFromStartMsg.setVisibility(View.GONE);
                }
            }
        } else {
            // Later pages never touch tvFromStartMsg, so it keeps the visibility the layout
            // defines.
            startName = routes.get(position).getStartName();
        }

        if (TextUtils.isEmpty(startName)) {
            binding.tvFrom.setText(R.string.startLocation);
        } else {
            binding.tvFrom.setText(startName);
        }

        binding.tvTo.setText(routes.get(position).getDestinationName());
        // Labels are applied only when set; otherwise the layout's own label text stays.
        if (!TextUtils.isEmpty(fromLabel)){
            binding.tvFromLabel.setText(fromLabel);
        }
        if (!TextUtils.isEmpty(toLabel)) {
            binding.tvToLabel.setText(toLabel);
        }
        return binding.getRoot();
    }

    /**
     * Returns the base result, so existing pages stay in place rather than being recreated after a
     * data change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }


    @Override
    public int getCount() {
        if (routes != null) {
            return routes.size();
        } else {
            return 0;
        }
    }

    /**
     * Pages are matched by their root view, the object returned from instantiateItem.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
