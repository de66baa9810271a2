/*
 * Flattens the selected tab's segment JSON into one list and draws each entry as either a section
 * header or a content cell. buildRows reads the sections from the parent FlexibleFragment, reached
 * through the list fragment held in fragmentRef. notifyDataSetChanged rebuilds the rows before the
 * ListView asks for them again, so any edit to the segment JSON must be followed by that call.
 * getView styles each entry from its own keys, falling back to the screen-wide apiData and then to
 * Theme constants. selectedRow is set from outside and switches one cell to its highlight
 * background.
 */
package com.dordano;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dordano.dordano.R;

import java.lang.ref.WeakReference;

public class FlexibleListAdapter extends BaseAdapter {

    static String TAG = "Dordano::FlexibleListAdapter";

    Context context;
    /**
     * Flat display list mixing section objects (headers) and row objects in on-screen order;
     * buildRows replaces it wholesale, and it stays empty if rows were never built.
     */
    MagicJsonArray rows = new MagicJsonArray();
    /**
     * Adapter position of the highlighted cell, with -1 meaning none; the fragment subtracts list
     * header views before storing it.
     */
    int selectedRow;
    /**
     * Held weakly so the adapter does not keep the fragment alive; stays null when the fragment or
     * its parent was missing at construction, and buildRows then leaves rows empty.
     */
    WeakReference<FlexibleListFragment> fragmentRef;

    public FlexibleListAdapter(Context ctx, FlexibleListFragment fragment) {
        context = ctx;
        selectedRow = -1;

        // Rows are only built when the parent FlexibleFragment exists, because buildRows reads its
        // segments; otherwise getCount starts at 0.
        if (fragment != null && fragment.getFlexibleFragment() != null) {
            fragmentRef = new WeakReference<FlexibleListFragment>(fragment);
            buildRows();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows must be rebuilt before super notifies the ListView, or it would re-query the old
        // count and items.
        buildRows();
        super.notifyDataSetChanged();
    }

    public void buildRows() {
        FlexibleListFragment fragment = fragmentRef == null ? null : fragmentRef.get();

        if (fragment == null) {
            Log.v(TAG, "fragment weakRef returns null");
            return;
        }

        // The fragment's selectedTab picks which segment is shown, so the adapter and fragment
        // always show the same tab.
        MagicJsonArray sections = fragment.getFlexibleFragment().segments.getObject(fragment.selectedTab)
            .getArray("sections");
        // A fresh array is built each time, so entries from a previous build never linger.
        rows = new MagicJsonArray();

        for (Object _section : sections) {
            if (_section instanceof MagicJsonObject) {
                //Only sections with a 'title' get a header row.
                if (((MagicJsonObject) _section).getString("title", null) != null) {
                    // The section object itself becomes the header entry; it still carries its
                    // "rows" key, which is how getItemViewType and getView recognise it. Example:
                    // a titled section with three rows, one of them with row_height 1, yields
                    // three entries: the header and two cells.
                    rows.add((MagicJsonObject) _section);
                }

                MagicJsonArray sectionRows = ((MagicJsonObject)_section).getArray("rows");
                for (Object _row : sectionRows) {
                    //row_height <=1 is the equivalent of marking it as hidden
                    if (((MagicJsonObject)_row).getInt("row_height", 2) > 1) {
                        rows.add((MagicJsonObject)_row);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public MagicJsonObject getItem(int i) {
        return rows.getObject(i);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever buildRows inserts or removes entries.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        //0: section heading, 1: content row
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only section objects have "rows", so they map to type 0 (header) and everything else to
        // 1; ListView recycles views per type, which keeps header and cell layouts from being
        // mixed.
        return this.getItem(position).containsKey("rows") ? 0 : 1;
    }

    /**
     * Finds the GemView by id inside the possibly recycled row view, then styles it.
     */
    private void updateTextView(int viewId, View view, MagicJsonObject row, MagicJsonObject defaultDefinition, String tag, int defaultSize, String defaultColor) {
        GemView text = (GemView)view.findViewById(viewId);
        updateTextView(text, row, defaultDefinition, tag, defaultSize, defaultColor);
    }

    /**
     * Clears the GemView first because recycled views still hold the previous row's children. A
     * tag+"_gems" array wins over plain text; otherwise the tag's string is shown with font,
     * colour, image and background each looked up on the row, then on defaultDefinition, then the
     * given default. Example: tag "subtitle" reads "subtitle_gems", "subtitle", "subtitle_font",
     * "subtitle_color".
     */
    private void updateTextView(GemView text, MagicJsonObject row, MagicJsonObject defaultDefinition, String tag, int defaultSize, String defaultColor) {
        text.removeAllViews();

        MyApplication application = fragmentRef.get().getFlexibleFragment().getApplication();

        if (row.containsKey(tag + "_gems")) {
            text.setVisibility(View.VISIBLE);
            text.populate(application, row.getArray(tag + "_gems"));
        }
        else {
            String title = row.getString(tag, null);
            if(title == null) {
                text.setVisibility(View.GONE);
            }
            else {
                text.setVisibility(View.VISIBLE);

                float font = row.getFloat (tag + "_font",  defaultSize, defaultDefinition);
                String fg  = row.getString(tag + "_color", defaultColor,  defaultDefinition);
                String image = row.getString(tag + "_image", null,  defaultDefinition);
                String bg  = row.getString(tag + "_background", null, defaultDefinition);

                text.addTextView(application, title, image, font, fg, bg);
            }
        }

        // The top margin from tag+"_spacing" is applied even when the view is hidden, and is
        // measured in dips.
        int titleToSubtitleSpacing = (int)row.getDips(tag + "_spacing", 0,  defaultDefinition, context);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        mlp.setMargins(0, titleToSubtitleSpacing, 0, 0);

    }

    /**
     * Reads tag+"1" and tag+"2" with the same row, defaults, fallback chain; equal colours give a
     * solid ColorDrawable, different ones a top-to-bottom gradient. An unparsable colour string
     * makes Color.parseColor throw.
     */
    private void setBackground(View view, MagicJsonObject row, MagicJsonObject defaultDefinition, String tag, String default1, String default2) {
        String gradient1 = row.getString(tag + "1", default1, defaultDefinition);
        String gradient2 = row.getString(tag + "2", default2, defaultDefinition);
        int colors[] = new int[2];
        colors[0] = Color.parseColor(gradient1);
        colors[1] = Color.parseColor(gradient2);

        if (colors[0] != colors[1]) {
            view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        }
        else {
            view.setBackgroundDrawable(new ColorDrawable(colors[0]));
        }
    }

    @Override
    public View getView(int position, View _convertView, ViewGroup viewGroup) {
        View convertView = _convertView;

        FlexibleListFragment fragment = fragmentRef.get();

        if (fragment == null) {
            Log.v(TAG, "fragment weakRef returns null");
            return null;
        }

        // apiData supplies the defaults for every per-row style lookup below.
        MagicJsonObject defaultDefinition = fragment.getFlexibleFragment().apiData;

        MagicJsonObject row = getItem(position);
        // Compared against the adapter position, the same index the click handler stores.
        boolean selected = (position == selectedRow);

        // Same test as getItemViewType, so any recycled convertView reaching this branch was
        // inflated from table_header.
        if (row.containsKey("rows")) {
            // this is a header
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // attachToRoot is false because the ListView adds the returned view itself.
                convertView = inflater.inflate(R.layout.table_header, viewGroup, false);
            }

            setBackground(convertView, row, defaultDefinition, "header_gradient", Theme.HEADER_GRADIENT_1, Theme.HEADER_GRADIENT_2);

            updateTextView(R.id.headerTitle,    convertView, row, defaultDefinition, "title",     Theme.HEADER_TITLE_SIZE, Theme.HEADER_TITLE_COLOR);
            updateTextView(R.id.headerSubtitle, convertView, row, defaultDefinition, "subtitle",  Theme.HEADER_SUBTITLE_SIZE, Theme.HEADER_SUBTITLE_COLOR);
        }
        else {
            // this is a cell
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.table_cell, viewGroup, false);
            }

            // Highlighted cells read "cell_highlight1"/"2" instead of "cell_gradient1"/"2".
            if (selected) {
                setBackground(convertView, row, defaultDefinition, "cell_highlight", Theme.CELL_HIGHLIGHT_1, Theme.CELL_HIGHLIGHT_2);
            } else {
                setBackground(convertView, row, defaultDefinition, "cell_gradient", Theme.CELL_GRADIENT_1, Theme.CELL_GRADIENT_2);
            }

            updateTextView(R.id.title,       convertView, row, defaultDefinition, "title",      Theme.TITLE_SIZE, Theme.TITLE_COLOR);
            updateTextView(R.id.subtitle,    convertView, row, defaultDefinition, "subtitle",   Theme.SUBTITLE_SIZE, Theme.SUBTITLE_COLOR);
            updateTextView(R.id.subsubtitle, convertView, row, defaultDefinition, "subsubtitle", Theme.SUBSUBTITLE_SIZE, Theme.SUBSUBTITLE_COLOR);

            {
                //Show the badge if there's an accessory matching a valid segment property
                String badgeText;
                // "label" shows the row's own accessory_text, "badge" shows the screen-wide badge
                // from apiData, and any other accessory, including the "default" fallback, shows
                // nothing.
                String accessoryType = row.getString("accessory", "default", defaultDefinition);
                if (accessoryType.equalsIgnoreCase("label")) {
                    badgeText = row.getString("accessory_text", null);
                } else if(accessoryType.equalsIgnoreCase("badge")) {
                    badgeText = defaultDefinition.getString("badge", null);
                } else {
                    badgeText = null;
                }

                TextView badge = (TextView) convertView.findViewById(R.id.badge);
                // An empty string hides the badge just like a missing one.
                if (badgeText == null || badgeText.isEmpty()) {
                    badge.setVisibility(View.GONE);
                }
                else {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(badgeText);

                    String a_bg_col = row.getString("accessory_background", "#000000", defaultDefinition);
                    badge.setBackgroundDrawable(new ColorDrawable(Color.parseColor(a_bg_col)));
                    String a_fg_col = row.getString("accessory_color", "#ffffff", defaultDefinition);
                    badge.setTextColor(Color.parseColor(a_fg_col));
                }
            }

            NetworkImageView img = (NetworkImageView) convertView.findViewById(R.id.imageView);

            String weblink  = row.getString("image", null);
            String fallback = row.getString("default_image", null, defaultDefinition);

            // Cancels any network image left from the recycled view's previous row, so it cannot
            // appear on this one.
            img.setImageUrl(null, null);
            if ((weblink == null || weblink.isEmpty()) && (fallback == null || fallback.isEmpty())) {
                //Hide the image if there's no image to show
                convertView.findViewById(R.id.imageView).setVisibility(View.GONE);
            }
            else { //We have an image
                convertView.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                int dim = (int)row.getDips("image_size", Theme.IMAGE_SIZE, defaultDefinition, context);
                img.getLayoutParams().height = dim;
                img.getLayoutParams().width  = dim;

                AssetManager am = new AssetManager(fragmentRef.get().getFlexibleFragment().getApplication());

                //Show the fallback image as the background
                if (fallback != null && !fallback.isEmpty()) {
                    try {
                        Log.v(TAG, "setting default image for row to " + fallback);
                        img.setBackgroundDrawable(am.getBitmap(fallback));
                    } catch (AssetNotFound assetNotFound) {
                        Log.e(TAG, "Can't load fallback image " + fallback + ": " + assetNotFound);
                        img.setBackgroundDrawable(null);
                    }
                }
                else {
                    img.setBackgroundDrawable(null);
                }

                if (weblink != null && !weblink.isEmpty()) {
                    // The "http" prefix also matches https URLs, which Volley loads; "alias:"
                    // names are read through AssetManager and replace the fallback background; any
                    // other value leaves only the fallback shown.
                    if (weblink.startsWith("http")) {
                        img.setImageUrl(weblink, MyApplication.imageLoader(viewGroup.getContext()));
                    } else if (weblink.startsWith("alias:")) {
                        try {
                            img.setBackgroundDrawable(am.getBitmap(weblink));
                        } catch (AssetNotFound assetNotFound) {
                            Log.e(TAG, "Can't load local image " + weblink + ": " + assetNotFound);
                        }
                    }
                }
            }

            // row_height, the same key buildRows uses to hide rows, sets the minimum height in
            // dips, defaulting to 50.
            convertView.setMinimumHeight((int) row.getDips("row_height", 50, defaultDefinition, context));
        }

        // Applied to headers and cells alike, after all text views have been rebuilt.
        MyApplication.applyFonts(convertView);

        return convertView;
    }

    /**
     * Only stores the position; callers must call notifyDataSetChanged for the highlight to be
     * redrawn.
     */
    public void setSelectedRow(int row) {
        selectedRow = row;
    }
}
