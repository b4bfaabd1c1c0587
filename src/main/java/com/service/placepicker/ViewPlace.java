/*
 * Shows a read-only address made of street, city and an optional bounding box, all loaded from a
 * bundle by setText. The caption, map button and GPS row are hidden when they have nothing to
 * show. Tapping the street, the city or the map button opens an external map through a geo: URI.
 * appendTo adds the address section, plus a maps link when a box exists, to an HTML message.
 */
package com.service.placepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.ViewCaption;

import app.util.AppMessenger;
import app.util.StringUtils;

import res.AssignmentItem;
import res.PlaceIds;
import res.ScheduleEntry;

import geo.LatLng;
import geo.LatLngBounds;

public class ViewPlace extends RelativeLayout {
    private Context context;
    private TextView streetView;
    private TextView cityView;
    private ImageButton mapButton;
    private LatLngBounds bounds = null;
    private ViewCaption caption;
    private View gpsRow;

    /**
     * The query is built from the centre of the bounds field, rounded to six decimal places, so
     * bounds must be non-null when this is called.
     */
    private String buildMapUrl(LatLng latLng) {
        StringBuilder mapUrl = new StringBuilder();
        mapUrl.append("https://maps.google.com/maps");
        mapUrl.append("?q=");
        mapUrl.append(AppUtils.roundTo(bounds.getCenter().latitude, 6));
        mapUrl.append(",");
        mapUrl.append(AppUtils.roundTo(bounds.getCenter().longitude, 6));
        return mapUrl.toString();
    }

    private void openMap() {
        try {

            String body = streetView.getText().toString().concat("\n").concat(cityView.getText().toString()).trim();

            StringBuilder geo = new StringBuilder();

            // With a box, the URI centres on it and, when there is text, adds a labelled query at
            // the same point, for example geo:1.5,2.5?q=1.5,2.5(Main%20St).
            if (bounds != null) {
                geo.append("geo:");
                geo.append(String.valueOf(bounds.getCenter().latitude));
                geo.append(",");
                geo.append(String.valueOf(bounds.getCenter().longitude));
                if (!StringUtils.isEmpty(body)) {
                    geo.append("?q=");
                    geo.append(String.valueOf(bounds.getCenter().latitude));
                    geo.append(",");
                    geo.append(String.valueOf(bounds.getCenter().longitude));
                    geo.append("(");
                    geo.append(Uri.encode(body));
                    geo.append(")");
                }
            } else if (!StringUtils.isEmpty(body)) {
                // Without a box, the 0,0 centre plus the text asks the map app to search by
                // address; with neither box nor text, no intent is started.
                geo.append("geo:0,0");
                geo.append("?q=");
                geo.append(Uri.encode(body));
            }

            if (geo.length() > 0) {
                Intent map = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(geo.toString()));
                context.startActivity(map);
            }
        } catch (Error e) {
            // Errors are caught as well and reported through a separate call from exceptions.
            AppMessenger.reportError(e, context);
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        }

    }

    public void appendTo(HtmlMessageBuilder htmlMessageBuilder) {
        htmlMessageBuilder.appendSectionIfVisible(ScheduleEntry.address, streetView, cityView);
        if (bounds != null)
            htmlMessageBuilder.appendBullet(buildMapUrl(bounds.getCenter()));
    }

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(AssignmentItem.viewPlace, this, true);

        caption = findViewById(PlaceIds.caption);
        streetView = findViewById(PlaceIds.street);
        cityView = findViewById(PlaceIds.city);
        mapButton = findViewById(PlaceIds.mapButton);
        gpsRow = findViewById(PlaceIds.gpsRow);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        };

        streetView.setOnClickListener(clickListener);
        cityView.setOnClickListener(clickListener);

        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
    }

    public void setText(Bundle savedInstanceState) {
        bounds = EditTextPlace.boundsFromBundle(savedInstanceState);
        // The map button and GPS row appear only when the bundle holds a box.
        mapButton.setVisibility(bounds == null ? GONE : VISIBLE);
        gpsRow.setVisibility(bounds == null ? GONE : VISIBLE);

        boolean hasViews = AppUtils.setTextOrHide(streetView, savedInstanceState.getString("Street"));
        // The city call comes first in the OR so it always runs and hides an empty city view, even
        // when the street has already counted.
        hasViews = AppUtils.setTextOrHide(cityView, savedInstanceState.getString("City")) || hasViews;
        // With a box but no text, the street view shows the GPS-location label so the section is
        // not left empty.
        if (!hasViews && bounds != null) {
            streetView.setText(ScheduleEntry.gpsLocation);
            streetView.setVisibility(VISIBLE);
            hasViews = true;
        }

        // The caption is hidden only when no row shows anything.
        caption.setVisibility(hasViews ? VISIBLE : GONE);
    }
}
